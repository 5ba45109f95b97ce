/*
 * Builds a desktop pane from an XML document: the root element sets the border style, an optional
 * background image and panel opacity, an optional Summary element sets the icon size and colour
 * map of a status table, and each UTHPlotter element becomes one plot with its legend. Each plot
 * is shown either in a titled internal frame or as a bare panel with a black line border. While a
 * plot is being built, its overrides put a status row into the shared summary table for each
 * matcher, can add a free-standing label to the desktop, and collect the plot's commands. A
 * shutdown hook stops those commands when the program exits. main loads the document and shows the
 * pane in a screen-sized or full-screen window with a right-click Exit menu.
 */
import jas.plot.Legend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.freehep.uth.Plotter;
import org.freehep.uth.command.Command;
import org.freehep.uth.command.CommandEvent;
import org.freehep.uth.command.CommandListener;
import org.freehep.uth.command.REMatcher;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class PingWorld extends JDesktopPane {
	// background image.
	private Image background;

	/**
	 * Filled by each plot's addCommand override; the shutdown hook walks this list when the
	 * program exits and stops each command.
	 */
	List commands = new ArrayList();

	public PingWorld(URL xml) throws Exception {
		setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);
		
		// The hook reads the list only when it runs, so commands added later in this constructor
		// are still stopped.
		Thread shutdown = new ShutdownThread(this);
		Runtime.getRuntime().addShutdownHook(shutdown);
				
		SAXBuilder builder = new SAXBuilder();
		Document doc = builder.build(xml);
		Element world = doc.getRootElement();
		
		final boolean showBorder = Plotter.booleanValue(world, "showBorder", true);
		
		String imageName = world.getAttributeValue("image");
		// The image attribute must be a complete URL; without it the background stays null and
		// paintComponent falls back to normal painting.
		URL image = imageName == null ? null : new URL(imageName);
		if (image != null) {
			background = getToolkit().createImage(image);
			getToolkit().prepareImage(background, 1280, 1024, this);
		}

		// Becomes the alpha of each plot panel's background, for example the default 0.75 gives
		// (int)(0.75*255) = 191.
		double opacity = Plotter.doubleValue(world, "opacity", 0.75);
			
		int size = 20;
		Element summary = world.getChild("Summary");
		if (summary != null)
			size = Plotter.intValue(summary, "iconSize", size);

		final PingTable table = new PingTable(size) {
			public void paint(Graphics g) {
				// With borders hidden the table is made non-opaque, so Swing would not fill its
				// background; filling it here lets a translucent colour blend over the desktop
				// image.
				if (!showBorder) {
					g.setColor(getBackground());
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				super.paint(g);
			}
		};

		// The colour map is read before the plots start their commands, so that no value finds
		// it empty.
		if (summary != null) {
			List map = summary.getChildren("ColorMap");
			Iterator i1 = map.iterator();
			while (i1.hasNext()) {
				Element colorMap = (Element) i1.next();
				// A missing lessThan becomes NaN, which PingTable.colorMap treats as a catch-all
				// entry matching any value.
				double value = Plotter.doubleValue(colorMap, "lessThan", Double.NaN);
				Color color = Plotter.colorValue(colorMap, "color");
				table.addColorMap(value, color);
			}
		}

		List plots = world.getChildren("UTHPlotter");
		Iterator i = plots.iterator();
		while (i.hasNext()) {
			Element root = (Element) i.next();
			int x = Plotter.relValue(root, "x", 10);
			int y = Plotter.relValue(root, "y", 10);
			int width = Plotter.relValue(root, "width", 400);
			int height = Plotter.relValue(root, "height", 200);
			String title = root.getAttributeValue("title");
			String showLegend = root.getAttributeValue("showLegend");
			// 1 when showLegend is absent or any other word, 2 for "true" and 0 for "false",
			// compared case-insensitively.
			int show = 1;
			if (showLegend != null) {
				if (showLegend.equalsIgnoreCase("true")) show = 2;
				if (showLegend.equalsIgnoreCase("false")) show = 0;
			}
			
			if (title == null) title = "UTHPlotter";

			Plotter plot = new Plotter() {
				protected void addMatcher(REMatcher matcher, String label, Element node) {
					// Every matcher of every plot adds one row to the single shared summary table.
					table.addTableEntry(matcher, label);
					
					// NASTY HACK
					Element labelNode = node.getChild("label");
					if (labelNode == null) return;
					int x = Plotter.relValue(labelNode, "x", 10);
					int y = Plotter.relValue(labelNode, "y", 10);
					String align  = labelNode.getAttributeValue("align");
					int fontSize = Plotter.intValue(labelNode, "fontSize", 20);
					int iconSize = Plotter.intValue(labelNode, "iconSize", 10);
					Color color = Plotter.colorValue(node, "color");

					int halign = SwingUtilities.CENTER;
					int valign = SwingUtilities.CENTER;
					// The align value names the icon's side and the text goes on the opposite
					// side, so "left" (also the default) puts the text to the right of the icon,
					// and "top" puts it below.
					if (align == null || align.equalsIgnoreCase("left")) {
						halign = SwingUtilities.RIGHT;
					} else if (align.equalsIgnoreCase("right")) {
						halign = SwingUtilities.LEFT;		
					} else if (align.equalsIgnoreCase("top")) {
						valign = SwingUtilities.BOTTOM;		
					} else if (align.equalsIgnoreCase("bottom")) {
						valign = SwingUtilities.TOP;		
					}
					JLabel desktopLabel = new JLabel(label);
					desktopLabel.setIcon(new LegendIcon(iconSize, color));
					desktopLabel.setHorizontalTextPosition(halign);
					desktopLabel.setVerticalTextPosition(valign);
					desktopLabel.setFont(new Font("dialog", Font.BOLD,  fontSize));
					PingWorld.this.add(desktopLabel);
					Dimension ls = desktopLabel.getPreferredSize();
					// The desktop pane lays out nothing itself, so the label needs explicit bounds
					// at its preferred size.
					desktopLabel.setBounds(x, y, ls.width, ls.height);
					desktopLabel.setVisible(true);
				}
				
				protected void addCommand(Command cmd) {
					// Commands are kept only so the shutdown hook can stop them.
					commands.add(cmd);
				}
			};
			plot.init(root);
			
			Color fg = Plotter.colorValue(root, "foreground");
			Color bg = Plotter.colorValue(root, "background");
			
			if (fg != null) plot.setForeground(fg);
			Legend legend = plot.getLegend();
			legend.setBorder(BorderFactory.createEtchedBorder());
			if (fg != null) legend.setForeground(fg);
			plot.setShowLegend(show);
			
			JPanel c = new JPanel(new BorderLayout()) {
				public void paint(Graphics g) {
					// Same reason as in the table's paint: the panel is non-opaque when borders
					// are hidden, so its translucent background is filled by hand.
					if (!showBorder) {
						g.setColor(getBackground());
						g.fillRect(0, 0, getWidth(), getHeight());
					}
					super.paint(g);
				}
			};

			// Without a background attribute the panel's own default colour is used, still with
			// the world opacity, for example 0.5 giving alpha 127.
			if (bg == null) bg = c.getBackground();
			Color translucentBackground = new Color(
				bg.getRed(),
				bg.getGreen(),
				bg.getBlue(),
				(int) (opacity*255)
			);
			c.setBackground(translucentBackground);
			c.add(plot);
			// The plot takes the centre of the border layout and the legend docks on the east
			// side.
			c.add(legend, BorderLayout.EAST);
			
			// Inside a frame the title shows in the title bar, so the plot carries it only when
			// there is no frame.
			if (!showBorder) plot.setTitle(title);
			frameIt(c, title, showBorder, x,y,width,height);
		}

		if (summary != null) {

			String title = summary.getAttributeValue("title");
			if (title == null) {
				title = "Summary";
			}
			
			int x = Plotter.relValue(summary, "x", 10);
			int y = Plotter.relValue(summary, "y", 10);
			Color c = Plotter.colorValue(summary, "background");
			if (c == null) c = Color.white;

			// The summary has its own opacity with the same 0.75 default, independent of the world
			// opacity.
			double sopacity = Plotter.doubleValue(summary, "opacity", 0.75);
			final Color bg = new Color(
				c.getRed(),
				c.getGreen(),
				c.getBlue(),
				(int) (sopacity*255)
			);
		
			if (showBorder) {
				JInternalFrame tf = new JInternalFrame(title);
				add(tf);
				tf.setContentPane(table);
				table.setBackground(bg);
				tf.setOpaque(false);
				// Only the position comes from the XML; pack sizes the frame to the table's
				// preferred size.
				tf.pack();
				tf.setLocation(x, y);
				tf.show();
			} else {
				add(table);
				Dimension ts = table.getPreferredSize();
				table.setBackground(bg);
				table.setBorder(BorderFactory.createLineBorder(Color.black));
				// Two extra pixels in each direction leave room for the one-pixel line border on
				// every side.
				table.setBounds(x, y, ts.width+2, ts.height+2);
				table.setOpaque(false);
				table.setVisible(true);
			}
		} 
	}

	/**
	 * Status square whose colour follows fixed thresholds rather than the table's colour map.
	 */
	private static class StatusIcon implements Icon, CommandListener {
		private JLabel label;

		private Color currentColor;

		private int size;

		StatusIcon(REMatcher matcher, int size) {
			matcher.addCommandListener(this, 1);
			this.size = size;
		}

		public int getIconWidth() {
			return size;
		}

		public int getIconHeight() {
			return size;
		}

		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			if (currentColor != null) {
				graphics.setColor(currentColor);
				graphics.fillRect(0, 0, size, size);
			}
		}

		public void match(CommandEvent e) {
			Color newColor = colorMap(e.getValue());
			if (newColor != currentColor) {
				currentColor = newColor;
				repaint();
			}
		}

		private void repaint() {
			if (label != null)
				label.repaint();
		}

		void setLabel(JLabel label) {
			this.label = label;
		}

		private Color colorMap(double d) {
			// Values below 200 are green, below 400 yellow, below 600 orange; 600 and above, for
			// example 600 itself, are red.
			if (d < 200)
				return Color.green;
			if (d < 400)
				return Color.yellow;
			if (d < 600)
				return Color.orange;
			return Color.red;
		}
	}

	/**
	 * Places a component at the given bounds, either inside a titled internal frame or directly on
	 * the desktop with a black line border; both cases are non-opaque so translucent backgrounds
	 * show through.
	 */
	private void frameIt(JComponent c, String title, boolean showBorder, int x, int y, int width, int height) {
		if (showBorder) {
			JInternalFrame frame = new JInternalFrame(title);
			add(frame);
			frame.setBounds(x, y, width, height);
			frame.setContentPane(c);
			frame.setOpaque(false);
			frame.show();
		} else {
			add(c);
			c.setBorder(BorderFactory.createLineBorder(Color.black));
			c.setBounds(x, y, width, height);
			c.setOpaque(false);
			c.setVisible(true);
		}
		
	}

	protected void paintComponent(Graphics g) {
		// The image is stretched to the pane's current size on every paint.
		if (background != null)
			g.drawImage(background, 0, 0, getWidth(), getHeight(), null);
		else
			super.paintComponent(g);
	}

	public static void main(String[] args) throws Exception {
		// Full screen needs at least two arguments with "-fullScreen" first; the XML URL is always
		// the last argument.
		boolean fullScreen = args.length > 1 && args[0].equals("-fullScreen");
		URL xml = new URL(args[args.length-1]);
		PingWorld pw = new PingWorld(xml);

		JFrame frame = new JFrame("Ping World");
		pw.addMouseListener(new PopupListener(new MyMenu()));
		Dimension size = frame.getToolkit().getScreenSize();
		frame.setBounds(0, 0, size.width, size.height);
		frame.setContentPane(pw);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		if (fullScreen) {
			try {
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice();
				frame.setUndecorated(true);
				gd.setFullScreenWindow(frame);
			} catch (Throwable t) {
				frame.show();
			}
		} else {
			frame.show();
		}
	}

	static class PingTable extends JPanel {
		private int size;
		
		private List map = new ArrayList();
		
		PingTable(int size) {
			// One column with as many rows as entries added, so each matcher gets its own line.
			super(new GridLayout(0,1));
			this.size = size;
		}
		
		void addTableEntry(REMatcher matcher, String title) {
			// Every row icon is as large as the size the table was built with.
			StatusIcon icon = new StatusIcon(matcher, size);
			JLabel label = new JLabel(title, icon, JLabel.LEFT);
			icon.setLabel(label);
			add(label);
		}

		void addColorMap(double value, Color color) {
			map.add(new MapEntry(value, color));
		}
		
		private Color colorMap(double d) {
			// Entries are checked in the order added and the first whose threshold is above the
			// value wins; for entries <200 green, <500 yellow and a NaN entry blue, 350 gives
			// yellow and 800 gives blue, and without a NaN entry 800 falls through to red.
			for (int i=0; i<map.size(); i++) {
				MapEntry me = (MapEntry) map.get(i);
				if (Double.isNaN(me.value)) return me.color;
				if (d < me.value) return me.color;
			}
			return Color.red;
		}
		
		private static class MapEntry {
			Color color;
			double value;
			
			MapEntry(double value, Color color) {
				this.value = value;
				this.color = color;
			}
		}
		
		/**
		 * Inner class so that each icon uses the owning table's colour map.
		 */
		private class StatusIcon implements Icon, CommandListener, Runnable {
			private JLabel label;

			private Color currentColor;

			private int size;

			StatusIcon(REMatcher matcher, int size) {
				matcher.addCommandListener(this, 1);
				this.size = size;
			}

			public int getIconWidth() {
				return size;
			}

			public int getIconHeight() {
				return size;
			}

			public void paintIcon(Component component, Graphics graphics, int x, int y) {
				if (currentColor != null) {
					// The previous colour is restored so the label text painted afterwards keeps
					// its own colour.
					Color old = graphics.getColor();
					graphics.setColor(currentColor);
					graphics.fillRect(x, y, size, size);
					graphics.setColor(old);
				}
			}

			public void match(CommandEvent e) {
				Color newColor = colorMap(e.getValue());
				// Identity comparison works because colours come from the map entries or
				// Color.red, so a repaint happens only when the value moves into another band.
				if (newColor != currentColor) {
					currentColor = newColor;
				  	// The repaint is queued on the Swing event thread through run().
				  	SwingUtilities.invokeLater(this);
				}
			}
			
			public void run() {
				if (label != null)
					label.repaint();
			}

			void setLabel(JLabel label) {
				this.label = label;
			}
		}
	}

	private static class ShutdownThread extends Thread {
		private final PingWorld world;
	
		private ShutdownThread(PingWorld world) {
			this.world = world;
		}
		
		/**
		 * Stops each collected command in the order it was added, printing a line before and
		 * after.
		 */
		public void run() {
			System.out.println("shutdown");
			Iterator i = world.commands.iterator();
			while (i.hasNext()) {
				Command cmd = (Command) i.next();
				cmd.stop();
			}
			System.out.println("done");	
		}
	}

	/**
	 * Filled circle in the matcher's colour, shown beside the free-standing desktop labels.
	 */
	class LegendIcon implements Icon {

		private int size;
		private Color color;

		LegendIcon(int size, Color c) {
			this.size = size;
			color = c;
		}
	
		public int getIconWidth() {
			return size;
		}

		public int getIconHeight() {
			return size;
		}
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			graphics.setColor(color);
			graphics.fillOval(x,y,size,size);
		}
	}


	static class MyMenu extends JPopupMenu {
		MyMenu() {
			JMenuItem exit = new ExitMenuItem(this, "Exit");
			add(exit);
		}
	}
	

	private static class PopupListener extends MouseAdapter {
		private JPopupMenu menu;
		PopupListener(JPopupMenu menu) {
			this.menu = menu;
		}
		/**
		 * The popup trigger is checked on both press and release because platforms differ on which
		 * of the two reports it.
		 */
		public void mousePressed(MouseEvent me) { maybePopup(me); }
		public void mouseReleased(MouseEvent me) { maybePopup(me); }
		private void maybePopup(MouseEvent me) {
			if (menu.isPopupTrigger(me)) {
			   	menu.show(me.getComponent(), me.getX(), me.getY());
			}
		}
	}

}
