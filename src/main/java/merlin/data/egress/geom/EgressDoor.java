/*
 * Models a door as a four-point boundary between two occupiable components, or an exit when only
 * one side has a component. Its geometry, width, attached edges and connected components are
 * exposed through typed properties registered in PROP_TYPES; the setters raise change events only
 * when a value really changes. setComps is the single place that changes sides and keeps the
 * rooms' own connection lists in step, and updateTopo refills the transient room fields by probing
 * just outside each edge with findRooms. The static findDoor searches build a new door from a
 * picked point or segment by pairing the nearest room edge with a roughly parallel facing edge.
 * Drawing and Inferno export show a thin door as its first edge and a thick door as a polygon.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * A door: an opening that joins the rooms on its two sides, or leads out of the building when
 * there is a room on one side only. Its boundary runs along the edge of the first room (points 0
 * and 1) and back along the edge of the second (points 2 and 3); a thin door has no depth.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector {
	private static final long serialVersionUID = 1L;

	/** The largest angle between the two room edges a door joins. */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(5, NonSI.DEGREE_ANGLE);

	/** How far beside a door the rooms it joins are looked for. */
	private static final double SIDE_OFFSET = 1e-3;

	/**
	 * Static fields initialise in textual order, so this must come before the properties below,
	 * which register themselves into it through their attrStoreAs calls.
	 */
	public static final PropertyDefs<EgressDoor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(EgressDoor.class,
			PropertyDefs.legacy(null), List.of(AEgressComp.PROP_TYPES, IEgressConnector.PROP_TYPES), Filters.acceptAll());

	/**
	 * Points are compared one by one with Arrays.equals, so a new array with equal points counts
	 * as unchanged.
	 */
	public static final TypedProp<Point3d[]> BOUNDARY = TypedProps.build("EgressDoor.BOUNDARY", Point3d[].class, null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(EgressDoor::getBoundary, Stream.empty())
			.attrSetter(EgressDoor::setBoundary, null)
			.attrSurrogateEquals((o1, v1, o2, v2, exact) -> Arrays.equals(v1, v2))
			.attrFinish();

	/**
	 * Width is not stored on its own: the getter derives it from the boundary, and BOUNDARY is
	 * given as the property it depends on.
	 */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressDoor.WIDTH", new UnitDouble(36, NonSI.INCH),
			Intl.intl("Width"), Intl.intl("The width of the door."), 6)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsWrapper(PROP_TYPES)
			.attrGetter(EgressDoor::getUDWidth, Stream.of(BOUNDARY))
			.attrSetter(EgressDoor::setUDWidth, null)
			.attrUndoPropRestoreAll()
			.attrSurrogateEquals(null)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(6))
			.attrFinish();

	/**
	 * The getter wraps both edge fields in a new holder each time; the setter replaces both
	 * together.
	 */
	public static final TypedProp<AttachedEdges> ATTACHED_EDGES = TypedProps.build("EgressDoor.ATTACHED_EDGES", AttachedEdges.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter((EgressDoor door) -> new AttachedEdges(door.d_edge1, door.d_edge2), Stream.empty())
			.attrSetter((EgressDoor door, AttachedEdges edges) -> {
				door.d_edge1 = edges.edge1;
				door.d_edge2 = edges.edge2;
				// Raises a topology change without touching the boundary or the connected rooms.
				door.changedEvt(MerlinData.TOPOLOGY);
			}, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	/** The rooms on the two sides, found again whenever the rooms change. */
	public static final TypedProp<ConnectedComps> CONNECTED_COMPS = TypedProps.build("EgressDoor.CONNECTED_COMPS", ConnectedComps.class,
			new ConnectedComps(null, null))
			.attrStoreAsTopologyIndirect(PROP_TYPES, door -> new ConnectedComps(null, null))
			.attrGetter((EgressDoor door) -> new ConnectedComps(door.d_comp1, door.d_comp2), Stream.empty())
			.attrSetter((prop, door, val) -> {
				// The normal path goes through setComps, so the rooms are told and a CONNECTION
				// event fires when a side changes.
				door.setComps(val.comp1, val.comp2);
			}, (prop, door, val) -> {
				// This second path writes the fields only: the rooms are not notified and no event
				// is raised.
				door.d_comp1 = val.comp1;
				door.d_comp2 = val.comp2;
			})
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Read-only; getConflicts here always gives an empty list.
	 */
	public static final TypedProp<Collection<Pair<IEgressComp, ConflictType>>> CONFLICTS = TypedProps
			.<Collection<Pair<IEgressComp, ConflictType>>> buildGeneric("EgressDoor.CONFLICTS", Collection.class, List.of())
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(EgressDoor::getConflicts, Stream.empty())
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Four points: 0 and 1 on the first room's edge, then 2 and 3 back along the second, so 3
	 * faces 0 and 2 faces 1. A thin door is {a, b, b, a}.
	 */
	private Point3d[] d_boundary;
	private LineSeg3D d_edge1;
	private LineSeg3D d_edge2;
	/**
	 * Transient, so a deserialized door has both sides null until updateTopo or CONNECTED_COMPS
	 * sets them again.
	 */
	private transient IEgressOccupiable d_comp1;
	private transient IEgressOccupiable d_comp2;
	/**
	 * A new door starts open at all times.
	 */
	private IVariant<EgressConnectorState> d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
	private IEgressFlowrate d_flowrate;
	/**
	 * A new door starts with a constant wait of zero seconds.
	 */
	private IDistributedVal<UnitDouble> d_waitTime = new ConstantCurve<>(new UnitDouble(0.0, SI.SECOND));
	/**
	 * Both tag sets start as empty immutable sets; the setters replace the whole set rather than
	 * editing it.
	 */
	private Set<String> d_tags = Collections.emptySet();
	private Set<Tag> d_customTags = Collections.emptySet();

	/**
	 * Stores the rooms and edges as given without calling connectTo on the rooms, unlike setComps;
	 * the boundary array is kept by reference.
	 */
	public EgressDoor(String name, IEgressOccupiable comp1, IEgressOccupiable comp2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2,
			Point3d[] boundary) {
		super(name);
		d_comp1 = comp1;
		d_comp2 = comp2;
		d_edge1 = attachedEdge1;
		d_edge2 = attachedEdge2;
		d_boundary = boundary;
	}

	/**
	 * When deserialization leaves d_customTags null, it is put back to the empty set so
	 * getCustomOccTags never hands out null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (d_customTags == null)
			d_customTags = Collections.emptySet();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	// ------------------------------------------------------------------ geometry

	public Point3d[] getBoundary() {
		return d_boundary;
	}

	/**
	 * The array is kept by reference; BOUNDARY and TOPOLOGY both fire, since moving the door can
	 * change which rooms lie beside it.
	 */
	public void setBoundary(Point3d[] boundary) {
		if (Arrays.equals(boundary, d_boundary))
			return;
		d_boundary = boundary;
		changedEvt(BOUNDARY, MerlinData.TOPOLOGY);
	}

	public LineSeg3D getEdge1() {
		return d_edge1;
	}

	public LineSeg3D getEdge2() {
		return d_edge2;
	}

	public IEgressOccupiable getRoom1() {
		return d_comp1;
	}

	public IEgressOccupiable getRoom2() {
		return d_comp2;
	}

	@Override
	public UnitDouble getUDWidth() {
		// Measured on the first edge only, so a door whose two edges differ in length reports the
		// first one's length.
		return new UnitDouble(d_boundary[0].distance(d_boundary[1]), Geometry.LENGTH_UNIT);
	}

	/** Makes the door the width, about its middle, on both of its edges. */
	public void setUDWidth(UnitDouble width) {
		// Non-positive widths and changes within EgressRoom.TOL of the current width are ignored.
		double w = width.getValue(Geometry.LENGTH_UNIT);
		if (w <= 0 || Math.abs(w - getUDWidth().getValue(Geometry.LENGTH_UNIT)) < EgressRoom.TOL)
			return;
		// Each edge is resized about its own midpoint. Example: edge (0,0)-(2,0) at width 1 gives
		// (0.5,0)-(1.5,0). The second edge is passed as 3 to 2, with the flags swapped, so point 3
		// stays opposite 0 and point 2 opposite 1.
		setBoundary(new Point3d[] { respan(d_boundary[0], d_boundary[1], w, true), respan(d_boundary[0], d_boundary[1], w, false),
				respan(d_boundary[3], d_boundary[2], w, false), respan(d_boundary[3], d_boundary[2], w, true) });
		// Fires after setBoundary has already raised BOUNDARY and TOPOLOGY.
		changedEvt(WIDTH);
	}

	/**
	 * Moves half the width from the midpoint, backwards along a to b when first is true and
	 * forwards otherwise.
	 */
	private static Point3d respan(Point3d a, Point3d b, double width, boolean first) {
		Point3d mid = Util3D.getMidPoint(a, b);
		Vector3d dir = Util3D.vectorN(a, b);
		dir.scale(width * 0.5 * (first ? -1 : 1));
		return Util3D.add(mid, dir);
	}

	/** The depth of the door: from its first edge to its second. */
	public double getDepth() {
		// For the thin layout {a, b, b, a}, both midpoints coincide, so the depth is 0.
		return Util3D.getMidPoint(d_boundary[0], d_boundary[1]).distance(Util3D.getMidPoint(d_boundary[2], d_boundary[3]));
	}

	/** True when the door has no depth. */
	public boolean isThin() {
		return getDepth() < EgressRoom.TOL;
	}

	/** The footprint of the door. */
	public DoorGeom getDoorGeom() {
		// The footprint shares this door's boundary array rather than copying it.
		return new DoorGeom(d_boundary);
	}

	/** The footprint of a door: its boundary, as a face. */
	public static class DoorGeom implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Point3d[] boundary;

		public DoorGeom(Point3d[] boundary) {
			this.boundary = boundary;
		}

		/** A model of one face; empty for a thin door. */
		public Model asModel() {
			Model model = new Model();
			// Builds one face from the four points, merging points closer than EgressRoom.TOL.
			model.addFace(List.<Point3d[]> of(boundary), EgressRoom.TOL);
			EgressRoom.markBoundary(model);
			return model;
		}
	}

	/** The two room edges a door is attached to. */
	public static class AttachedEdges implements Serializable {
		private static final long serialVersionUID = 1L;
		public final LineSeg3D edge1, edge2;

		public AttachedEdges(LineSeg3D edge1, LineSeg3D edge2) {
			this.edge1 = edge1;
			this.edge2 = edge2;
		}
	}

	/** The components on the two sides of a door. */
	public static class ConnectedComps implements Serializable {
		private static final long serialVersionUID = 1L;
		public final IEgressOccupiable comp1, comp2;

		public ConnectedComps(IEgressOccupiable comp1, IEgressOccupiable comp2) {
			this.comp1 = comp1;
			this.comp2 = comp2;
		}
	}

	// ------------------------------------------------------------------ state

	@Override
	public IVariant<EgressConnectorState> getRawState() {
		return d_state;
	}

	@Override
	public void setRawState(IVariant<EgressConnectorState> state) {
		if (Objects.equals(state, d_state))
			return;
		d_state = state;
		changedEvt(RAW_STATE);
	}

	/** Open times become open (one way along dirVec when it is given), closed times closed. */
	public static IVariant<EgressConnectorState> convertState(IVariant<Boolean> state, Vector2d dirVec) {
		// Every open time gets the same state object, one-way when dirVec is given. Example: true
		// from t=0 and false from t=60 gives open from 0 and CONNECTOR_CLOSED from 60.
		EgressConnectorState open = dirVec == null ? EgressConnectorState.CONNECTOR_OPEN : new EgressConnectorState(false, false, dirVec);
		List<DiscreteVariant.Entry<EgressConnectorState>> entries = new ArrayList<>();
		// The variant's time keys are kept as they are; only the values are mapped.
		for (DiscreteVariant.Entry<Boolean> e : VariantUtil.getDiscreteValues(state, true))
			entries.add(new DiscreteVariant.Entry<>(e.t, e.val ? open : EgressConnectorState.CONNECTOR_CLOSED));
		return VariantUtil.newVariant(entries);
	}

	@Override
	public Vector2d adjustForDoor(EgressDoorDir out) {
		// The direction is adjusted against the first edge only.
		return out.adjustForDoor(new LineSeg(d_boundary[0], d_boundary[1]));
	}

	@Override
	public IEgressFlowrate getFlowrate() {
		return d_flowrate;
	}

	@Override
	public void setFlowrate(IEgressFlowrate flowrate) {
		if (Objects.equals(flowrate, d_flowrate))
			return;
		d_flowrate = flowrate;
		changedEvt(FLOWRATE);
	}

	@Override
	public IDistributedVal<UnitDouble> getWaitTime() {
		return d_waitTime;
	}

	@Override
	public void setWaitTime(IDistributedVal<UnitDouble> waitTime) {
		if (Objects.equals(waitTime, d_waitTime))
			return;
		d_waitTime = waitTime;
		changedEvt(WAIT_TIME);
	}

	/** A door with a room on one side only leads out. */
	@Override
	public boolean isExit() {
		// Exclusive or: no rooms at all, or rooms on both sides, are both not exits.
		return (d_comp1 == null) != (d_comp2 == null);
	}

	@Override
	public Set<String> getPredefinedOccTags() {
		return d_tags;
	}

	@Override
	public void setPredefinedOccTags(Set<String> tags) {
		if (Objects.equals(tags, d_tags))
			return;
		d_tags = tags;
		changedEvt(PREDEFINED_OCC_TAGS);
	}

	@Override
	public Set<Tag> getCustomOccTags() {
		return d_customTags;
	}

	@Override
	public void setCustomOccTags(Set<Tag> tags) {
		if (Objects.equals(tags, d_customTags))
			return;
		d_customTags = tags;
		changedEvt(CUSTOM_OCC_TAGS);
	}

	/** False for doors the user may not reshape. */
	public boolean getModificationsAllowed() {
		return true;
	}

	// ------------------------------------------------------------------ connections

	@Override
	public IEgressOccupiable[] getConnectedComps() {
		// Unlike getConnections, the array always has two slots and may hold nulls.
		return new IEgressOccupiable[] { d_comp1, d_comp2 };
	}

	@Override
	public EgressRoom getExtraGeom(IEgressOccupiable main) {
		// Doors add no extra geometry to the rooms they join.
		return null;
	}

	@Override
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable main) {
		// When the same room is on both sides, both edges are returned.
		List<LineSeg3D> edges = new ArrayList<>(2);
		if (main == d_comp1)
			edges.add(new LineSeg3D(d_boundary[0], d_boundary[1]));
		if (main == d_comp2)
			edges.add(new LineSeg3D(d_boundary[2], d_boundary[3]));
		return edges;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> out) {
		out.add(this);
	}

	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
		return Collections.emptyList();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// A door connects to occupiable components only.
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Null sides are skipped, and a room on both sides is listed once.
		List<IEgressObj> objs = new ArrayList<>(2);
		if (d_comp1 != null)
			objs.add(d_comp1);
		if (d_comp2 != null && d_comp2 != d_comp1)
			objs.add(d_comp2);
		return objs;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// A spot is open only for occupiable types and only while a side is empty.
		return IEgressOccupiable.class.isAssignableFrom(type) && (d_comp1 == null || d_comp2 == null);
	}

	@Override
	public void connectTo(IEgressObj obj) {
		// Non-occupiable objects and rooms already joined are ignored.
		if (!(obj instanceof IEgressOccupiable room) || room == d_comp1 || room == d_comp2)
			return;
		// Fills side 1 first; when both sides are taken the call does nothing.
		if (d_comp1 == null)
			setComps(room, d_comp2);
		else if (d_comp2 == null)
			setComps(d_comp1, room);
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		// Both tests run, so a room on both sides is cleared from both: after the first call,
		// d_comp2 still equals obj.
		if (obj == d_comp1)
			setComps(null, d_comp2);
		if (obj == d_comp2)
			setComps(d_comp1, null);
	}

	/** Joins the door to the rooms (they learn of it too), leaving the rooms it no longer joins. */
	private void setComps(IEgressOccupiable comp1, IEgressOccupiable comp2) {
		// Computed before the fields change, so the event test compares against the old sides.
		boolean changed = comp1 != d_comp1 || comp2 != d_comp2;
		IEgressOccupiable old1 = d_comp1, old2 = d_comp2;
		// The fields are set before the rooms are told, so if a room calls back into connectTo or
		// disconnectFrom, those guards see the new sides and return without further changes.
		d_comp1 = comp1;
		d_comp2 = comp2;
		// Only rooms on neither new side are disconnected; a room that moves from side 1 to side 2
		// stays connected.
		for (IEgressOccupiable old : new IEgressOccupiable[] { old1, old2 })
			if (old != null && old != comp1 && old != comp2)
				old.disconnectFrom(this);
		// connectTo is called on every current room, even when its side did not change.
		for (IEgressOccupiable now : new IEgressOccupiable[] { comp1, comp2 })
			if (now != null)
				now.connectTo(this);
		// Fires only when a side changed identity, not on every call.
		if (changed)
			changedEvt(MerlinData.CONNECTION);
	}

	/** Looks again for the rooms on the two sides of the door. */
	@Override
	public boolean updateTopo() {
		// Without a domain there is nothing to search, so the sides are left as they are and false
		// is returned.
		MerlinData md = getDomain();
		if (md == null)
			return false;
		IEgressOccupiable[] rooms = findRooms(md, d_boundary, isEnabled() ? null : this);
		// A side with no room found becomes null here, which disconnects its former room.
		setComps(rooms[0], rooms[1]);
		return true;
	}

	/**
	 * The rooms beside the first and the second edge of the boundary, looked for just outside the
	 * door. A thin door has its first room on the left of its edge, seen from above.
	 */
	static IEgressOccupiable[] findRooms(MerlinData md, Point3d[] boundary, Object ignore) {
		// Finds each edge's midpoint; for a thin door they coincide.
		Point3d mid1 = Util3D.getMidPoint(boundary[0], boundary[1]);
		Point3d mid2 = Util3D.getMidPoint(boundary[2], boundary[3]);
		Vector3d out1;
		// With no depth there is no direction from one edge to the other, so the left normal of
		// edge 0 to 1 in plan is used. Example: boundary (0,0),(1,0),(1,0),(0,0) gives probes
		// (0.5,0.001) and (0.5,-0.001).
		if (mid1.distance(mid2) < EgressRoom.TOL) {
			Vector3d along = Util3D.vectorN(boundary[0], boundary[1]);
			out1 = new Vector3d(-along.y, along.x, 0);
		}
		else
			out1 = Util3D.vectorN(mid2, mid1);
		out1.scale(SIDE_OFFSET);
		Point3d side1 = Util3D.add(mid1, out1);
		// The same vector is reversed to probe beyond the second edge.
		out1.negate();
		Point3d side2 = Util3D.add(mid2, out1);
		return new IEgressOccupiable[] { roomAt(md, side1), roomAt(md, side2) };
	}

	/** The room of a floor, or the level of an elevator, the point lies in. */
	private static EgressRoom roomAt(MerlinData md, Point3d p) {
		// Floor rooms come first, then elevator rooms; the first enabled, walkable room within
		// 1e-3 of the point's height wins.
		List<EgressRoom> rooms = new ArrayList<>(md.floors.flatten(EgressRoom.class));
		rooms.addAll(md.elevators.flatten(EgressRoom.class));
		for (EgressRoom room : rooms)
			if (room.isEnabled() && Math.abs(room.getZ() - p.z) < 1e-3 && room.isWalkable(p))
				return room;
		return null;
	}

	@Override
	public Point3d astarGetTestPoint() {
		// The door's centre; for a thin door, the midpoint of its edge.
		return Util3D.getMidPoint(Util3D.getMidPoint(d_boundary[0], d_boundary[1]), Util3D.getMidPoint(d_boundary[2], d_boundary[3]));
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// The point p is not used: paths always pass through the shared point for obj.
		return astarGetSharedPt(obj);
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		// Only a room that is on side 2 and not also on side 1 gets the second edge's midpoint;
		// any other object gets the first edge's.
		if (adj == d_comp2 && adj != d_comp1)
			return Util3D.getMidPoint(d_boundary[2], d_boundary[3]);
		return Util3D.getMidPoint(d_boundary[0], d_boundary[1]);
	}

	// ------------------------------------------------------------------ search

	/** A door found where the user pointed, not yet in the model. */
	public static class SearchResult {
		public final EgressDoor door;

		public SearchResult(EgressDoor door) {
			this.door = door;
		}
	}

	/** A room edge the door search may use. */
	private record RoomEdge(EgressRoom room, LineSeg seg) {
	}

	/**
	 * Collects every boundary edge of enabled floor rooms within 1e-3 of z; elevator rooms are not
	 * included.
	 */
	private static List<RoomEdge> roomEdges(MerlinData md, double z) {
		List<RoomEdge> edges = new ArrayList<>();
		for (EgressRoom room : md.floors.flatten(EgressRoom.class))
			if (room.isEnabled() && Math.abs(room.getZ() - z) < 1e-3)
				for (LineSeg seg : room.getBoundaryEdges())
					edges.add(new RoomEdge(room, seg));
		return edges;
	}

	/**
	 * Finds a door about the point: on the nearest room edge within maxDepth, as wide as the edge
	 * and the edge facing it allow up to maxWidth, and no narrower than minWidth. The edge facing it
	 * is the nearest edge across from it within minDepth to maxDepth, at most maxEdgeAngle off
	 * parallel, across from the point; with none, the door leads out. Null when no door fits.
	 */
	public static SearchResult findDoor(MerlinData md, Point3d p, String name, double minWidth, double maxWidth, double minDepth,
			double maxDepth, double maxEdgeAngle, int options) {
		RoomEdge near = null;
		double nearDist = Double.POSITIVE_INFINITY;
		List<RoomEdge> edges = roomEdges(md, p.z);
		for (RoomEdge e : edges) {
			// Distance from the point to the nearest point on each edge; on a tie the earlier edge
			// is kept.
			double d = Inter3D.nearestPointOnLineSeg(e.seg.p1, e.seg.p2, p).distance(p);
			if (d < nearDist) {
				nearDist = d;
				near = e;
			}
		}
		// No edges, or the nearest one is farther than maxDepth (with at least EgressRoom.TOL),
		// means no door.
		if (near == null || nearDist > Math.max(maxDepth, EgressRoom.TOL))
			return null;
		Vector3d dir = Util3D.vectorN(near.seg.p1, near.seg.p2);
		double len = near.seg.p1.distance(near.seg.p2);
		RoomEdge across = facingEdge(near, edges, p, minDepth, maxDepth, maxEdgeAngle);
		double lo = 0, hi = len;
		if (across != null) {
			// Projects the facing edge's ends onto the near edge's line and keeps only the
			// overlapping span. Example: near edge of length 4 with the facing edge spanning 1 to
			// 5 gives lo=1, hi=4.
			double t1 = Util3D.tOnLine(near.seg.p1, dir, across.seg.p1), t2 = Util3D.tOnLine(near.seg.p1, dir, across.seg.p2);
			lo = Math.max(lo, Math.min(t1, t2));
			hi = Math.min(hi, Math.max(t1, t2));
		}
		// Continuing the example with maxWidth 0.9: width is 0.9, well inside the overlap of 3.
		double width = Math.min(maxWidth, hi - lo);
		// Fails when narrower than minWidth, allowing EgressRoom.TOL, or when the width is about
		// zero.
		if (width < minWidth - EgressRoom.TOL || width <= EgressRoom.TOL)
			return null;
		// The picked position is clamped so the door stays in [lo, hi]. Example: a pick at 0.5
		// clamps to 1.45, giving a door from 1.0 to 1.9.
		double centre = Math.max(lo + width / 2, Math.min(hi - width / 2, Util3D.tOnLine(near.seg.p1, dir, p)));
		Point3d a = Util3D.add(near.seg.p1, Util3D.scale(new Vector3d(dir), centre - width / 2));
		Point3d b = Util3D.add(near.seg.p1, Util3D.scale(new Vector3d(dir), centre + width / 2));
		return newDoor(md, name, near, across, a, b);
	}

	/**
	 * Finds a door along the segment from p1 to p2, which must lie on a room edge, across to the
	 * nearest edge facing it within maxDepth; with none, the door leads out.
	 */
	public static SearchResult findDoor(MerlinData md, Point3d p1, Point3d p2, String name, double maxEdgeAngle, double maxDepth,
			int options) {
		// A segment of no length cannot give a door.
		if (p1.distance(p2) < EgressRoom.TOL)
			return null;
		List<RoomEdge> edges = roomEdges(md, p1.z);
		Point3d mid = Util3D.getMidPoint(p1, p2);
		RoomEdge best = null;
		Point3d bestA = null, bestB = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (RoomEdge e : edges) {
			// Projects both ends onto each edge and skips edges too far from either end, or where
			// both ends land on one point, as when the segment runs across the edge.
			Point3d a = Inter3D.nearestPointOnLineSeg(e.seg.p1, e.seg.p2, p1);
			Point3d b = Inter3D.nearestPointOnLineSeg(e.seg.p1, e.seg.p2, p2);
			if (a.distance(p1) > maxDepth + EgressRoom.TOL || b.distance(p2) > maxDepth + EgressRoom.TOL || a.distance(b) < EgressRoom.TOL)
				continue;
			// The edge whose projections lie nearest in total wins; ties keep the earlier edge.
			double dist = a.distance(p1) + b.distance(p2);
			if (dist < bestDist) {
				bestDist = dist;
				best = e;
				bestA = a;
				bestB = b;
			}
		}
		if (best != null)
			return newDoor(md, name, best, facingEdge(best, edges, mid, 0, maxDepth, maxEdgeAngle), bestA, bestB);
		return null;
	}

	/** The nearest edge across from the near edge, at depth minDepth to maxDepth and about parallel. */
	private static RoomEdge facingEdge(RoomEdge near, List<RoomEdge> edges, Point3d p, double minDepth, double maxDepth, double maxAngle) {
		Vector3d dir = Util3D.vectorN(near.seg.p1, near.seg.p2);
		Point3d onNear = Inter3D.nearestPointOnLineSeg(near.seg.p1, near.seg.p2, p);
		RoomEdge best = null;
		double bestDepth = Double.POSITIVE_INFINITY;
		for (RoomEdge e : edges) {
			// Skips the near edge itself and any edge of the same room with the same ends in the
			// same order.
			if (e.seg == near.seg || (e.room == near.room && e.seg.p1.distance(near.seg.p1) < EgressRoom.TOL && e.seg.p2.distance(near.seg.p2) < EgressRoom.TOL))
				continue;
			Vector3d edir = Util3D.vectorN(e.seg.p1, e.seg.p2);
			// The absolute dot product ignores edge direction; capping it at 1 keeps acos defined
			// when rounding pushes it just above 1.
			double angle = Math.acos(Math.min(1, Math.abs(dir.dot(edir))));
			if (angle > maxAngle + 1e-9)
				continue;
			Point3d across = Inter3D.nearestPointOnLineSeg(e.seg.p1, e.seg.p2, onNear);
			double depth = across.distance(onNear);
			// The strict test keeps the first of several edges at equal depth.
			if (depth < minDepth - EgressRoom.TOL || depth > maxDepth + EgressRoom.TOL || depth >= bestDepth)
				continue;
			// the facing edge must lie across from the point, and a room other than the near one's
			// must lie across a thin gap
			double t1 = Util3D.tOnLine(near.seg.p1, dir, e.seg.p1), t2 = Util3D.tOnLine(near.seg.p1, dir, e.seg.p2);
			double tp = Util3D.tOnLine(near.seg.p1, dir, onNear);
			if (tp < Math.min(t1, t2) - EgressRoom.TOL || tp > Math.max(t1, t2) + EgressRoom.TOL)
				continue;
			// A zero-depth gap to the near room's own edge would not join two rooms.
			if (depth < EgressRoom.TOL && e.room == near.room)
				continue;
			best = e;
			bestDepth = depth;
		}
		return best;
	}

	private static SearchResult newDoor(MerlinData md, String name, RoomEdge near, RoomEdge across, Point3d a, Point3d b) {
		// Without a facing edge, points 2 and 3 repeat b and a, giving a thin exit door.
		Point3d c = b, d = a;
		if (across != null) {
			// Points are projected onto the facing edge's infinite line, so b maps to point 2 and
			// a to point 3, keeping them paired.
			c = Inter3D.nearestPointOnLine(across.seg.p1, Util3D.vectorN(across.seg.p1, across.seg.p2), b);
			d = Inter3D.nearestPointOnLine(across.seg.p1, Util3D.vectorN(across.seg.p1, across.seg.p2), a);
		}
		// Copies keep point 2 separate from b and point 3 separate from a, so moving one point
		// does not move another.
		Point3d[] boundary = { a, b, new Point3d(c), new Point3d(d) };
		// a thin door runs with its first room on its left
		if (across == null || a.distance(d) < EgressRoom.TOL) {
			Vector3d along = Util3D.vectorN(a, b);
			Point3d left = Util3D.add(Util3D.getMidPoint(a, b), Util3D.scale(new Vector3d(-along.y, along.x, 0), SIDE_OFFSET));
			// When the near room is not on the left, the points are reversed so it is, making it
			// the first room findRooms reports.
			if (!near.room.isWalkable(left))
				boundary = new Point3d[] { new Point3d(b), new Point3d(a), new Point3d(a), new Point3d(b) };
		}
		IEgressOccupiable[] rooms = findRooms(md, boundary, null);
		// Falls back to the near edge's room when the probe misses; a null second room makes the
		// door an exit.
		IEgressOccupiable room1 = rooms[0] != null ? rooms[0] : near.room;
		LineSeg3D edge1 = new LineSeg3D(near.seg.p1, near.seg.p2);
		// With no facing edge both attached edges are the near edge.
		LineSeg3D edge2 = across != null ? new LineSeg3D(across.seg.p1, across.seg.p2) : edge1;
		return new SearchResult(new EgressDoor(name, room1, rooms[1], edge1, edge2, boundary));
	}

	// ------------------------------------------------------------------ display

	private IMerlinDispProps.EgressType getEgressType() {
		// Exit is tested first, so an exit door is drawn as an exit whether thin or thick.
		return isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR : isThin() ? IMerlinDispProps.EgressType.THIN_DOOR
				: IMerlinDispProps.EgressType.THICK_DOOR;
	}

	private IGeom getDoorShape() {
		// A thin door is drawn as its first edge; a thick one as the four-point polygon.
		if (isThin())
			return new LineSeg(d_boundary[0], d_boundary[1]);
		return new NGon(d_boundary);
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getDoorShape());
	}

	@Override
	public void setGeom(IGeomNode node) {
		List<Point3d> pts = new ArrayList<>();
		// Collects the ends of every segment and the points of every polygon outline in the node.
		for (LineSeg seg : GeomUtil.explode(node.flatten().getLocalGeom(), LineSeg.class)) {
			pts.add(seg.p1);
			pts.add(seg.p2);
		}
		for (NGon gon : GeomUtil.explode(node.flatten().getLocalGeom(), NGon.class))
			for (int i = 0; i < gon.getNumPoints(0); i++)
				pts.add(gon.getPoint(0, i));
		// Two points make a thin boundary {p0, p1, p1, p0}; four are used as given; any other
		// count leaves the door unchanged.
		if (pts.size() == 2)
			setBoundary(new Point3d[] { pts.get(0), pts.get(1), new Point3d(pts.get(1)), new Point3d(pts.get(0)) });
		else if (pts.size() == 4)
			setBoundary(pts.toArray(new Point3d[0]));
	}

	private Color getDisplayColor() {
		// The door's own colour wins; otherwise exits are green and other doors orange.
		return getColor() != null ? getColor() : isExit() ? new Color(0x00, 0x99, 0x00) : new Color(0xcc, 0x66, 0x00);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		// Display props of any other kind get empty geometry.
		if (!(dprops instanceof IMerlinDispProps props))
			return DisplayGeom.EMPTY;
		IGeom shape = getDoorShape();
		PropsBuilder psrc = new PropsBuilder();
		// The properties are repeated for every edge or face primitive of the shape, matching what
		// the shape holds.
		if (isThin())
			psrc.add(props.getEdgeProps(this, getEgressType(), getDisplayColor(), getOpacity()), shape.getNumPrims(IPrimitive.EDGE));
		else
			psrc.add(props.getFaceProps(this, getEgressType(), null, getDisplayColor(), getOpacity()), shape.getNumPrims(IPrimitive.FACE));
		return new DisplayGeom(GeomNodeUtil.newNode(shape), psrc.finalizeProps());
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops) {
		// The same thin-or-thick choice of edge or face properties applies to the Inferno export.
		IPrimProps props = isThin() ? dprops.getEdgeProps(this, getEgressType(), getDisplayColor(), getOpacity())
				: dprops.getFaceProps(this, getEgressType(), null, getDisplayColor(), getOpacity());
		igeoms.add(new InfernoGeom(this, InfernoType.DOOR, getDoorShape(), props));
	}
}
