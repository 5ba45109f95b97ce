/*
 * Tests Plotter's static attribute readers, the order of init's hooks, and painting of values from
 * a real command. It also tests the three legend modes. Painting is polled with CommandTest.await,
 * since values arrive on reader threads.
 */
package org.freehep.uth;

import static org.junit.Assert.*;
import static org.freehep.uth.command.CommandTest.await;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.freehep.uth.command.Command;
import org.freehep.uth.command.REMatcher;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class PlotterTest {
	/**
	 * Parses the XML text with JDOM and returns its root element.
	 */
	static Element element(String xml) throws Exception {
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void attributeReadersTakePercentagesColoursAndDefaults() throws Exception {
		Element e = element("<p x='50%' y='25%' width='30' on='true' n='7' d='0.5' c1='orange' c2='#102030' c3='nocolour'/>");
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// "50%" on x is half the screen width; the missing height attribute gives the default 9.
		assertEquals(screen.width / 2, Plotter.relValue(e, "x", 1));
		assertEquals(screen.height / 4, Plotter.relValue(e, "y", 1));
		assertEquals(30, Plotter.relValue(e, "width", 1));
		assertEquals(9, Plotter.relValue(e, "height", 9));
		assertTrue(Plotter.booleanValue(e, "on", false));
		// A missing attribute gives the default, here true.
		assertTrue(Plotter.booleanValue(e, "off", true));
		assertEquals(7, Plotter.intValue(e, "n", 1));
		assertEquals(1, Plotter.intValue(e, "m", 1));
		assertEquals(0.5, Plotter.doubleValue(e, "d", 1), 0);
		// A NaN default comes back unchanged when the attribute is missing.
		assertTrue(Double.isNaN(Plotter.doubleValue(e, "lessThan", Double.NaN)));
		assertEquals(Color.orange, Plotter.colorValue(e, "c1"));
		assertEquals(new Color(0x102030), Plotter.colorValue(e, "c2"));
		// "nocolour" names no Color field, so the reflective lookup gives null.
		assertNull(Plotter.colorValue(e, "c3"));
		assertNull(Plotter.colorValue(e, "color"));
	}

	@Test
	public void initHandsOnMatchersAndCommandsAndPlotsTheirValues() throws Exception {
		List seen = new ArrayList();
		// The anonymous subclass records hook calls in the order init makes them.
		Plotter plot = new Plotter() {
			protected void addMatcher(REMatcher matcher, String title, Element node) {
				seen.add(title);
				seen.add(node);
			}

			protected void addCommand(Command cmd) {
				seen.add(cmd.getClass());
			}
		};
		// The first command prints v=1 and v=3, and the 'w=' matcher never fires. The second
		// command has no matchers but still reaches addCommand.
		Element root = element("<UTHPlotter><Command exec='printf v=1\\nv=3\\n'><Matcher regexp='v=([0-9]+)' title='one' color='red'/>"
			+ "<Matcher regexp='w=([0-9]+)' title='two'/></Command><Command exec='echo'/></UTHPlotter>");
		plot.init(root);
		List matchers = root.getChild("Command").getChildren("Matcher");
		// Expected order: a title and its element for each matcher, then the command's class once
		// its matchers are done.
		assertEquals(Arrays.asList("one", matchers.get(0), "two", matchers.get(1), Command.class, Command.class), seen);

		plot.setSize(200, 100);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// Repaints until some pixel is red, the colour of the only line that gets data.
		await(() -> {
			plot.paint(image.getGraphics());
			for (int x=0; x<200; x++)
				for (int y=0; y<100; y++)
					if (image.getRGB(x, y) == Color.red.getRGB()) return true;
			return false;
		});
	}

	@Test
	public void legendShowsAlwaysNeverOrForMoreThanOneLine() throws Exception {
		Plotter one = new Plotter();
		// echo prints an empty line, so these matchers never fire; only the line count matters.
		one.init(element("<p><Command exec='echo'><Matcher regexp='(1)'/></Command></p>"));
		Plotter two = new Plotter();
		two.init(element("<p><Command exec='echo'><Matcher regexp='(1)'/><Matcher regexp='(2)'/></Command></p>"));
		one.setShowLegend(1);
		assertFalse(one.getLegend().isVisible());
		two.setShowLegend(1);
		assertTrue(two.getLegend().isVisible());
		one.setShowLegend(2);
		assertTrue(one.getLegend().isVisible());
		two.setShowLegend(0);
		assertFalse(two.getLegend().isVisible());
	}
}
