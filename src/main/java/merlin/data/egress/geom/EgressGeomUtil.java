package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressComp.ConflictType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Pair;

/**
 * Conflicts of egress components where they join rooms. An EDGE conflict is another connector
 * (door or corridor end) lying along the same stretch of edge. A NON_MANIFOLD conflict is a room
 * that makes the joint non-manifold: counting the component itself, more than two faces meet
 * along the joining edge, as when the edge runs through the inside of a room or along the
 * boundary of two rooms at once.
 */
public final class EgressGeomUtil {
	private EgressGeomUtil() {
	}

	private static final double TOL = 1e-6;

	/** What removing an object's conflicts did: whether any was removed, and whether the non-manifold ones must be found again. */
	public static class ConflictRemovalStatus {
		public final boolean removed;
		public final boolean recompute;

		public ConflictRemovalStatus(boolean removed, boolean recompute) {
			this.removed = removed;
			this.recompute = recompute;
		}
	}

	/**
	 * Removes the conflicts with obj from the collection. When a non-manifold one goes, the other
	 * non-manifold conflicts (which depended on it) are removed as well and recompute is set: the
	 * caller finds them again.
	 */
	public static ConflictRemovalStatus removeConflict(Collection<Pair<IEgressComp, ConflictType>> conflicts, IEgressObj obj) {
		boolean removed = false, manifold = false;
		for (Iterator<Pair<IEgressComp, ConflictType>> it = conflicts.iterator(); it.hasNext();) {
			Pair<IEgressComp, ConflictType> conflict = it.next();
			if (conflict.v1 == obj) {
				it.remove();
				removed = true;
				manifold |= conflict.v2 == ConflictType.NON_MANIFOLD;
			}
		}
		if (manifold)
			conflicts.removeIf(c -> c.v2 == ConflictType.NON_MANIFOLD);
		return new ConflictRemovalStatus(removed, manifold);
	}

	/**
	 * The conflicts of a component joining rooms along the given edges, with the components that
	 * filter accepts: EDGE conflicts when edge is set, NON_MANIFOLD ones when manifold is set. The
	 * components are found through the model's spatial index with the GeomLocator options. Each
	 * component and kind is listed once; the collection may be changed by the caller.
	 */
	public static Collection<Pair<IEgressComp, ConflictType>> computeConflicts(MerlinData md, Predicate<? super IEgressComp> filter, boolean edge,
			boolean manifold, int options, LineSeg... segs) {
		Set<Pair<IEgressComp, ConflictType>> conflicts = new LinkedHashSet<>();
		for (LineSeg seg : segs) {
			if (seg == null || seg.length() <= TOL)
				continue;
			AABox box = new AABox(seg.p1, seg.p2);
			Collection<IEgressComp> comps = md.geomLocation.getLocator().find(new AABoxTest(box, TOL), IEgressComp.class,
					c -> filter.test(c), options);
			if (edge) {
				for (IEgressComp comp : comps)
					for (Point3d[] other : connectorEdges(comp))
						if (overlap(seg.p1, seg.p2, other[0], other[1])) {
							conflicts.add(new Pair<>(comp, ConflictType.EDGE));
							break;
						}
			}
			if (manifold) {
				Map<IEgressComp, Integer> sides = new LinkedHashMap<>();
				int total = 1;
				for (IEgressComp comp : comps) {
					if (!(comp instanceof IEgressOccupiable occ))
						continue;
					int n = sidesAlong(occ.getModel(), seg);
					if (n > 0) {
						sides.put(comp, n);
						total += n;
					}
				}
				if (total > 2)
					for (IEgressComp comp : sides.keySet())
						conflicts.add(new Pair<>(comp, ConflictType.NON_MANIFOLD));
			}
		}
		return new ArrayList<>(conflicts);
	}

	/** The stretches of edge along which the component joins rooms: a corridor's door edges, a connector's shared edges. */
	private static List<Point3d[]> connectorEdges(IEgressComp comp) {
		List<Point3d[]> edges = new ArrayList<>();
		if (comp instanceof EgressCorridor corr) {
			Point3d[] b = corr.getBoundary();
			if (b != null && b.length >= 2)
				edges.add(new Point3d[] { b[0], b[1] });
			if (b != null && b.length >= 4)
				edges.add(new Point3d[] { b[2], b[3] });
		}
		else if (comp instanceof IEgressConnector conn) {
			IEgressOccupiable[] rooms = conn.getConnectedComps();
			if (rooms != null)
				for (IEgressOccupiable room : rooms)
					if (room != null)
						for (IParametric3D e : conn.getSharedEdges(room))
							edges.add(new Point3d[] { e.evaluate(0), e.evaluate(1) });
		}
		return edges;
	}

	/**
	 * How many face sides of the model meet along the segment: a face holding it inside counts two,
	 * a face having it on its boundary one.
	 */
	private static int sidesAlong(Model model, LineSeg seg) {
		if (model == null)
			return 0;
		Point3d mid = Util3D.getMidPoint(seg.p1, seg.p2);
		int sides = 0;
		for (Face face : model.getFaces()) {
			if (Math.abs(face.plane.distance(seg.p1)) > TOL || Math.abs(face.plane.distance(seg.p2)) > TOL || !face.contains(mid, TOL))
				continue;
			sides += onBoundary(face, seg) ? 1 : 2;
		}
		return sides;
	}

	private static boolean onBoundary(Face face, LineSeg seg) {
		for (FaceLoop loop : face.edgeLoops)
			for (EdgeUse eu : loop.edges)
				if (overlap(seg.p1, seg.p2, eu.edge.v1.p, eu.edge.v2.p))
					return true;
		return false;
	}

	/** True when the segments b1-b2 and a1-a2 lie on one line (within 1e-6) and share a stretch longer than 1e-6. */
	static boolean overlap(Point3d a1, Point3d a2, Point3d b1, Point3d b2) {
		double len = a1.distance(a2);
		if (len <= TOL)
			return false;
		if (distToLine(a1, a2, b1) > TOL || distToLine(a1, a2, b2) > TOL)
			return false;
		double t1 = Util3D.tOnLineSeg(a1, a2, b1), t2 = Util3D.tOnLineSeg(a1, a2, b2);
		double lo = Math.max(0, Math.min(t1, t2)), hi = Math.min(1, Math.max(t1, t2));
		return (hi - lo) * len > TOL;
	}

	private static double distToLine(Point3d a1, Point3d a2, Point3d p) {
		double t = Util3D.tOnLineSeg(a1, a2, p);
		Point3d q = new Point3d(a1.x + t * (a2.x - a1.x), a1.y + t * (a2.y - a1.y), a1.z + t * (a2.z - a1.z));
		return q.distance(p);
	}
}
