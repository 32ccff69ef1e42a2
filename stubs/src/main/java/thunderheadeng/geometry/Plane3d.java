// Replacement for the outside framework's thunderheadeng.geometry.Plane3d, holding only the members the program calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane x*X + y*Y + z*Z + w = 0, where (x, y, z) is its unit normal. Points on the positive side
 * have a positive {@link #distance(Point3d)}.
 */
public class Plane3d implements Serializable {
	private static final long serialVersionUID = 1L;
	public double x, y, z, w;

	/** The plane through p with the given normal (normalized here). */
	public Plane3d(Vector3d normal, Point3d p) {
		double len = normal.length();
		x = normal.x / len;
		y = normal.y / len;
		z = normal.z / len;
		w = -(x * p.x + y * p.y + z * p.z);
	}

	/** Signed distance of p from the plane. */
	public double distance(Point3d p) {
		return x * p.x + y * p.y + z * p.z + w;
	}

	/** The foot of the perpendicular from p onto the plane. */
	public Point3d project(Point3d p) {
		double d = distance(p);
		return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
	}

	@Override
	public String toString() {
		return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
	}
}
