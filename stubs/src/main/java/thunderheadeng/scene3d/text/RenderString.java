// Stand-in for the outside framework's thunderheadeng.scene3d.text.RenderString (the renderer is not rebuilt).
package thunderheadeng.scene3d.text;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

/**
 * A label: its text and colour, the transform placing it in the model, how it is justified about
 * its origin (in label coordinates), padding in pixels (top, right, bottom, left) and optional
 * background and border colours.
 */
public record RenderString(String text, Color color, Matrix4d xform, Justification justification, Point3d origin, int[] padding,
		Color background, Color border) {
	/** Where the text lies relative to its origin. */
	public enum Justification {
		LEFT
	}
}
