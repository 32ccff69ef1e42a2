package common.geom;

import javax.vecmath.Point3d;

/** Overlap tests of shapes seen from above (in the XY plane). */
public final class Intersect {
	private Intersect() {
	}

	/**
	 * True when the circle of the radius around center and the polygon overlap: the centre lies in
	 * the polygon, or an edge of the polygon passes closer than the radius. The polygon may be given
	 * closed (first point repeated) or not; touching shapes do not overlap.
	 */
	public static boolean circlePoly(Point3d center, double radius, Point3d[] poly) {
		int n = poly.length;
		if (n == 0)
			return false;
		boolean inside = false;
		double r2 = radius * radius;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			Point3d a = poly[j], b = poly[i];
			if ((a.y > center.y) != (b.y > center.y) && center.x < a.x + (center.y - a.y) * (b.x - a.x) / (b.y - a.y))
				inside = !inside;
			double dx = b.x - a.x, dy = b.y - a.y;
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((center.x - a.x) * dx + (center.y - a.y) * dy) / len2));
			double ex = a.x + t * dx - center.x, ey = a.y + t * dy - center.y;
			if (ex * ex + ey * ey < r2)
				return true;
		}
		return inside;
	}
}
