// Stand-in for the outside framework's thunderheadeng.scene3d.geom.Texture (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/** An image laid on a surface through the texture coordinates of the named set. */
public record Texture(Object image, String uvSet, boolean repeat) implements Serializable {
	/** The image repeated over the surface (image is the program's image object). */
	public static Texture repeated(Object image, String uvSet) {
		return new Texture(image, uvSet, true);
	}
}
