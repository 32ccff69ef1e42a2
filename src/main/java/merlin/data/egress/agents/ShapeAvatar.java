package merlin.data.egress.agents;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ObjectStreamException;

import merlin.Intl;

/**
 * The model that shows an occupant as a prism of the occupant's own shape: a cylinder of the
 * occupant's width, or the outline of the vehicle shape the occupant uses.
 */
public final class ShapeAvatar implements IAvatar {
	private static final long serialVersionUID = 1L;

	public static final ShapeAvatar INSTANCE = new ShapeAvatar();

	private static final int PREVIEW_WIDTH = 100, PREVIEW_HEIGHT = 200;
	private transient Image d_preview;

	private ShapeAvatar() {
	}

	@Override
	public String getName() {
		return Intl.intl("Occupant Shape");
	}

	/** An upright cylinder, as the shape of an occupant without a vehicle. */
	@Override
	public synchronized Image getPreviewImage() {
		if (d_preview == null) {
			BufferedImage img = new BufferedImage(PREVIEW_WIDTH, PREVIEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int x = 20, w = PREVIEW_WIDTH - 40, top = 30, bottom = PREVIEW_HEIGHT - 30, eh = 20;
			g.setColor(new Color(102, 102, 255));
			g.fillRect(x, top + eh / 2, w, bottom - top);
			g.fillOval(x, bottom, w, eh);
			g.setColor(new Color(153, 153, 255));
			g.fillOval(x, top, w, eh);
			g.setColor(Color.DARK_GRAY);
			g.setStroke(new BasicStroke(2f));
			g.drawOval(x, top, w, eh);
			g.drawLine(x, top + eh / 2, x, bottom + eh / 2);
			g.drawLine(x + w, top + eh / 2, x + w, bottom + eh / 2);
			g.drawArc(x, bottom, w, eh, 180, 180);
			g.dispose();
			d_preview = img;
		}
		return d_preview;
	}

	/** Stays the single instance when read from a file. */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return getName();
	}
}
