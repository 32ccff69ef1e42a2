// Replacement for the outside framework's thunderheadeng.gui.ImageFilterToBufferedImageOp, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.ImageIcon;

/** Applies an AWT image filter (such as a GrayFilter) as a BufferedImageOp. */
public class ImageFilterToBufferedImageOp implements BufferedImageOp {
	private final ImageFilter d_filter;

	public ImageFilterToBufferedImageOp(ImageFilter filter) {
		d_filter = filter;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		Image filtered = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(src.getSource(), d_filter.getFilterInstance(null)));
		// ImageIcon waits until the filtered image is produced.
		filtered = new ImageIcon(filtered).getImage();
		if (dest == null)
			dest = createCompatibleDestImage(src, null);
		Graphics2D g = dest.createGraphics();
		try {
			g.drawImage(filtered, 0, 0, null);
		}
		finally {
			g.dispose();
		}
		return dest;
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		return new Rectangle(0, 0, src.getWidth(), src.getHeight());
	}

	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null)
			dstPt = new Point2D.Double();
		dstPt.setLocation(srcPt);
		return dstPt;
	}

	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}
}
