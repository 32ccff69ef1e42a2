// Replacement for the outside framework's thunderheadeng.gui.FilteredIcon, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.Icon;

/** An icon drawn as another icon passed through an image operation (such as a gray filter). */
public class FilteredIcon implements Icon {
	private final Icon d_icon;
	private final BufferedImageOp d_op;

	public FilteredIcon(Icon icon, BufferedImageOp op) {
		d_icon = icon;
		d_op = op;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth(), h = getIconHeight();
		if (w <= 0 || h <= 0)
			return;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ig = img.createGraphics();
		try {
			d_icon.paintIcon(c, ig, 0, 0);
		}
		finally {
			ig.dispose();
		}
		g.drawImage(d_op.filter(img, null), x, y, null);
	}

	@Override
	public int getIconWidth() {
		return d_icon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return d_icon.getIconHeight();
	}
}
