// Replacement for the outside framework's thunderheadeng.image.ImageManager, holding only the members the program calls.
package thunderheadeng.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Reads image files. */
public class ImageManager {
	private ImageManager() {
	}

	/**
	 * Reads the image file with ImageIO.
	 *
	 * @param filename the image file
	 * @param channels 4 keeps the alpha channel; 3 makes every pixel opaque
	 * @param options no option is defined by this replacement; pass 0
	 * @throws IOException when the file cannot be read or no reader knows its format
	 */
	public static Image getImage(String filename, int channels, int options) throws IOException {
		BufferedImage img = ImageIO.read(new File(filename));
		if (img == null)
			throw new IOException("Unknown image format: " + filename);
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
		if (channels < 4) {
			for (int i = 0; i < argb.length; i++)
				argb[i] |= 0xff000000;
		}
		return new Image(w, h, argb);
	}
}
