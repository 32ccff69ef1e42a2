// Replacement for the outside framework's thunderheadeng.geometry.Inter3D, holding only the members the program calls.
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Intersections and nearest points. */
public final class Inter3D {
	private Inter3D() {
	}

	/** Where the line p + t * dir meets the plane, or null when it runs parallel to it (within eps). */
	public static Point3d linePlaneIntersection(Point3d p, Vector3d dir, Plane3d plane, double eps) {
		double denom = plane.x * dir.x + plane.y * dir.y + plane.z * dir.z;
		double len = dir.length();
		if (len == 0 || Math.abs(denom) <= eps * len)
			return null;
		double t = -plane.distance(p) / denom;
		return new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z);
	}

	/** The point of the line p0 + t * dir nearest to p. */
	public static Point3d nearestPointOnLine(Point3d p0, Vector3d dir, Point3d p) {
		double t = Util3D.tOnLine(p0, dir, p);
		return new Point3d(p0.x + t * dir.x, p0.y + t * dir.y, p0.z + t * dir.z);
	}

	/** Parameter (0 at a, 1 at b) of the point of segment ab nearest to p. */
	public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return Math.max(0, Math.min(1, Util3D.tOnLineSeg(a, b, p)));
	}

	/** The point of segment ab nearest to p. */
	public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
		double t = nearestTOnLineSeg(a, b, p);
		return new Point3d(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z));
	}

	/** True when the spheres overlap by more than eps (touching spheres do not intersect). */
	public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps) {
		return c1.distance(c2) < r1 + r2 - eps;
	}

	/**
	 * True when two convex polygons lying in one plane overlap by more than eps. The polygons may
	 * be given in either winding, closed (first point repeated) or not.
	 */
	public static boolean testCoplanarCPolyCPoly(Point3d[] poly1, Point3d[] poly2, double eps) {
		Vector3d n = Util3D.newellNormal(List.of(poly1));
		if (n.length() < 1e-12)
			n = Util3D.newellNormal(List.of(poly2));
		int axis = Util3D.getClosestAxis(n);
		List<Point2d> a = to2d(poly1, axis), b = to2d(poly2, axis);
		if (a.isEmpty() || b.isEmpty())
			return false;
		return !separated(a, b, eps) && !separated(b, a, eps);
	}

	/** Drops the given axis; consecutive duplicates and the closing point are removed. */
	private static List<Point2d> to2d(Point3d[] poly, int axis) {
		List<Point2d> pts = new ArrayList<>(poly.length);
		for (Point3d p : poly) {
			Point2d q = switch (axis) {
				case 0 -> new Point2d(p.y, p.z);
				case 1 -> new Point2d(p.z, p.x);
				default -> new Point2d(p.x, p.y);
			};
			if (pts.isEmpty() || !pts.get(pts.size() - 1).epsilonEquals(q, 1e-12))
				pts.add(q);
		}
		if (pts.size() > 1 && pts.get(0).epsilonEquals(pts.get(pts.size() - 1), 1e-12))
			pts.remove(pts.size() - 1);
		return pts;
	}

	/** True when some edge normal of a separates the projections of a and b by at least -eps. */
	private static boolean separated(List<Point2d> a, List<Point2d> b, double eps) {
		int na = a.size();
		if (na == 1)
			return false;
		for (int i = 0; i < na; i++) {
			Point2d p = a.get(i), q = a.get((i + 1) % na);
			double nx = q.y - p.y, ny = p.x - q.x;
			double len = Math.hypot(nx, ny);
			if (len == 0)
				continue;
			nx /= len;
			ny /= len;
			double minA = Double.POSITIVE_INFINITY, maxA = Double.NEGATIVE_INFINITY;
			for (Point2d r : a) {
				double d = r.x * nx + r.y * ny;
				minA = Math.min(minA, d);
				maxA = Math.max(maxA, d);
			}
			double minB = Double.POSITIVE_INFINITY, maxB = Double.NEGATIVE_INFINITY;
			for (Point2d r : b) {
				double d = r.x * nx + r.y * ny;
				minB = Math.min(minB, d);
				maxB = Math.max(maxB, d);
			}
			if (maxB <= minA + eps || maxA <= minB + eps)
				return true;
		}
		return false;
	}
}
