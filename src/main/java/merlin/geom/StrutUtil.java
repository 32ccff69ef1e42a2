package merlin.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * Outlines of struts: doors and corridors spanned on room edges. A corridor outline has door 1 on
 * edge 1 (corners 0 and 1) and door 2 on edge 2 (corners 2 and 3); its sides run from corner 1 to
 * 2 and from corner 3 to 0. Corner 0 is the one at the higher parameter of edge 1, so with room
 * edges running with their room on the left the outline runs counterclockwise seen from above.
 */
public final class StrutUtil {
	private StrutUtil() {
	}

	private static final double TOL = 1e-6;

	/** Where a strut lies on an edge: the parameter of its centre and its width (in Geometry.LENGTH_UNIT). */
	public static class StrutParam implements Serializable {
		private static final long serialVersionUID = 1L;
		public final double tloc;
		public final double width;

		public StrutParam(double tloc, double width) {
			this.tloc = tloc;
			this.width = width;
		}
	}

	/**
	 * The two ends of a strut lying on the edge, in the edge's direction: width apart around the
	 * parameter tloc and cut off at the ends of the edge. For example, a 1 m strut at t = 0.5 on a
	 * 4 m edge runs from t = 0.375 to 0.625. Null for an edge of no length.
	 */
	public static Point3d[] calcStrutBoundary(LineSeg edge, StrutParam param) {
		double len = edge.length();
		if (len <= TOL)
			return null;
		double half = param.width / len * 0.5;
		double t1 = Math.max(0, param.tloc - half);
		double t2 = Math.min(1, param.tloc + half);
		if (t2 < t1)
			return null;
		return new Point3d[] { edge.evaluate(t1), edge.evaluate(t2) };
	}

	/**
	 * The outline of a corridor with door 1 spanning t1a..t1b on edge 1 and door 2 spanning
	 * t2a..t2b on edge 2 (each pair in either order). Door 2's ends are paired with door 1's so the
	 * sides do not cross. Null when a door runs past the end of its edge or has no width.
	 */
	public static Point3d[] calcStrutBoundaryFull(LineSeg edge1, LineSeg edge2, double t1a, double t1b, double t2a, double t2b) {
		if (!onEdge(edge1, t1a) || !onEdge(edge1, t1b) || !onEdge(edge2, t2a) || !onEdge(edge2, t2b))
			return null;
		Point3d p0 = edge1.evaluate(clamp(Math.max(t1a, t1b)));
		Point3d p1 = edge1.evaluate(clamp(Math.min(t1a, t1b)));
		Point3d q1 = edge2.evaluate(clamp(t2a));
		Point3d q2 = edge2.evaluate(clamp(t2b));
		if (p0.distance(p1) <= TOL || q1.distance(q2) <= TOL)
			return null;
		return orderCorners(p0, p1, q1, q2);
	}

	/**
	 * The outline p0, p1 and the two far corners, the one joined to p1 first, paired so that the
	 * sides are the shorter way round (they do not cross).
	 */
	public static Point3d[] orderCorners(Point3d p0, Point3d p1, Point3d q1, Point3d q2) {
		if (p1.distance(q1) + q2.distance(p0) <= p1.distance(q2) + q1.distance(p0))
			return new Point3d[] { p0, p1, q1, q2 };
		return new Point3d[] { p0, p1, q2, q1 };
	}

	private static boolean onEdge(LineSeg edge, double t) {
		double tol = TOL / Math.max(edge.length(), TOL);
		return t >= -tol && t <= 1 + tol;
	}

	private static double clamp(double t) {
		return Math.max(0, Math.min(1, t));
	}
}
