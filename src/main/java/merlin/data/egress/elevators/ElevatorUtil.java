package merlin.data.egress.elevators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;

/** Floors of elevator levels, and the geometry of levels and doors moved from floor to floor. */
public final class ElevatorUtil {
	/** How near, in metres, a level's elevation lies to a floor's working elevation to be on it. */
	public static final double FLOOR_TOL = 1e-6;
	/** How near, in metres, a door edge lies to a component's boundary to attach to it. */
	public static final double EDGE_TOL = 1e-6;

	private ElevatorUtil() {
	}

	/**
	 * The floor the object is on: for an elevator level, the floor whose working elevation is the
	 * level's; for other objects, the floor that holds them. Null when there is none.
	 */
	public static Floor getFloor(MerlinData md, IMerlinObj obj) {
		if (md == null || obj == null)
			return null;
		if (obj instanceof ElevatorRoom level) {
			double z = getElevation(level);
			for (Floor floor : getFloors(md))
				if (Math.abs(getZ(floor) - z) <= FLOOR_TOL)
					return floor;
			return null;
		}
		return md.hierarchy.getAncestor(obj, Floor.class);
	}

	/** The floors of the model from the lowest up. */
	public static List<Floor> getFloors(MerlinData md) {
		List<Floor> floors = new ArrayList<>(md.floors.getDeepMembers(Floor.class));
		floors.sort(Comparator.comparingDouble(ElevatorUtil::getZ));
		return floors;
	}

	/** The working elevation of the floor, in metres. */
	public static double getZ(Floor floor) {
		return floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
	}

	/** The lowest elevation of the component's geometry, in metres; NaN when it has none. */
	public static double getElevation(IEgressOccupiable comp) {
		Model model = comp.getModel();
		double z = Double.POSITIVE_INFINITY;
		if (model != null)
			for (Vertex v : model.getVertices())
				z = Math.min(z, v.p.z);
		return Double.isInfinite(z) ? Double.NaN : z;
	}

	/** Gives the level its doors: it connects to them and owns them. */
	public static void setDoors(ElevatorRoom level, List<ElevatorDoor> doors) {
		level.set(ElevatorRoom.DOORS, doors);
	}

	/**
	 * The move along the travel direction that rises by dz. A direction without rise moves
	 * straight up.
	 */
	public static Vector3d getOffset(Vector3d travelDir, double dz) {
		if (travelDir.z == 0d)
			return new Vector3d(0d, 0d, dz);
		return new Vector3d(travelDir.x * dz / travelDir.z, travelDir.y * dz / travelDir.z, dz);
	}

	/** A copy of the model moved by offset. */
	public static Model translate(Model model, Vector3d offset) {
		Model moved = model.clone();
		for (Vertex v : moved.getVertices())
			v.p.add(offset);
		for (Face f : moved.getFaces()) {
			if (f.plane == null)
				continue;
			Point3d onPlane = f.plane.project(new Point3d());
			onPlane.add(offset);
			f.plane = new Plane3d(new Vector3d(f.plane.x, f.plane.y, f.plane.z), onPlane);
		}
		return moved;
	}

	/** The edge moved by offset; null for null. */
	public static LineSeg3D translate(LineSeg3D edge, Vector3d offset) {
		return edge == null ? null : new LineSeg3D(Util3D.add(edge.p1, offset), Util3D.add(edge.p2, offset));
	}

	/** The points moved by offset. */
	public static Point3d[] translate(Point3d[] points, Vector3d offset) {
		Point3d[] moved = new Point3d[points.length];
		for (int i = 0; i < points.length; i++)
			moved[i] = Util3D.add(points[i], offset);
		return moved;
	}

	/**
	 * The first component on the floor, other than an elevator level, whose boundary holds the
	 * whole edge; null when there is none.
	 */
	public static IEgressOccupiable findComp(Floor floor, LineSeg3D edge) {
		for (IEgressOccupiable comp : floor.getDeepMembers(IEgressOccupiable.class))
			if (!(comp instanceof IElevatorComp) && isOnBoundary(comp, edge))
				return comp;
		return null;
	}

	/** True when both ends and the middle of the edge lie on boundary edges of the component. */
	public static boolean isOnBoundary(IEgressOccupiable comp, LineSeg3D edge) {
		Model model = comp.getModel();
		if (model == null)
			return false;
		List<Edge> boundary = new ArrayList<>();
		Predicate<Edge> filter = comp.getBoundaryEdgeFilter();
		for (Edge e : model.getEdges())
			if (filter.test(e))
				boundary.add(e);
		return isOnEdges(boundary, edge.p1) && isOnEdges(boundary, edge.p2)
				&& isOnEdges(boundary, Util3D.getMidPoint(edge.p1, edge.p2));
	}

	private static boolean isOnEdges(List<Edge> edges, Point3d p) {
		for (Edge e : edges)
			if (distToSeg(e.v1.p, e.v2.p, p) <= EDGE_TOL)
				return true;
		return false;
	}

	private static double distToSeg(Point3d a, Point3d b, Point3d p) {
		double t = a.distanceSquared(b) == 0d ? 0d : Math.max(0d, Math.min(1d, Util3D.tOnLineSeg(a, b, p)));
		Point3d foot = new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
		return foot.distance(p);
	}
}
