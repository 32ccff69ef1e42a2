// Replacement for the outside framework's thunderheadeng.image.Image, holding only the members the program calls.
package thunderheadeng.image;

import java.io.Serializable;

/** A raster image held in memory (models store these), as packed ARGB pixels row by row from the top. */
public class Image implements IImage, Serializable {
	private static final long serialVersionUID = 1L;
	private final int d_width;
	private final int d_height;
	private final int[] d_argb;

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
}
