package merlin.legacy.v0121.geom;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * The outlines of doors, stairs and corridors as older files stored them: the edge each end lies
 * on, the location of the strut's centre along the first edge and its width.
 */
public final class StrutUtil {
	private StrutUtil() {
	}

	/**
	 * The four corners of a strut from the first edge to the second: width wide around the
	 * location tloc (0 to 1) on edge1, cut off at its ends, and the same span found straight
	 * across on edge2 (seen from above). Corners 0 and 1 lie on edge1 (corner 0 at the higher
	 * location), 2 and 3 on edge2; when both edges are one, the outline is the span there and
	 * back. Null for an edge of no length.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge1, LineSeg edge2, double tloc, double width) {
		Point3d[] span = merlin.geom.StrutUtil.calcStrutBoundary(edge1,
				new merlin.geom.StrutUtil.StrutParam(tloc, width));
		if (span == null)
			return null;
		Point3d p0 = span[1], p1 = span[0];
		return merlin.geom.StrutUtil.orderCorners(p0, p1, across(edge2, p1), across(edge2, p0));
	}

	/** The point of the edge straight across from p, seen from above. */
	private static Point3d across(LineSeg edge, Point3d p) {
		double dx = edge.p2.x - edge.p1.x, dy = edge.p2.y - edge.p1.y;
		double len2 = dx * dx + dy * dy;
		if (len2 == 0)
			return new Point3d(edge.p1);
		return edge.evaluate(((p.x - edge.p1.x) * dx + (p.y - edge.p1.y) * dy) / len2);
	}
}
