/*
 * Shows a live plot of numbers taken from the output of external commands, one coloured polyline
 * per Matcher element, plus static helpers that read typed attributes from layout elements with
 * defaults. init starts a Command process per Command child and wires each Matcher to an REMatcher
 * feeding a Line, which also gets a Legend entry. Lines collect (seconds, value) points on each
 * command's reader thread, locking their own points list. paintComponent takes the same locks on
 * the event thread. setShowLegend counts lines, so it belongs after init.
 */
package org.freehep.uth;

import jas.plot.Legend;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

import org.freehep.uth.command.Command;
import org.freehep.uth.command.CommandEvent;
import org.freehep.uth.command.CommandListener;
import org.freehep.uth.command.REMatcher;
import org.jdom.Element;

/**
 * A live plot with a line per matcher of its values against time, fed by the commands of a
 * UTHPlotter element. The static readers take the attributes of layout elements.
 */
public class Plotter extends JComponent {
	// Colours for lines whose Matcher names none.
	private static final Color[] COLORS = { Color.blue, Color.red, Color.green, Color.magenta, Color.orange };

	/**
	 * Axis labels show at most three decimals, so 2.5 prints as "2.5" and 1.23456 as "1.235".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.###");

	/**
	 * Lines in creation order across all commands; their count picks default colours and drives
	 * legend visibility.
	 */
	private List lines = new ArrayList();

	private Legend legend = new Legend();

	private String title;

	/**
	 * Time zero for every line is when this Plotter was constructed, not when init ran.
	 */
	private long start = System.currentTimeMillis();

	/**
	 * Boolean.valueOf is true only for "true" in any case, so a present value such as "yes" gives
	 * false rather than def.
	 */
	public static boolean booleanValue(Element e, String name, boolean def) {
		String value = e.getAttributeValue(name);
		return value == null ? def : Boolean.valueOf(value).booleanValue();
	}

	/**
	 * Only a missing attribute gives def; a present non-integer throws NumberFormatException.
	 */
	public static int intValue(Element e, String name, int def) {
		String value = e.getAttributeValue(name);
		return value == null ? def : Integer.parseInt(value);
	}

	/**
	 * As with intValue, a present but unparsable value throws rather than falling back to def.
	 */
	public static double doubleValue(Element e, String name, double def) {
		String value = e.getAttributeValue(name);
		return value == null ? def : Double.parseDouble(value);
	}

	/**
	 * Pixels, or with a trailing % a percentage of the screen: of its height for y and height,
	 * of its width for x and width.
	 */
	public static int relValue(Element e, String name, int def) {
		String value = e.getAttributeValue(name);
		if (value == null) return def;
		// Without a trailing %, the value is plain integer pixels, so "30" gives 30.
		if (!value.endsWith("%")) return Integer.parseInt(value);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Only the names "y" and "height" use the screen height; every other name, "x" and "width"
		// included, uses the width.
		int whole = name.equals("y") || name.equals("height") ? screen.height : screen.width;
		// With a 1080-pixel-high screen, y="25%" gives 1080 * 25 / 100 = 270; fractions like
		// "12.5%" are allowed and the result is truncated.
		return (int) (whole * Double.parseDouble(value.substring(0, value.length()-1)) / 100);
	}

	/**
	 * The name of a Color constant, or #rrggbb; null when missing or unknown.
	 */
	public static Color colorValue(Element e, String name) {
		String value = e.getAttributeValue(name);
		if (value == null) return null;
		// Only the reflective lookup below is inside the try, so a malformed hex value throws from
		// Color.decode instead of giving null.
		if (value.startsWith("#")) return Color.decode(value);
		try {
			// Looks up a public static field of Color by exact name, e.g. "orange" or "ORANGE";
			// any lookup failure gives null.
			return (Color) Color.class.getField(value).get(null);
		} catch (Exception x) {
			return null;
		}
	}

	/**
	 * Builds a Command per Command child and an REMatcher, with a line of this plot, per Matcher
	 * child, then starts the commands.
	 */
	public void init(Element root) throws IOException {
		Iterator i = root.getChildren("Command").iterator();
		while (i.hasNext()) {
			Element node = (Element) i.next();
			// Command splits exec on single spaces.
			Command cmd = new Command(node.getAttributeValue("exec"));
			Iterator j = node.getChildren("Matcher").iterator();
			while (j.hasNext()) {
				Element m = (Element) j.next();
				REMatcher matcher = new REMatcher(m.getAttributeValue("regexp"));
				String title = m.getAttributeValue("title");
				// With no title, the regexp text itself labels the legend entry.
				if (title == null) title = m.getAttributeValue("regexp");
				Color color = colorValue(m, "color");
				// Default colours cycle over all lines built so far, coloured ones included, so
				// the sixth line gets blue again.
				if (color == null) color = COLORS[lines.size() % COLORS.length];
				Line line = new Line(color);
				// Every line listens to group 1, so each regexp needs a first capturing group that
				// parses as a double.
				matcher.addCommandListener(line, 1);
				lines.add(line);
				legend.addEntry(color, title);
				cmd.addMatcher(matcher);
				// The hook runs after the matcher is already feeding this plot's line.
				addMatcher(matcher, title, m);
			}
			// addCommand runs before start, so a subclass holds the command before any output
			// arrives; an IOException from start leaves earlier commands running.
			addCommand(cmd);
			cmd.start();
		}
	}

	/**
	 * Called for each matcher that init builds, with its title and its Matcher element.
	 */
	protected void addMatcher(REMatcher matcher, String title, Element node) {
	}

	/**
	 * Called for each command that init builds, before it starts.
	 */
	protected void addCommand(Command cmd) {
	}

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	public Legend getLegend() {
		return legend;
	}

	/**
	 * 2 always shows the legend, 0 never, and 1 only when there is more than one line.
	 */
	public void setShowLegend(int show) {
		// Relies on lines.size(): show=1 with one line hides the legend, and before init there are
		// no lines at all.
		legend.setVisible(show == 2 || (show == 1 && lines.size() > 1));
	}

	protected void paintComponent(Graphics g) {
		// The axes are scaled to every value seen so far; time runs in seconds from the start.
		double tmax = 0, vmin = Double.MAX_VALUE, vmax = -Double.MAX_VALUE;
		// Each list is locked while it is read, matching the lock Line.match takes on reader
		// threads.
		for (int i=0; i<lines.size(); i++) {
			List points = ((Line) lines.get(i)).points;
			synchronized (points) {
				for (int j=0; j<points.size(); j++) {
					double[] p = (double[]) points.get(j);
					tmax = Math.max(tmax, p[0]);
					vmin = Math.min(vmin, p[1]);
					vmax = Math.max(vmax, p[1]);
				}
			}
		}
		// With no points, or all at t=0, tmax becomes 1 so the x scaling below never divides by
		// zero.
		if (tmax == 0) tmax = 1;
		// With no points, vmin is still MAX_VALUE and vmax is -MAX_VALUE; both collapse to 0.
		if (vmin > vmax) vmin = vmax = 0;
		// Flat data is widened by one each way, so values all equal to 3 give an axis from 2 to 4
		// with the line in the middle.
		if (vmin == vmax) {
			vmin -= 1;
			vmax += 1;
		}

		FontMetrics fm = g.getFontMetrics();
		int h = fm.getHeight();
		String top = FORMAT.format(vmax);
		String bottom = FORMAT.format(vmin);
		String end = FORMAT.format(tmax) + " s";
		// The left margin fits the wider value label plus 6 pixels.
		int x0 = Math.max(fm.stringWidth(top), fm.stringWidth(bottom)) + 6;
		int x1 = getWidth() - 10;
		// A title takes an extra text row above the plot area.
		int y0 = title == null ? h/2 : 3*h/2;
		// One text row is kept below the x axis for the time labels.
		int y1 = getHeight() - h - 2;
		g.setColor(getForeground());
		if (title != null) g.drawString(title, (getWidth() - fm.stringWidth(title))/2, fm.getAscent());
		g.drawLine(x0, y0, x0, y1);
		g.drawLine(x0, y1, x1, y1);
		g.drawString(top, 2, y0 + fm.getAscent());
		g.drawString(bottom, 2, y1);
		g.drawString("0", x0, y1 + fm.getAscent());
		g.drawString(end, x1 - fm.stringWidth(end), y1 + fm.getAscent());

		for (int i=0; i<lines.size(); i++) {
			Line line = (Line) lines.get(i);
			synchronized (line.points) {
				int n = line.points.size();
				int[] xs = new int[n];
				int[] ys = new int[n];
				for (int j=0; j<n; j++) {
					double[] p = (double[]) line.points.get(j);
					// With x0=20, x1=190 and tmax=10, a point at 5 s lands at 20 + (int)(170 *
					// 0.5) = 105.
					xs[j] = x0 + (int) ((x1 - x0) * p[0] / tmax);
					// Screen y grows downward, so vmin maps to y1 and vmax to y0.
					ys[j] = y1 - (int) ((y1 - y0) * (p[1] - vmin) / (vmax - vmin));
				}
				g.setColor(line.color);
				g.drawPolyline(xs, ys, n);
			}
		}
	}

	/**
	 * One plotted series; match is called on the reader thread of the command that feeds it.
	 */
	private class Line implements CommandListener {
		private Color color;

		private List points = new ArrayList();

		Line(Color color) {
			this.color = color;
		}

		public void match(CommandEvent e) {
			// Seconds since the enclosing Plotter was constructed.
			double t = (System.currentTimeMillis() - start) / 1000.0;
			synchronized (points) {
				points.add(new double[] { t, e.getValue() });
			}
			// Values arrive off the event thread; repaint only queues a paint on it.
			repaint();
		}
	}
}
