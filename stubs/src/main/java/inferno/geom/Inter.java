// Stand-in for the simulation engine's inferno.geom.Inter (the engine is a separate program), holding only the members the program calls.
package inferno.geom;

import javax.vecmath.Tuple3d;

/** Plane geometry helpers. */
public class Inter {
	private Inter() {
	}

	/** Turns t in place about origin in the XY plane by angle radians, counter-clockwise seen from +Z; z is kept. */
	public static void rotateTuple2D(Tuple3d t, double angle, Tuple3d origin) {
		double c = Math.cos(angle);
		double s = Math.sin(angle);
		double dx = t.x - origin.x;
		double dy = t.y - origin.y;
		t.x = origin.x + c * dx - s * dy;
		t.y = origin.y + s * dx + c * dy;
	}
}
