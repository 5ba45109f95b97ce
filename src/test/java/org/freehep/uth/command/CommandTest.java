/*
 * Tests Command and REMatcher against real processes: group extraction for several listeners, and
 * that stop kills the process. await is shared with the other test classes for polling
 * asynchronous results.
 */
package org.freehep.uth.command;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class CommandTest {
	/**
	 * Waits up to ten seconds for what arrives off the test's thread.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 100 ms, up to 100 times, then asserts one final check so a timeout fails the
		// test.
		for (int i=0; i<100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void matchingLinesHandTheNumberInTheirGroupToEachListener() throws Exception {
		List first = new ArrayList();
		List second = new ArrayList();
		// Group 1 is the digit after v and group 2 the value.
		REMatcher matcher = new REMatcher("v([0-9])=([0-9.]+)");
		matcher.addCommandListener(e -> first.add(e.getValue()), 1);
		matcher.addCommandListener(e -> second.add(e.getValue()), 2);
		// The "noise" line does not match and gives no events.
		Command cmd = new Command("printf v7=1.5\\nnoise\\nv8=2\\n");
		cmd.addMatcher(matcher);
		cmd.start();
		// Both listeners get their values from the same line in registration order, so two values
		// in second mean first is complete.
		await(() -> second.size() == 2);
		assertEquals(Arrays.asList(7.0, 8.0), first);
		assertEquals(Arrays.asList(1.5, 2.0), second);
	}

	@Test(timeout = 20000)
	public void stopEndsTheProcess() throws Exception {
		Command cmd = new Command("sleep 600");
		cmd.start();
		// start has already launched the process, so it is found among this JVM's children by its
		// command line.
		ProcessHandle sleep = ProcessHandle.current().children()
			.filter(p -> p.info().commandLine().orElse("").endsWith("sleep 600")).findFirst().get();
		cmd.stop();
		// stop waits for the process to exit, so it is already dead here.
		assertFalse(sleep.isAlive());
	}
}
