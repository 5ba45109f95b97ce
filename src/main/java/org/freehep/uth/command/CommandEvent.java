/*
 * One double parsed by an REMatcher, with that matcher as the event source.
 */
package org.freehep.uth.command;

import java.util.EventObject;

/**
 * The number that an REMatcher picked out of one line of output.
 */
public class CommandEvent extends EventObject {
	private double value;

	public CommandEvent(REMatcher source, double value) {
		super(source);
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
