// Stand-in for the legend of an outside plotting library, which this project may not use. It
// paints a row per entry, a colour swatch beside a title, in its foreground colour.
package jas.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class Legend extends JComponent {
	private List colors = new ArrayList();

	private List titles = new ArrayList();

	public void addEntry(Color color, String title) {
		colors.add(color);
		titles.add(title);
		revalidate();
	}

	public Dimension getPreferredSize() {
		FontMetrics fm = getFontMetrics(getFont());
		int width = 0;
		for (int i=0; i<titles.size(); i++) {
			width = Math.max(width, fm.stringWidth((String) titles.get(i)));
		}
		Insets in = getInsets();
		int h = fm.getHeight();
		return new Dimension(in.left + in.right + 3*h/2 + width + 4, in.top + in.bottom + h*titles.size() + 4);
	}

	protected void paintComponent(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		Insets in = getInsets();
		int h = fm.getHeight();
		for (int i=0; i<titles.size(); i++) {
			int y = in.top + 2 + i*h;
			g.setColor((Color) colors.get(i));
			g.fillRect(in.left + 2, y + h/4, h/2, h/2);
			g.setColor(getForeground());
			g.drawString((String) titles.get(i), in.left + 2 + h, y + fm.getAscent());
		}
	}
}
