package merlin.builders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * Finds corridors between rooms. A corridor joins a stretch of a boundary edge of one room (door
 * 1) to a stretch of a nearly parallel boundary edge of another (door 2). Room edges are taken in
 * the direction their face runs, so the room lies on their left and a corridor on their right;
 * the outline's corners 0 and 1 lie on edge 1 (0 at the higher parameter), 2 and 3 on edge 2, with
 * corner 2 across from corner 1. The far ends of door 1 are found on edge 2 by struts square to
 * edge 1 (in the plane normal to it). Rooms are found through the model's spatial index; the
 * search options are the GeomLocator options (INCLUDE_INVISIBLE, INCLUDE_DISABLED).
 */
public final class CorridorUtil {
	private CorridorUtil() {
	}

	private static final double TOL = 1e-6;

	/** The largest angle between the two edges a corridor joins. */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(10, NonSI.DEGREE_ANGLE);

	/** A stretch t1..t2 (from the first to the second point searched) of a room's boundary edge. */
	public static class EdgeSeg {
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t1;
		public final double t2;

		public EdgeSeg(IEgressOccupiable room, LineSeg edge, double t1, double t2) {
			this.room = room;
			this.edge = edge;
			this.t1 = t1;
			this.t2 = t2;
		}
	}

	/** A room's boundary edge passing through a point, and the point's parameter on it. */
	public static class EdgeLoc {
		public final IEgressOccupiable room;
		public final LineSeg edge;
		public final double t;

		public EdgeLoc(IEgressOccupiable room, LineSeg edge, double t) {
			this.room = room;
			this.edge = edge;
			this.t = t;
		}
	}

	/** A corridor found in the model, with the rooms of its door 1 and door 2. */
	public static class SearchResult {
		public final IEgressOccupiable room1;
		public final IEgressOccupiable room2;
		public final CorridorGeom geom;

		public SearchResult(IEgressOccupiable room1, IEgressOccupiable room2, CorridorGeom geom) {
			this.room1 = room1;
			this.room2 = room2;
			this.geom = geom;
		}
	}

	/** Where the strut from a point of door 1 meets edge 2. */
	public interface IBoundaryGen {
		/** The point of edge 2's line across from edge 1 at t, or null when there is none. */
		public Point3d getFarPoint(LineSeg edge1, double t, LineSeg edge2);
	}

	/** Struts square to edge 1: edge 2's line meets the plane normal to edge 1. */
	private static final IBoundaryGen SQUARE = (edge1, t, edge2) -> {
		Plane3d plane = new Plane3d(edge1.getTangent(0, ICurve.Orient.POSITIVE, true), edge1.evaluate(t));
		return Inter3D.linePlaneIntersection(edge2.p1, edge2.getTangent(0, ICurve.Orient.POSITIVE, false), plane, 1e-6);
	};

	/**
	 * Struts that rise at a given slope (rise over run seen from above): the far point is the one of
	 * edge 2's line reached at that slope nearest to the square strut's. A corridor whose edges are
	 * not parallel keeps one slope along its width. Falls back to the square strut for a level slope
	 * or when the slope cannot reach edge 2.
	 */
	public static class SlopedBoundaryGen implements IBoundaryGen, Serializable {
		private static final long serialVersionUID = 1L;
		public final double slope;

		public SlopedBoundaryGen(double slope) {
			this.slope = slope;
		}

		@Override
		public Point3d getFarPoint(LineSeg edge1, double t, LineSeg edge2) {
			Point3d square = SQUARE.getFarPoint(edge1, t, edge2);
			if (Double.isNaN(slope) || Double.isInfinite(slope) || Math.abs(slope) < 1e-9)
				return square;
			Point3d p = edge1.evaluate(t);
			Point3d a = edge2.p1;
			Vector3d d = Util3D.vector(edge2.p1, edge2.p2);
			double k2 = slope * slope;
			double ax = a.x - p.x, ay = a.y - p.y, az = a.z - p.z;
			double qa = d.z * d.z - k2 * (d.x * d.x + d.y * d.y);
			double qb = 2 * (d.z * az - k2 * (d.x * ax + d.y * ay));
			double qc = az * az - k2 * (ax * ax + ay * ay);
			List<Double> roots = new ArrayList<>(2);
			if (Math.abs(qa) < 1e-12) {
				if (Math.abs(qb) > 1e-12)
					roots.add(-qc / qb);
			}
			else {
				double disc = qb * qb - 4 * qa * qc;
				if (disc >= 0) {
					double sq = Math.sqrt(disc);
					roots.add((-qb - sq) / (2 * qa));
					roots.add((-qb + sq) / (2 * qa));
				}
			}
			Point3d best = null;
			for (double s : roots) {
				Point3d q = new Point3d(a.x + s * d.x, a.y + s * d.y, a.z + s * d.z);
				if ((q.z - p.z) * slope < 0)
					continue;
				if (best == null || (square != null && q.distance(square) < best.distance(square)))
					best = q;
			}
			return best != null ? best : square;
		}
	}

	// ------------------------------------------------------------------ searches in the model

	/**
	 * The corridor with door 1 from p1 to p2 and door 2 from p3 to p4, each lying on a boundary edge
	 * of a room (within tol), whose edges make at most maxAngle, and that test accepts; null when
	 * there is none.
	 */
	public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, Point3d p3, Point3d p4, double maxAngle, double tol,
			int searchOpts, Predicate<SearchResult> test) {
		Collection<EdgeSeg> starts = getValidStartingSegs(md, p1, p2, tol, searchOpts);
		if (starts.isEmpty())
			return null;
		Collection<EdgeSeg> ends = getValidStartingSegs(md, p3, p4, tol, searchOpts);
		for (EdgeSeg start : starts)
			for (EdgeSeg end : ends) {
				CorridorGeom geom = findBoundaryCorr(start.room, start.edge, start.t1, start.t2, end.room, end.edge, end.t1, end.t2, null, null,
						maxAngle, false);
				if (geom == null)
					continue;
				SearchResult result = new SearchResult(start.room, end.room, geom);
				if (test == null || test.test(result))
					return result;
			}
		return null;
	}

	/**
	 * The corridor with door 1 from p1 to p2 on a boundary edge of a room, reaching across to the
	 * boundary edge of a room through p3 (within tol), whose edges make at most maxAngle, and that
	 * test accepts; null when there is none. With exact, door 1 must face edge 2 whole; otherwise
	 * it is narrowed to the part that does.
	 */
	public static SearchResult findCorr(MerlinData md, Point3d p1, Point3d p2, Point3d p3, double maxAngle, double tol, boolean exact,
			int searchOpts, Predicate<SearchResult> test) {
		Collection<EdgeSeg> starts = getValidStartingSegs(md, p1, p2, tol, searchOpts);
		if (starts.isEmpty())
			return null;
		Collection<EdgeLoc> ends = getPotentialEdgeLocs(md, p3, tol, maxAngle, searchOpts);
		for (EdgeSeg start : starts)
			for (EdgeLoc end : ends) {
				CorridorGeom geom = findBoundaryCorr(start.room, start.edge, start.t1, start.t2, end.room, end.edge, null, null,
						Double.POSITIVE_INFINITY, maxAngle, exact);
				if (geom == null)
					continue;
				SearchResult result = new SearchResult(start.room, end.room, geom);
				if (test == null || test.test(result))
					return result;
			}
		return null;
	}

	/**
	 * The boundary edges of rooms that hold the stretch from p1 to p2 (within tol), with the
	 * stretch's parameters on each: where a corridor's door can start. Empty for a stretch of no
	 * length.
	 */
	public static Collection<EdgeSeg> getValidStartingSegs(MerlinData md, Point3d p1, Point3d p2, double tol, int searchOpts) {
		if (md == null || p1.distance(p2) <= tol)
			return Collections.emptyList();
		List<EdgeSeg> segs = new ArrayList<>();
		for (IEgressOccupiable room : findRooms(md, new AABox(p1, p2), tol, searchOpts))
			for (LineSeg edge : boundaryEdges(room)) {
				double len = edge.length();
				if (len <= tol || distToLine(edge, p1) > tol || distToLine(edge, p2) > tol)
					continue;
				double t1 = Util3D.tOnLineSeg(edge.p1, edge.p2, p1), t2 = Util3D.tOnLineSeg(edge.p1, edge.p2, p2);
				double ttol = tol / len;
				if (Math.min(t1, t2) < -ttol || Math.max(t1, t2) > 1 + ttol)
					continue;
				segs.add(new EdgeSeg(room, edge, clamp(t1), clamp(t2)));
			}
		return segs;
	}

	/**
	 * The boundary edges of rooms passing within tol of p that are level within maxAngle (a door
	 * lies along a level edge), with p's parameter on each.
	 */
	public static Collection<EdgeLoc> getPotentialEdgeLocs(MerlinData md, Point3d p, double tol, double maxAngle, int searchOpts) {
		if (md == null)
			return Collections.emptyList();
		List<EdgeLoc> locs = new ArrayList<>();
		for (IEgressOccupiable room : findRooms(md, new AABox(p, p), tol, searchOpts))
			for (LineSeg edge : boundaryEdges(room)) {
				double len = edge.length();
				if (len <= tol)
					continue;
				double t = Inter3D.nearestTOnLineSeg(edge.p1, edge.p2, p);
				if (edge.evaluate(t).distance(p) > tol)
					continue;
				double incline = Math.asin(Math.min(1, Math.abs(edge.p2.z - edge.p1.z) / len));
				if (incline > maxAngle)
					continue;
				locs.add(new EdgeLoc(room, edge, t));
			}
		return locs;
	}

	// ------------------------------------------------------------------ corridors between edges

	/**
	 * The corridor with door 1 spanning t1..t2 on edge 1 and door 2 spanning t3..t4 on edge 2 (each
	 * pair in either order), door 2's ends paired with door 1's so the sides do not cross. Null when
	 * the edges make more than maxAngle, a door has no width, or the corridor lies in one of the
	 * given rooms (null rooms are not checked). With exact a door running past its edge gives null;
	 * otherwise it is cut off at the edge's end. The door widths are kept as given.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1, double t2, IEgressOccupiable room2,
			LineSeg edge2, double t3, double t4, Double door1Width, Double door2Width, double maxAngle, boolean exact) {
		if (angleBetween(edge1, edge2) > maxAngle)
			return null;
		double[] span1 = span(edge1, t1, t2, exact);
		double[] span2 = span(edge2, t3, t4, exact);
		if (span1 == null || span2 == null)
			return null;
		Point3d[] boundary = StrutUtil.orderCorners(edge1.evaluate(span1[1]), edge1.evaluate(span1[0]), edge2.evaluate(span2[0]),
				edge2.evaluate(span2[1]));
		return finish(room1, edge1, room2, edge2, door1Width, door2Width, boundary);
	}

	/**
	 * The corridor with door 1 spanning t1..t2 on edge 1 (narrowed about its middle to width1) and
	 * door 2 of width2 on edge 2, centred across from door 1. Null as for the other forms; with
	 * exact, door 2 running past its edge gives null, otherwise it is moved along the edge to fit.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1, double t2, IEgressOccupiable room2,
			LineSeg edge2, Double door1Width, Double door2Width, double width1, double width2, double maxAngle, boolean exact) {
		return strutCorr(room1, edge1, t1, t2, room2, edge2, door1Width, door2Width, width1, width2, maxAngle, exact);
	}

	/**
	 * The corridor with door 1 spanning t1..t2 on edge 1 (narrowed about its middle to maxWidth) and
	 * door 2 across from it on edge 2, found by square struts. Null as for the other forms; with
	 * exact, door 2 running past its edge gives null, otherwise door 1 is narrowed to the part that
	 * faces edge 2. When the edges coincide along door 1 the outline is door 1's two points.
	 */
	public static CorridorGeom findBoundaryCorr(IEgressOccupiable room1, LineSeg edge1, double t1, double t2, IEgressOccupiable room2,
			LineSeg edge2, Double door1Width, Double door2Width, double maxWidth, double maxAngle, boolean exact) {
		return strutCorr(room1, edge1, t1, t2, room2, edge2, door1Width, door2Width, maxWidth, Double.NaN, maxAngle, exact);
	}

	/** Door 1 of at most maxWidth; door 2 of width2, or across from door 1 when width2 is NaN. */
	private static CorridorGeom strutCorr(IEgressOccupiable room1, LineSeg edge1, double t1, double t2, IEgressOccupiable room2, LineSeg edge2,
			Double door1Width, Double door2Width, double maxWidth, double width2, double maxAngle, boolean exact) {
		if (angleBetween(edge1, edge2) > maxAngle)
			return null;
		double len1 = edge1.length(), len2 = edge2.length();
		double[] span1 = span(edge1, t1, t2, exact);
		if (span1 == null || len2 <= TOL)
			return null;
		double lo = span1[0], hi = span1[1];
		if ((hi - lo) * len1 > maxWidth + TOL) {
			double mid = (lo + hi) * 0.5, half = maxWidth / len1 * 0.5;
			lo = mid - half;
			hi = mid + half;
		}
		Point3d qlo = SQUARE.getFarPoint(edge1, lo, edge2), qhi = SQUARE.getFarPoint(edge1, hi, edge2);
		if (qlo == null || qhi == null)
			return null;
		double slo = Util3D.tOnLineSeg(edge2.p1, edge2.p2, qlo), shi = Util3D.tOnLineSeg(edge2.p1, edge2.p2, qhi);
		double stol = TOL / len2;
		if (!Double.isNaN(width2)) {
			double mid = (slo + shi) * 0.5, half = width2 / len2 * 0.5, dir = shi >= slo ? 1 : -1;
			slo = mid - dir * half;
			shi = mid + dir * half;
			double min = Math.min(slo, shi), max = Math.max(slo, shi);
			if (min < -stol || max > 1 + stol) {
				if (exact || max - min > 1 + stol)
					return null;
				double move = min < 0 ? -min : 1 - max;
				slo += move;
				shi += move;
			}
		}
		else if (Math.min(slo, shi) < -stol || Math.max(slo, shi) > 1 + stol) {
			if (exact || Math.abs(shi - slo) < 1e-12)
				return null;
			// the far parameter runs linearly with door 1's: keep the part of door 1 facing edge 2
			double ta = lo + (0 - slo) * (hi - lo) / (shi - slo), tb = lo + (1 - slo) * (hi - lo) / (shi - slo);
			double nlo = Math.max(lo, Math.min(ta, tb)), nhi = Math.min(hi, Math.max(ta, tb));
			if ((nhi - nlo) * len1 <= TOL)
				return null;
			double ns1 = slo + (nlo - lo) * (shi - slo) / (hi - lo), ns2 = slo + (nhi - lo) * (shi - slo) / (hi - lo);
			lo = nlo;
			hi = nhi;
			slo = ns1;
			shi = ns2;
		}
		slo = clamp(slo);
		shi = clamp(shi);
		Point3d p0 = edge1.evaluate(hi), p1 = edge1.evaluate(lo);
		Point3d p2 = edge2.evaluate(slo), p3 = edge2.evaluate(shi);
		if (p1.distance(p2) <= TOL && p0.distance(p3) <= TOL)
			return new CorridorGeom(edge1, edge2, door1Width, door2Width, null, new Point3d[] { p0, p1 });
		if (p2.distance(p3) <= TOL)
			return null;
		return finish(room1, edge1, room2, edge2, door1Width, door2Width, new Point3d[] { p0, p1, p2, p3 });
	}

	/** The corridor of the outline, or null when it has no area or lies in one of the rooms. */
	private static CorridorGeom finish(IEgressOccupiable room1, LineSeg edge1, IEgressOccupiable room2, LineSeg edge2, Double door1Width,
			Double door2Width, Point3d[] boundary) {
		if (Util3D.simplePolygonArea(List.of(boundary)) <= TOL * TOL)
			return null;
		Point3d centre = new Point3d();
		for (Point3d p : boundary)
			centre.add(p);
		centre.scale(1.0 / boundary.length);
		if (liesIn(room1, centre) || liesIn(room2, centre))
			return null;
		return new CorridorGeom(edge1, edge2, door1Width, door2Width, null, boundary);
	}

	/** The span t1..t2 as {lo, hi}, cut off at the edge's ends (null past them with exact); null for no width. */
	private static double[] span(LineSeg edge, double t1, double t2, boolean exact) {
		double len = edge.length();
		if (len <= TOL)
			return null;
		double lo = Math.min(t1, t2), hi = Math.max(t1, t2), ttol = TOL / len;
		if (exact && (lo < -ttol || hi > 1 + ttol))
			return null;
		lo = clamp(lo);
		hi = clamp(hi);
		if ((hi - lo) * len <= TOL)
			return null;
		return new double[] { lo, hi };
	}

	/** The angle between the lines of the edges, from 0 to pi/2. */
	private static double angleBetween(LineSeg e1, LineSeg e2) {
		Vector3d d1 = e1.getTangent(0, ICurve.Orient.POSITIVE, true), d2 = e2.getTangent(0, ICurve.Orient.POSITIVE, true);
		return Math.acos(Math.min(1, Math.abs(d1.dot(d2))));
	}

	/** True when the room has a face through p (within 1e-6). */
	private static boolean liesIn(IEgressOccupiable room, Point3d p) {
		if (room == null || room.getModel() == null)
			return false;
		Face face = room.getModel().findFace(p);
		return face != null && Math.abs(face.plane.distance(p)) <= TOL;
	}

	private static Collection<IEgressOccupiable> findRooms(MerlinData md, AABox box, double tol, int searchOpts) {
		return md.geomLocation.getLocator().find(new AABoxTest(box, Math.max(tol, TOL)), IEgressOccupiable.class, searchOpts);
	}

	/** The room's boundary edges, each in the direction its face runs (the room on its left). */
	private static List<LineSeg> boundaryEdges(IEgressOccupiable room) {
		Model model = room.getModel();
		List<LineSeg> edges = new ArrayList<>();
		if (model == null)
			return edges;
		Predicate<Edge> filter = room.getBoundaryEdgeFilter();
		for (Face face : model.getFaces())
			for (FaceLoop loop : face.edgeLoops)
				for (EdgeUse eu : loop.edges)
					if (filter.test(eu.edge))
						edges.add(new LineSeg(new Point3d(eu.getStart().p), new Point3d(eu.getEnd().p)));
		return edges;
	}

	private static double distToLine(LineSeg edge, Point3d p) {
		return Inter3D.nearestPointOnLine(edge.p1, Util3D.vector(edge.p1, edge.p2), p).distance(p);
	}

	private static double clamp(double t) {
		return Math.max(0, Math.min(1, t));
	}
}
