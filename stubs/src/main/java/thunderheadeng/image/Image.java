// Replacement for the outside framework's thunderheadeng.image.Image, holding only the members the program calls.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/** A raster image held in memory (models store these), as packed ARGB pixels row by row from the top. */
public class Image implements IImage, Serializable {
	private static final long serialVersionUID = 1L;
	private final int d_width;
	private final int d_height;
	private final int[] d_argb;
	private transient BufferedImage d_buffered;

	Image(int width, int height, int[] argb) {
		d_width = width;
		d_height = height;
		d_argb = argb;
	}

	@Override
	public int getWidth() {
		return d_width;
	}

	@Override
	public int getHeight() {
		return d_height;
	}

	/** The pixels as an image that Java2D draws (top row first); made once. */
	public synchronized BufferedImage toBufferedImage() {
		if (d_buffered == null) {
			d_buffered = new BufferedImage(d_width, d_height, BufferedImage.TYPE_INT_ARGB);
			d_buffered.setRGB(0, 0, d_width, d_height, d_argb, 0, d_width);
		}
		return d_buffered;
	}
}
