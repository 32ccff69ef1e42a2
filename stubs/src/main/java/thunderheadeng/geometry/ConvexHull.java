// Replacement for the outside framework's thunderheadeng.geometry.ConvexHull, holding only the members the program calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * A convex region: the points on the negative side of (or on) every one of its planes. As a test
 * it tells how a box lies relative to the region (INTERSECTS is answered conservatively).
 */
public class ConvexHull implements Serializable, ITest<AABox> {
	private static final long serialVersionUID = 1L;
	private final Plane3d[] d_planes;

	public ConvexHull(Plane3d... planes) {
		d_planes = planes.clone();
	}

	/** True when p lies inside or within tol of the region. */
	public boolean contains(Point3d p, double tol) {
		for (Plane3d plane : d_planes) {
			if (plane.distance(p) > tol)
				return false;
		}
		return true;
	}

	@Override
	public Containment test(AABox box) {
		if (box == null || !box.isValid())
			return Containment.OUTSIDE;
		boolean inside = true;
		for (Plane3d pl : d_planes) {
			// The box corners nearest to and farthest along the plane normal.
			double near = pl.w + pl.x * (pl.x > 0 ? box.getMinX() : box.getMaxX()) + pl.y * (pl.y > 0 ? box.getMinY() : box.getMaxY())
					+ pl.z * (pl.z > 0 ? box.getMinZ() : box.getMaxZ());
			double far = pl.w + pl.x * (pl.x > 0 ? box.getMaxX() : box.getMinX()) + pl.y * (pl.y > 0 ? box.getMaxY() : box.getMinY())
					+ pl.z * (pl.z > 0 ? box.getMaxZ() : box.getMinZ());
			if (near > 0)
				return Containment.OUTSIDE;
			if (far > 0)
				inside = false;
		}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
	}
}
