// Replacement for the outside framework's thunderheadeng.gui.NoIcon, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** An icon that stands for "nothing": a circle with a slash, in one color, centered in the given size. */
public class NoIcon implements Icon {
	private final Color d_color;
	private final int d_width;
	private final int d_height;

	public NoIcon(Color color, int width, int height) {
		d_color = color;
		d_width = width;
		d_height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int d = Math.max(4, Math.min(d_width, d_height) * 3 / 5);
			int cx = x + d_width / 2;
			int cy = y + d_height / 2;
			int r = d / 2;
			g2.setColor(d_color);
			g2.setStroke(new BasicStroke(Math.max(1f, d / 10f)));
			g2.drawOval(cx - r, cy - r, d, d);
			int s = (int) Math.round(r * Math.sqrt(0.5));
			g2.drawLine(cx - s, cy - s, cx + s, cy + s);
		}
		finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
