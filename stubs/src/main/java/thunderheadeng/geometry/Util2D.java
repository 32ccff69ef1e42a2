// Replacement for the outside framework's thunderheadeng.geometry.Util2D, holding only the members the program calls.
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** Plane vector helpers. */
public final class Util2D {
	private Util2D() {
	}

	/** The vector from a to b. */
	public static Vector2d vector(Point2d a, Point2d b) {
		return new Vector2d(b.x - a.x, b.y - a.y);
	}

	/** Signed angle (radians, counterclockwise positive, in -pi..pi) that turns from onto to. */
	public static double angle(Vector2d from, Vector2d to) {
		return Math.atan2(from.x * to.y - from.y * to.x, from.x * to.x + from.y * to.y);
	}
}
