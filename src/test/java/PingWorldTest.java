/*
 * Tests PingWorld by writing layouts to temporary XML files and building it from their URLs. The
 * checks cover the full-screen window and its popup, background stretching, plot placement,
 * summary icon colours and shutdown. Asynchronous results are polled with CommandTest.await. rgb
 * paints a component off-screen to sample one pixel, and find returns its first direct child of a
 * type.
 */
import static org.junit.Assert.*;
import static org.freehep.uth.command.CommandTest.await;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.freehep.uth.Plotter;
import org.junit.Test;

public class PingWorldTest {
	/**
	 * PingWorld takes its layout as a URL, so the XML goes to a temp file that is deleted when the
	 * JVM exits.
	 */
	static URL layout(String xml) throws Exception {
		File file = File.createTempFile("layout", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), xml);
		return file.toURI().toURL();
	}

	/**
	 * Paints into an image instead of reading the screen, so the component need not be shown; x
	 * and y must lie within its size.
	 */
	static int rgb(Component c, int x, int y) {
		BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.paint(image.getGraphics());
		return image.getRGB(x, y);
	}

	/**
	 * Searches only direct children and returns the first match.
	 */
	static Component find(PingWorld pw, Class type) {
		for (Component c : pw.getComponents())
			if (type.isInstance(c)) return c;
		return null;
	}

	@Test
	public void startOpensTheWindowWithItsExitMenu() throws Exception {
		// MouseEvent's class initialiser takes the AWT lock; run on the event thread once the window
		// shows, it can deadlock with the X event thread, so it runs first.
		Class.forName("java.awt.event.MouseEvent");
		// main reads its first argument, so with none the test expects
		// ArrayIndexOutOfBoundsException to escape.
		try {
			PingWorld.main(new String[0]);
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		// The opened window is found among the showing frames by its title, "Ping World".
		PingWorld.main(new String[] { layout("<W/>").toString() });
		JFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals("Ping World")) frame = (JFrame) f;
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), frame.getSize());
		PingWorld pw = (PingWorld) frame.getContentPane();
		// A right-button release with popupTrigger true, sent on the event thread, is expected to
		// open a popup whose item at (5, 5) is the exit item.
		SwingUtilities.invokeAndWait(() -> pw.dispatchEvent(
			new MouseEvent(pw, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		// The first element of the current menu selection path is the popup itself.
		JMenuItem exit = (JMenuItem) MenuSelectionManager.defaultManager().getSelectedPath()[0].getComponent().getComponentAt(5, 5);
		assertTrue(exit instanceof ExitMenuItem);
		assertEquals("Exit", exit.getText());
		frame.dispose();
	}

	@Test
	public void backgroundImageIsStretchedOverTheDesktop() throws Exception {
		// Only the bottom-right pixel is magenta, and TYPE_INT_RGB pixels start black. Stretched
		// to 100x100, point (90, 90) is magenta and (10, 10) is black.
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, Color.magenta.getRGB());
		File png = File.createTempFile("background", ".png");
		png.deleteOnExit();
		ImageIO.write(image, "png", png);
		PingWorld pw = new PingWorld(layout("<W image='" + png.toURI() + "'/>"));
		pw.setSize(100, 100);
		// The image may appear only after a later paint, so the check is polled.
		await(() -> rgb(pw, 90, 90) == Color.magenta.getRGB());
		assertEquals(Color.black.getRGB(), rgb(pw, 10, 10));
	}

	@Test
	public void plotsSitInFramesOrBarePanelsAndLabelsWhereTheLayoutPutsThem() throws Exception {
		String plot = "<UTHPlotter title='P'><Command exec='echo'><Matcher regexp='([0-9]+)' title='m'>"
			+ "<label x='30' y='40'/></Matcher></Command></UTHPlotter>";
		PingWorld framed = new PingWorld(layout("<W>" + plot + "</W>"));
		// With the default border setting, each plot sits in an internal frame titled by the
		// UTHPlotter title.
		JInternalFrame frame = framed.getAllFrames()[0];
		assertEquals("P", frame.getTitle());
		assertTrue(((JPanel) frame.getContentPane()).getComponent(0) instanceof Plotter);
		// The Matcher's label child gives a JLabel with the matcher title at its x and y.
		JLabel label = (JLabel) find(framed, JLabel.class);
		assertEquals("m", label.getText());
		assertEquals(30, label.getX());
		assertEquals(40, label.getY());

		// showBorder='false' gives no internal frames; a LineBorder panel holds the plot instead.
		PingWorld bare = new PingWorld(layout("<W showBorder='false'>" + plot + "</W>"));
		assertEquals(0, bare.getAllFrames().length);
		JPanel panel = (JPanel) find(bare, JPanel.class);
		assertTrue(panel.getBorder() instanceof LineBorder);
		assertTrue(panel.getComponent(0) instanceof Plotter);
	}

	@Test
	public void summaryIconsAreIconSizeAndColouredByTheFirstMatchingEntry() throws Exception {
		// printf prints a=0.5, b=3 and c=9, so each of the three matchers gets exactly one value.
		String plot = "<UTHPlotter><Command exec='printf a=0.5\\nb=3\\nc=9\\n'><Matcher regexp='a=([0-9.]+)'/>"
			+ "<Matcher regexp='b=([0-9.]+)'/><Matcher regexp='c=([0-9.]+)'/></Command></UTHPlotter>";
		// The first entry whose lessThan exceeds the value colours it: 0.5 gives green and 3 gives
		// yellow, while 9 falls to the entry with no lessThan.
		String map = "<ColorMap lessThan='1' color='green'/><ColorMap lessThan='5' color='yellow'/>";
		assertSummary("<W showBorder='false'>" + plot + "<Summary iconSize='12'>" + map + "<ColorMap color='orange'/></Summary></W>",
			12, Color.orange);
		// Without iconSize the icons are 20 pixels. With no catch-all entry, 9 is expected to show
		// red.
		assertSummary("<W showBorder='false'>" + plot + "<Summary>" + map + "</Summary></W>", 20, Color.red);
	}

	private void assertSummary(String xml, int size, Color last) throws Exception {
		PingWorld pw = new PingWorld(layout(xml));
		PingWorld.PingTable table = (PingWorld.PingTable) find(pw, PingWorld.PingTable.class);
		Color[] colors = { Color.green, Color.yellow, last };
		for (int i=0; i<3; i++) {
			// The table's labels follow matcher order.
			Icon icon = ((JLabel) table.getComponent(i)).getIcon();
			assertEquals(size, icon.getIconWidth());
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			int rgb = colors[i].getRGB();
			// Values arrive from the external process, so each icon is repainted until its
			// bottom-right pixel has the expected colour.
			await(() -> {
				icon.paintIcon(null, image.getGraphics(), 0, 0);
				return image.getRGB(size-1, size-1) == rgb;
			});
		}
	}

	@Test(timeout = 20000)
	public void endingTheProgramStopsItsCommands() throws Exception {
		URL xml = layout("<W><UTHPlotter><Command exec='sleep 600'><Matcher regexp='([0-9]+)'/></Command></UTHPlotter></W>");
		// A separate JVM with the same class path runs PingWorld, so ending it exercises shutdown
		// without ending the test JVM.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "PingWorld", xml.toString()).redirectErrorStream(true).start();
		// Waits until the child JVM has spawned its sleep process.
		await(() -> java.descendants().findFirst().isPresent());
		ProcessHandle sleep = java.descendants().findFirst().get();
		// destroy asks for normal termination, so the child's shutdown hooks run.
		java.toHandle().destroy();
		// readAllBytes returns only once the child has exited and closed its output.
		String out = new String(java.getInputStream().readAllBytes());
		assertTrue(out, out.contains("shutdown\ndone\n"));
		// The sleep process must end within five seconds, or get throws TimeoutException.
		sleep.onExit().get(5, TimeUnit.SECONDS);
	}
}
