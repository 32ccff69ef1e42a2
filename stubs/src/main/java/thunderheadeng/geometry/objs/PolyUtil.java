// Replacement for the outside framework's thunderheadeng.geometry.objs.PolyUtil, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Polygon helpers. */
public final class PolyUtil {
	private PolyUtil() {
	}

	/** Copies of the points of one loop of poly; with closed set, the first point is repeated at the end. */
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean closed) {
		int np = poly.getNumPoints(loop);
		Point3d[] pts = new Point3d[closed && np > 0 ? np + 1 : np];
		for (int i = 0; i < np; i++)
			pts[i] = new Point3d(poly.getPoint(loop, i));
		if (pts.length > np)
			pts[np] = new Point3d(pts[0]);
		return pts;
	}
}
