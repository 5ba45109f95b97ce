/*
 * Called on a command's reader thread, once per matching line for each registration.
 */
package org.freehep.uth.command;

import java.util.EventListener;

/**
 * Told of each number that an REMatcher picks out of a command's output.
 */
public interface CommandListener extends EventListener {
	public void match(CommandEvent e);
}
