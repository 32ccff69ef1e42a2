// Replacement for the outside framework's thunderheadeng.geometry.Util3D, holding only the members the program calls.
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/** Point and vector helpers. All answers are new objects; arguments are never changed. */
public final class Util3D {
	private Util3D() {
	}

	/** p + v. */
	public static Point3d add(Point3d p, Tuple3d v) {
		return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
	}

	/** p - v. */
	public static Point3d sub(Point3d p, Tuple3d v) {
		return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
	}

	/** v * s. */
	public static Vector3d scale(Vector3d v, double s) {
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d c = new Vector3d();
		c.cross(a, b);
		return c;
	}

	/** The vector from a to b. */
	public static Vector3d vector(Point3d a, Point3d b) {
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/** The unit vector from a to b (zero when a equals b). */
	public static Vector3d vectorN(Point3d a, Point3d b) {
		Vector3d v = vector(a, b);
		double len = v.length();
		if (len > 0)
			v.scale(1 / len);
		return v;
	}

	public static boolean isVecZero(Vector3d v) {
		return v.lengthSquared() < 1e-24;
	}

	public static Point3d getMidPoint(Point3d a, Point3d b) {
		return new Point3d((a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5);
	}

	/** The midpoint of a and b and their distance. */
	public static Pair<Point3d, Double> getMidpointAndDist(Point3d a, Point3d b) {
		return new Pair<>(getMidPoint(a, b), a.distance(b));
	}

	/**
	 * Signed angle (radians, in -pi..pi) that turns from onto to, positive when counterclockwise
	 * seen from the tip of normal.
	 */
	public static double angle(Vector3d from, Vector3d to, Vector3d normal) {
		Vector3d c = cross(from, to);
		double len = normal.length();
		double sin = len > 0 ? c.dot(normal) / len : c.length();
		return Math.atan2(sin, from.dot(to));
	}

	/** The axis (0 = x, 1 = y, 2 = z) closest in direction to v. */
	public static int getClosestAxis(Vector3d v) {
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/** Newell's normal of the polygon through points; its length is twice the polygon area. */
	static Vector3d newellNormal(List<? extends Point3d> points) {
		Vector3d n = new Vector3d();
		int np = points.size();
		for (int i = 0; i < np; i++) {
			Point3d a = points.get(i), b = points.get((i + 1) % np);
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** Area of a simple planar polygon given by its corners in order (closed or not). */
	public static double simplePolygonArea(List<? extends Point3d> points) {
		return newellNormal(points).length() * 0.5;
	}

	/**
	 * True when all points lie within eps of one plane. Fewer than four points, or points on one
	 * line, are always coplanar.
	 */
	public static boolean areCoplanar(double eps, Point3d... points) {
		if (points.length < 4)
			return true;
		Vector3d n = newellNormal(List.of(points));
		if (n.length() < 1e-12) {
			// Newell's normal vanishes for points on a line or for self-cancelling outlines; look
			// for any three points that span a plane.
			n = null;
			for (int i = 2; i < points.length && n == null; i++) {
				Vector3d c = cross(vector(points[0], points[1]), vector(points[0], points[i]));
				if (c.length() > 1e-12)
					n = c;
			}
			if (n == null)
				return true;
		}
		Point3d c = new Point3d();
		for (Point3d p : points)
			c.add(p);
		c.scale(1.0 / points.length);
		Plane3d plane = new Plane3d(n, c);
		for (Point3d p : points) {
			if (Math.abs(plane.distance(p)) > eps)
				return false;
		}
		return true;
	}

	/** Parameter of the projection of p on the line p0 + t * dir. */
	public static double tOnLine(Point3d p0, Vector3d dir, Point3d p) {
		double dd = dir.lengthSquared();
		if (dd == 0)
			return 0;
		return ((p.x - p0.x) * dir.x + (p.y - p0.y) * dir.y + (p.z - p0.z) * dir.z) / dd;
	}

	/** Parameter of the projection of p on the line through a (t = 0) and b (t = 1), not clamped. */
	public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
		return tOnLine(a, vector(a, b), p);
	}

	/** The point p transformed by m. */
	public static Point3d xform(Matrix4d m, Point3d p) {
		Point3d r = new Point3d(p);
		m.transform(r);
		return r;
	}

	/** The vector v transformed by m (translation ignored). */
	public static Vector3d xform(Matrix4d m, Vector3d v) {
		Vector3d r = new Vector3d(v);
		m.transform(r);
		return r;
	}
}
