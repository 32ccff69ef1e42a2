// Stand-in for the simulation engine's inferno.sim.VehicleBody (the engine is a separate program), holding only the members the program calls.
package inferno.sim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;

/** The outline of a vehicle (a wheelchair, a bed) together with the occupants attached to it. */
public class VehicleBody {
	private VehicleBody() {
	}

	/**
	 * The convex outline, in the XY plane, of the body's corners and the attached occupants'
	 * positions: copies of the outline's corners, counter-clockwise seen from +Z, without corners
	 * that lie on a straight edge. Fewer than three distinct points come back as they are.
	 */
	public static Point3d[] calcOuterPoints(Point3d[] body, Collection<Point3d> attached) {
		List<Point3d> pts = new ArrayList<>(Arrays.asList(body));
		pts.addAll(attached);
		pts.sort(Comparator.<Point3d>comparingDouble(p -> p.x).thenComparingDouble(p -> p.y));
		List<Point3d> distinct = new ArrayList<>();
		for (Point3d p : pts) {
			if (distinct.isEmpty() || !sameXY(distinct.get(distinct.size() - 1), p))
				distinct.add(p);
		}
		int n = distinct.size();
		if (n < 3)
			return copies(distinct);

		// Andrew's monotone chain: lower hull left to right, then upper hull right to left.
		Point3d[] hull = new Point3d[2 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			Point3d p = distinct.get(i);
			while (k >= 2 && cross(hull[k - 2], hull[k - 1], p) <= 0)
				k--;
			hull[k++] = p;
		}
		for (int i = n - 2, lower = k + 1; i >= 0; i--) {
			Point3d p = distinct.get(i);
			while (k >= lower && cross(hull[k - 2], hull[k - 1], p) <= 0)
				k--;
			hull[k++] = p;
		}
		// The last point repeats the first; k - 1 corners remain (fewer than 3 when all are on one line).
		return copies(Arrays.asList(hull).subList(0, k - 1));
	}

	private static boolean sameXY(Point3d a, Point3d b) {
		return a.x == b.x && a.y == b.y;
	}

	/** Twice the signed area of triangle o, a, b in XY: positive when it turns counter-clockwise. */
	private static double cross(Point3d o, Point3d a, Point3d b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}

	private static Point3d[] copies(List<Point3d> pts) {
		Point3d[] out = new Point3d[pts.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = new Point3d(pts.get(i));
		return out;
	}
}
