// Replacement for the outside framework's thunderheadeng.image.IImage, holding only the members the program calls.
package thunderheadeng.image;

/** A raster image. */
public interface IImage {
	/** Width in pixels. */
	int getWidth();

	/** Height in pixels. */
	int getHeight();
}
