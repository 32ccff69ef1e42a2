package merlin.geom;

import javax.vecmath.Point3d;

/** Plan (XY) geometry of points given in 3D. */
public final class Inter2D {
	private Inter2D() {
	}

	/**
	 * The angle at center that turns the direction toward from onto the direction toward to, seen
	 * from above: counterclockwise positive, in radians from -pi to pi. For example, center (0,0),
	 * from (1,0) and to (0,2) give pi/2. Zero when either direction has no length.
	 */
	public static double getAngle(Point3d center, Point3d from, Point3d to) {
		double ax = from.x - center.x, ay = from.y - center.y;
		double bx = to.x - center.x, by = to.y - center.y;
		if ((ax == 0 && ay == 0) || (bx == 0 && by == 0))
			return 0;
		return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
	}
}
