/*
 * Runs an external program and hands every line it prints to each registered REMatcher. start
 * launches the process with stderr merged into stdout, then runs run() on a daemon thread that
 * reads until end of stream. run reads the matchers list without a lock, and init adds every
 * matcher before start. stop destroys the process and waits for it to exit.
 */
package org.freehep.uth.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs a command line and gives each line that it prints to each of its REMatchers.
 */
public class Command implements Runnable {
	private String[] commandLine;

	private List matchers = new ArrayList();

	private Process process;

	public Command(String commandLine) {
		// There is no quoting: an argument cannot contain a space, and two spaces in a row give an
		// empty argument.
		this.commandLine = commandLine.split(" ");
	}

	public void addMatcher(REMatcher matcher) {
		matchers.add(matcher);
	}

	/**
	 * Starts the process; its output is read on a thread of its own.
	 */
	public synchronized void start() throws IOException {
		// Merging stderr means error text also reaches the matchers.
		process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
		Thread reader = new Thread(this, commandLine[0]);
		// A daemon thread does not keep the JVM alive after other threads end.
		reader.setDaemon(true);
		reader.start();
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The loop ends when the process closes its output, normally when it exits.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				Iterator i = matchers.iterator();
				while (i.hasNext()) {
					((REMatcher) i.next()).match(line);
				}
			}
		} catch (IOException e) {
			// The stream closes when the process is stopped.
		}
	}

	/**
	 * Ends the process and waits until it is gone; a stop during start waits for the process.
	 */
	public synchronized void stop() {
		// A stop before any start does nothing.
		if (process == null) return;
		process.destroy();
		try {
			// An interrupt ends the wait early; the interrupt flag is not restored.
			process.waitFor();
		} catch (InterruptedException e) {
		}
	}
}
