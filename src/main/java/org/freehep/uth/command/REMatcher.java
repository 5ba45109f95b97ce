/*
 * Tests each output line against one compiled pattern. Registrations are kept in two parallel
 * lists: index i of listeners and groups form one pair. A matching line gives every pair an event
 * in registration order.
 */
package org.freehep.uth.command;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tries each line of a command's output against a regular expression. A line that matches
 * hands each listener the number in the group it was registered for.
 */
public class REMatcher {
	private Pattern pattern;

	private List listeners = new ArrayList();

	private List groups = new ArrayList();

	public REMatcher(String regexp) {
		pattern = Pattern.compile(regexp);
	}

	public void addCommandListener(CommandListener listener, int group) {
		listeners.add(listener);
		// Registering the same listener twice gives it two events per matching line.
		groups.add(Integer.valueOf(group));
	}

	void match(String line) {
		Matcher m = pattern.matcher(line);
		// find matches anywhere in the line, and only its first occurrence is used.
		if (!m.find()) return;
		for (int i=0; i<listeners.size(); i++) {
			int group = ((Integer) groups.get(i)).intValue();
			// A group that took no part in the match gives null, and non-numeric text fails to
			// parse; either exception escapes to Command.run, which catches only IOException, so
			// it ends that reader thread.
			double value = Double.parseDouble(m.group(group));
			((CommandListener) listeners.get(i)).match(new CommandEvent(this, value));
		}
	}
}
