/*
 * Keeps a room as a Model of flat faces and works on it in two forms: the Model itself, and the
 * plan Area that getPlanArea builds and toModel turns back into faces with holes. Each new Model
 * goes through setModel or the constructor, which mark the edges bounding one face as boundary and
 * fire change events. Connections sit in d_topology, one identity set per topology type; conflicts
 * are rooms at the same height whose plan areas overlap. updateTopo refreshes the conflicts of
 * every room before doors and corridors look again for their rooms. Both lists are transient and
 * start empty after deserialization.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A walkable area: planar faces bounded by the edges of a model. Doors join rooms at their
 * boundary edges; occupants, waypoints and other objects inside a room are connected to it.
 */
public class EgressRoom extends AEgressComp implements IEgressOccupiable {
	private static final long serialVersionUID = 1L;

	/** Points closer than this are one point. */
	static final double TOL = 1e-6;

	/**
	 * Declared before the TypedProps below because each of them registers into these defs; a
	 * static field declared later would still be null when they run.
	 */
	public static final PropertyDefs<EgressRoom> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(EgressRoom.class,
			PropertyDefs.legacy(null), List.of(AEgressComp.PROP_TYPES, IEgressOccupiable.PROPS), Filters.acceptAll());

	/**
	 * Clone and restore keep the value from model.clone(), not the live Model that the room goes
	 * on editing.
	 */
	public static final TypedProp<Model> GEOMETRY = TypedProps.build("EgressRoom.GEOMETRY", Model.class, null)
			.attrStoreAsMutable(PROP_TYPES)
			.attrCloneAndRestoreValue((room, model) -> model.clone())
			.attrGetter(EgressRoom::getModel, Stream.empty())
			.attrSetter(EgressRoom::setModel, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	/** The bounds of the room's faces. */
	public static final TypedProp<AABox> GEOM_BOUNDS = TypedProps.build("EgressRoom.GEOM_BOUNDS", AABox.class, null)
			.attrStoreAsReadOnly(PROP_TYPES)
			.attrGetter(EgressRoom::getBounds, Stream.of(GEOMETRY))
			.attrSurrogateEquals(null)
			.attrFinish();

	/** The connected objects, by the topology type they connect as. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final TypedProp<Map<Class<? extends IEgressObj>, Set<IEgressObj>>> PROP_TOPOLOGY = TypedProps
			.<Map<Class<? extends IEgressObj>, Set<IEgressObj>>> buildGeneric("EgressRoom.TOPOLOGY", Map.class, Map.of())
			.attrStoreAsTopologyIndirect(PROP_TYPES, room -> new LinkedHashMap<>())
			.attrGetter(room -> room.d_topology, Stream.empty())
			.attrSetter((prop, room, val) -> {
				// The first setter fires a CONNECTION change; the second only assigns, so a value
				// put back that way raises no event.
				room.d_topology = (Map) val;
				room.changedEvt(MerlinData.CONNECTION);
			}, (prop, room, val) -> room.d_topology = (Map) val)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<IMaterial[]> MATERIAL = PROP_TYPES.storeAsPlainOldData(MerlinData.MATERIAL)
			.attrGetter((EgressRoom room) -> new IMaterial[] { room.getMaterial() }, Stream.empty())
			.attrSetter((EgressRoom room, IMaterial[] m) -> {
				// The property is an array, but a room has one material: only the first element is
				// used, and an empty array changes nothing.
				if (m.length >= 1)
					room.setMaterial(m[0]);
			}, null)
			.attrDependency(prop -> merlin.geom.GeomUtil.newMatDependency())
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final CompositeProp CAPACITY_PROPS = IEgressOccupiable.CAPACITY_PROPS;

	/**
	 * Whenever this is replaced, its edges must be marked again by markBoundary, as the
	 * constructor and setModel do.
	 */
	private Model d_geometry;
	private SpeedModifier d_speedModifier = SpeedModifier.DEFAULT;
	private Set<String> d_tags = Collections.emptySet();
	private Set<Tag> d_customTags = Collections.emptySet();
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;
	private IMaterial d_material;
	/**
	 * Keys come from topoType, so each connected object sits in exactly one set, the one for its
	 * first matching type.
	 */
	private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology = new LinkedHashMap<>();
	/**
	 * Replaced as a whole by updateConflicts; disconnectFrom removes single entries from it.
	 */
	private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts = Collections.emptyList();

	public EgressRoom(String name) {
		// Starts with an empty model, so the room has no faces, zero area and no bounds points.
		this(name, new Model());
	}

	public EgressRoom(String name, Model geometry) {
		super(name);
		d_geometry = geometry;
		// Marks the edges now, so boundary display and getBoundaryEdges work on the first use.
		markBoundary(d_geometry);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields are null after defaultReadObject; they are reset empty and filled again
		// by the next topology update.
		d_topology = new LinkedHashMap<>();
		d_conflicts = Collections.emptyList();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	// ------------------------------------------------------------------ geometry

	@Override
	public Model getModel() {
		return d_geometry;
	}

	public void setModel(Model model) {
		// An identity check only: a model edited in place and set again fires no event.
		if (model == d_geometry)
			return;
		d_geometry = model;
		markBoundary(model);
		// AREA and TOPOLOGY change too, as area and joined objects follow from the faces.
		changedEvt(GEOMETRY, AREA, MerlinData.TOPOLOGY);
	}

	@Override
	public boolean isModelCached() {
		return true;
	}

	public AABox getBounds() {
		// With no faces, the empty box is returned unchanged.
		AABox box = new AABox();
		for (Face f : d_geometry.getFaces())
			for (FaceLoop loop : f.edgeLoops)
				for (Point3d p : loop.getPoints())
					box.add(p);
		return box;
	}

	@Override
	public UnitDouble getArea() {
		// The first loop of a face is its outline and the rest are holes; a 10 by 10 face with a 2
		// by 2 hole gives 100 - 4 = 96.
		double area = 0;
		for (Face f : d_geometry.getFaces()) {
			for (int i = 0; i < f.edgeLoops.size(); i++) {
				double a = Util3D.simplePolygonArea(List.of(f.edgeLoops.get(i).getPoints()));
				area += i == 0 ? a : -a;
			}
		}
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}

	@Override
	public boolean isWalkable(Point3d pt) {
		// A point off every face, including any point when the model is empty, is not walkable.
		return d_geometry.findFace(pt) != null;
	}

	/** The boundary edges of the room, as segments. */
	public List<LineSeg> getBoundaryEdges() {
		List<LineSeg> edges = new ArrayList<>();
		// Each edge passing the inherited boundary filter becomes a segment from v1 to v2.
		for (Edge e : d_geometry.getEdges())
			if (getBoundaryEdgeFilter().test(e))
				edges.add(new LineSeg(e.v1.p, e.v2.p));
		return edges;
	}

	/** The height of the room's first corner (rooms drawn in the plan lie flat). */
	public double getZ() {
		// Returns on the first face in iteration order; an empty model gives 0.
		for (Face f : d_geometry.getFaces())
			return f.edgeLoops.get(0).getPoints()[0].z;
		return 0;
	}

	/** The room's faces seen from above. */
	public Area getPlanArea() {
		Area area = new Area();
		for (Face f : d_geometry.getFaces()) {
			// The first loop is the outline; each further loop is cut out of it before the face
			// joins the union.
			Area face = new Area(toPath(f.edgeLoops.get(0).getPoints()));
			for (int i = 1; i < f.edgeLoops.size(); i++)
				face.subtract(new Area(toPath(f.edgeLoops.get(i).getPoints())));
			area.add(face);
		}
		return area;
	}

	/** Takes the area, at the height z, as the room's faces. */
	public void setPlanArea(Area area, double z) {
		// Goes through setModel, so boundary marks and change events follow as for any new model.
		setModel(toModel(area, z));
	}

	private static Path2D toPath(Point3d[] pts) {
		Path2D.Double path = new Path2D.Double();
		// Drops z and needs at least one point; the path is closed back to the first point.
		path.moveTo(pts[0].x, pts[0].y);
		for (int i = 1; i < pts.length; i++)
			path.lineTo(pts[i].x, pts[i].y);
		path.closePath();
		return path;
	}

	/** A flat model of the area at height z: a face for each outer outline, with its holes. */
	public static Model toModel(Area area, double z) {
		List<List<Point3d>> loops = new ArrayList<>();
		List<Point3d> loop = null;
		double[] c = new double[6];
		// Only MOVETO and LINETO add points; closing and curve segments add none.
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				loop = new ArrayList<>();
				loops.add(loop);
				loop.add(new Point3d(c[0], c[1], z));
			}
			else if (type == PathIterator.SEG_LINETO) {
				Point3d p = new Point3d(c[0], c[1], z);
				// A point within TOL of the one before it is dropped, so repeated corners make no
				// zero-length edge.
				if (p.distance(loop.get(loop.size() - 1)) > TOL)
					loop.add(p);
			}
		}
		// Loops with fewer than three points or an area under TOL squared (1e-12) are thrown away.
		loops.removeIf(l -> l.size() < 3 || Math.abs(signedArea(l)) < TOL * TOL);
		// outlines and holes turn opposite ways; the outline is the one of the larger area
		List<List<Point3d>> outers = new ArrayList<>(), holes = new ArrayList<>();
		double outerSign = 0;
		List<List<Point3d>> sorted = new ArrayList<>(loops);
		// Sorted by size, largest first; the largest loop must be an outline, so its turning sign
		// marks outlines. A square of signed area +100 with a loop of -4 inside gives outerSign
		// +1, and the -4 loop becomes a hole.
		sorted.sort((a, b) -> Double.compare(Math.abs(signedArea(b)), Math.abs(signedArea(a))));
		if (!sorted.isEmpty())
			outerSign = Math.signum(signedArea(sorted.get(0)));
		for (List<Point3d> l : sorted)
			(Math.signum(signedArea(l)) == outerSign ? outers : holes).add(l);
		Model model = new Model();
		for (List<Point3d> outer : outers) {
			List<Point3d[]> faceLoops = new ArrayList<>();
			// Outlines are stored counterclockwise and holes clockwise, whatever way the Area gave
			// them.
			faceLoops.add(ccw(outer, true));
			Path2D outline = toPath(outer.toArray(new Point3d[0]));
			for (List<Point3d> hole : holes)
				if (outline.contains(hole.get(0).x, hole.get(0).y) || outline.intersects(hole.get(0).x - TOL, hole.get(0).y - TOL, 2 * TOL, 2 * TOL))
					faceLoops.add(ccw(hole, false));
			model.addFace(faceLoops, TOL);
		}
		markBoundary(model);
		return model;
	}

	private static Point3d[] ccw(List<Point3d> loop, boolean ccw) {
		List<Point3d> l = new ArrayList<>(loop);
		// Reverses the copy when its turning differs from the wanted one; positive signed area
		// means counterclockwise seen from above.
		if ((signedArea(l) > 0) != ccw)
			Collections.reverse(l);
		return l.toArray(new Point3d[0]);
	}

	private static double signedArea(List<Point3d> loop) {
		double a = 0;
		for (int i = 0; i < loop.size(); i++) {
			// Shoelace sum: for the square (0,0),(2,0),(2,2),(0,2) the terms are 0, 4, 4, 0, so
			// the area is 8 / 2 = 4.
			Point3d p = loop.get(i), q = loop.get((i + 1) % loop.size());
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}

	/** Puts the edges that bound exactly one face in the boundary group, the others out of it. */
	static void markBoundary(Model model) {
		for (Edge e : model.getEdges())
			e.groups = e.faces.size() == 1 ? new int[] { MODELID_BOUNDARY } : new int[] { MODELID_NON_BOUNDARY };
	}

	/** A rectangular room on the plane at height z, with the corners p1 and p2 seen from above. */
	public static EgressRoom newRect(String name, Point3d p1, Point3d p2, double z) {
		// Any two opposite corners work, since toModel fixes the turning; corners with equal x or
		// y give no area and so an empty model.
		Path2D.Double rect = new Path2D.Double();
		rect.moveTo(p1.x, p1.y);
		rect.lineTo(p2.x, p1.y);
		rect.lineTo(p2.x, p2.y);
		rect.lineTo(p1.x, p2.y);
		rect.closePath();
		return new EgressRoom(name, toModel(new Area(rect), z));
	}

	/** Takes the area of the other component out of this room; false when nothing changed. */
	public boolean sub(IEgressComp comp2) {
		// Only rooms at the same height, within TOL, are combined.
		if (!(comp2 instanceof EgressRoom other) || Math.abs(other.getZ() - getZ()) > TOL)
			return false;
		Area area = getPlanArea();
		// A copy taken before subtracting, so an unchanged shape is seen and the model is left
		// alone.
		Area before = (Area) area.clone();
		area.subtract(other.getPlanArea());
		if (area.equals(before))
			return false;
		// The result may fall in several pieces or none; cleanup splits or deletes such rooms
		// afterwards.
		setPlanArea(area, getZ());
		return true;
	}

	/** Adds the area of the other component to this room; false when nothing changed. */
	public boolean add(IEgressComp comp2) {
		if (!(comp2 instanceof EgressRoom other) || Math.abs(other.getZ() - getZ()) > TOL)
			return false;
		Area area = getPlanArea();
		// Reports true even when the other room already lay wholly inside this one.
		area.add(other.getPlanArea());
		setPlanArea(area, getZ());
		return true;
	}

	/** The rooms the separate pieces of this room make; empty when it is in one piece. */
	public Collection<IEgressComp> separate() {
		List<Face> faces = new ArrayList<>(d_geometry.getFaces());
		// One face, holes included, is one piece; the room is then left as it is.
		if (faces.size() < 2)
			return Collections.emptyList();
		List<IEgressComp> rooms = new ArrayList<>();
		for (Face f : faces) {
			Model m = new Model();
			List<Point3d[]> loops = new ArrayList<>();
			for (FaceLoop loop : f.edgeLoops)
				loops.add(loop.getPoints());
			m.addFace(loops, TOL);
			// Each piece is a clone of this room with one face, so it keeps the room's other
			// settings.
			EgressRoom room = (EgressRoom) clone();
			room.setModel(m);
			rooms.add(room);
		}
		return rooms;
	}

	/**
	 * Removes the rooms left without area, and splits those left in separate pieces into one room
	 * a piece, as part of the current undo step.
	 */
	public static void cleanup(MerlinData md, Collection<EgressRoom> rooms) {
		for (EgressRoom room : new ArrayList<>(rooms)) {
			Object parent = md.hierarchy.getParent(room);
			// Rooms whose parent is not a Composite are left untouched.
			if (!(parent instanceof Composite<?> group))
				continue;
			if (room.getModel().getFaces().isEmpty()) {
				// The delete entry is recorded while the room is still in its group.
				Undo.insertUndoEntry_delete(md, group, room);
				group.remove(room);
				continue;
			}
			Collection<IEgressComp> pieces = room.separate();
			if (pieces.isEmpty())
				continue;
			// The index is taken before removal, so the pieces take the room's place in the group.
			int ix = group.indexOf(room);
			Undo.insertUndoEntry_delete(md, group, room);
			group.remove(room);
			List<IMerlinObj> added = new ArrayList<>(pieces);
			group.insert(added, ix);
			Undo.insertUndoEntry_add(md, added);
		}
	}

	// ------------------------------------------------------------------ connections

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// The order matters: topoType takes the first class that matches, and IEgressObj last
		// catches everything else.
		return new Class[] { EgressDoor.class, EgressCorridor.class, EgressAgent.class, GotoWaypoint.class, IEgressObj.class };
	}

	private Class<? extends IEgressObj> topoType(IEgressObj obj) {
		for (Class<? extends IEgressObj> type : getTopoTypes())
			if (type.isInstance(obj))
				return type;
		// Reached only if no listed type matches; IEgressObj is listed, so any object matches it
		// in the loop.
		return IEgressObj.class;
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		List<IEgressObj> objs = new ArrayList<>();
		for (Set<IEgressObj> set : d_topology.values())
			objs.addAll(set);
		// the stairs whose door records name the room (a stair does not tell its rooms)
		if (getDomain() instanceof MerlinData md)
			for (EgressCorridor stair : md.floors.flatten(EgressCorridor.class))
				if (stair.getDoor1().getRoom() == this || stair.getDoor2().getRoom() == this)
					objs.add(stair);
		// Conflicting rooms count as connections too, so they show up with the room's links.
		for (Pair<IEgressComp, ConflictType> conflict : d_conflicts)
			objs.add(conflict.v1);
		return objs;
	}

	/** The doors joined to the room. */
	public Collection<EgressDoor> getDoors() {
		// Empty when no door has been connected.
		return MerlinUtil.filter(d_topology.getOrDefault(EgressDoor.class, Set.of()), EgressDoor.class);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// No limit is kept on how many objects a room takes.
		return true;
	}

	/** Rooms and stairs are not joined here: those that overlap the room are its conflicts, found again by updateTopo. */
	@Override
	public void connectTo(IEgressObj obj) {
		// Rooms and other occupiables are never stored here.
		if (obj instanceof IEgressOccupiable)
			return;
		// An identity set in insertion order; the event fires only when the object was not yet in
		// it.
		if (d_topology.computeIfAbsent(topoType(obj), t -> new LinkedIdentityHashSet<>()).add(obj))
			changedEvt(MerlinData.CONNECTION, OCC_COUNT);
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		Set<IEgressObj> set = d_topology.get(topoType(obj));
		boolean removed = set != null && set.remove(obj);
		// One disconnect clears both its topology entry and its conflicts, and fires a single
		// event.
		removed |= d_conflicts.removeIf(c -> c.v1 == obj);
		if (removed)
			changedEvt(MerlinData.CONNECTION, OCC_COUNT);
	}

	/**
	 * Finds the rooms this one overlaps, and has every connector of the model look again for the
	 * rooms at its ends.
	 */
	@Override
	public boolean updateTopo() {
		MerlinData md = getDomain();
		// A room outside a model does nothing and reports false.
		if (md == null)
			return false;
		// Every room's conflicts are settled before any door or corridor searches for its rooms
		// again.
		for (EgressRoom room : md.floors.flatten(EgressRoom.class))
			room.updateConflicts(md);
		for (IEgressObj obj : md.topology.getObjs())
			if (obj instanceof EgressDoor || obj instanceof EgressCorridor)
				obj.updateTopo();
		return true;
	}

	/** The doors and stairs that joined the room look again for their rooms once it has left the model. */
	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
		// The connections are gathered before the superclass takes the room out.
		for (IEgressObj obj : getConnections())
			if (obj instanceof EgressDoor || obj instanceof EgressCorridor)
				domain.topology.changed(obj);
		super.removeFromDomain(domain, parent);
	}

	private void updateConflicts(MerlinData md) {
		Collection<Pair<IEgressComp, ConflictType>> conflicts = new ArrayList<>();
		// A disabled room gets an empty list, which drops its old conflicts.
		if (isEnabled()) {
			Area mine = getPlanArea();
			for (EgressRoom other : md.floors.flatten(EgressRoom.class)) {
				if (other == this || !other.isEnabled() || Math.abs(other.getZ() - getZ()) > TOL)
					continue;
				Area overlap = (Area) mine.clone();
				overlap.intersect(other.getPlanArea());
				// Rooms that only touch along an edge overlap in no area; the overlap must exceed
				// TOL (1e-6) to count.
				if (!overlap.isEmpty() && areaOf(overlap) > TOL)
					conflicts.add(new Pair<>(other, ConflictType.NON_MANIFOLD));
			}
		}
		// Compared in order, so the event fires only when the list changes; the order follows
		// md.floors.flatten.
		if (!Objects.equals(conflicts, d_conflicts)) {
			d_conflicts = conflicts;
			changedEvt(MerlinData.CONNECTION);
		}
	}

	private static double areaOf(Area area) {
		double a = 0;
		// The overlap is rebuilt at height 0 and measured per face, outline positive and holes
		// negative; a 2 by 3 overlap gives 6.
		for (Face f : toModel(area, 0).getFaces())
			for (int i = 0; i < f.edgeLoops.size(); i++)
				a += Math.abs(signedArea(List.of(f.edgeLoops.get(i).getPoints()))) * (i == 0 ? 1 : -1);
		return a;
	}

	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
		// Returns the live list, which disconnectFrom and updateConflicts change.
		return d_conflicts;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> out) {
	}

	@Override
	public Set<EgressAgent> getOccupants() {
		// Empty when no agent has been connected.
		return MerlinUtil.filter(d_topology.getOrDefault(EgressAgent.class, Set.of()), EgressAgent.class);
	}

	@Override
	public Occupancy getOccupancy() {
		// Builds a new Occupancy on each call.
		return new Occupancy(this);
	}

	/** The room's occupants and the occupant sources that refer to it change state with it. */
	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
		// The occupants plus the occupant sources that the dependency snapshot lists as ancestors
		// of this room; deps.get() is called once.
		Collection<AMerlinObj> objs = new ArrayList<>(getOccupants());
		objs.addAll(MerlinUtil.filter(deps.get().getAncestors(AMerlinObj.class, this), OccSourceObj.class));
		return objs;
	}

	@Override
	public Set<GotoWaypoint> getWaypoints() {
		// Empty when no waypoint has been connected.
		return MerlinUtil.filter(d_topology.getOrDefault(GotoWaypoint.class, Set.of()), GotoWaypoint.class);
	}

	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}

	/** False for rooms the user may not reshape. */
	public boolean getModificationsAllowed() {
		return true;
	}

	/** A point inside the room. */
	@Override
	public Point3d astarGetTestPoint() {
		for (Face f : d_geometry.getFaces()) {
			// Tries the average of the outline's corners first; for a shape such as an L it can
			// fall outside the face.
			Point3d[] pts = f.edgeLoops.get(0).getPoints();
			Point3d c = new Point3d();
			for (Point3d p : pts)
				c.add(p);
			c.scale(1.0 / pts.length);
			if (f.contains(c, TOL))
				return c;
			// the middle of a small step inward from the first edge
			for (EdgeUse eu : f.edgeLoops.get(0).edges) {
				Point3d mid = Util3D.getMidPoint(eu.getStart().p, eu.getEnd().p);
				for (Point3d q : pts) {
					Point3d in = Util3D.getMidPoint(mid, q);
					if (f.contains(in, TOL))
						return in;
				}
			}
		}
		// Null when there is no face or no tried point lies inside.
		return null;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// A connector gives the point it shares with this room, whatever p is.
		if (obj instanceof IEgressConnector)
			return obj.astarGetSharedPt(this);
		if (isWalkable(p))
			return p;
		// Points off the room go to the nearest point of any boundary edge; with no boundary edges
		// the test point is used.
		Point3d nearest = null;
		for (LineSeg e : getBoundaryEdges()) {
			Point3d np = Inter3D.nearestPointOnLineSeg(e.p1, e.p2, p);
			if (nearest == null || np.distanceSquared(p) < nearest.distanceSquared(p))
				nearest = np;
		}
		return nearest == null ? astarGetTestPoint() : nearest;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		// Connectors and corridors decide the shared point; other neighbours get the room's test
		// point.
		if (adj instanceof IEgressConnector || adj instanceof EgressCorridor)
			return adj.astarGetSharedPt(this);
		return astarGetTestPoint();
	}

	// ------------------------------------------------------------------ properties

	@Override
	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	@Override
	public void setSpeedModifier(SpeedModifier mod) {
		// Each setter returns early on an equal value, so an unchanged property fires no event.
		if (Objects.equals(d_speedModifier, mod))
			return;
		d_speedModifier = mod;
		changedEvt(SPEED_MODIFIER);
	}

	@Override
	public IOccCount getCapacity() {
		return d_capacity;
	}

	@Override
	public void setCapacity(IOccCount capacity) {
		if (Objects.equals(d_capacity, capacity))
			return;
		d_capacity = capacity;
		changedEvt(PROP_CAPACITY);
	}

	@Override
	public boolean getCapacityEnabled() {
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean enabled) {
		if (d_capacityEnabled == enabled)
			return;
		d_capacityEnabled = enabled;
		changedEvt(PROP_CAPACITY_ENABLED);
	}

	public IMaterial getMaterial() {
		return d_material;
	}

	public void setMaterial(IMaterial material) {
		if (Objects.equals(d_material, material))
			return;
		d_material = material;
		changedEvt(MATERIAL);
	}

	@Override
	public Set<String> getPredefinedOccTags() {
		return d_tags;
	}

	@Override
	public void setPredefinedOccTags(Set<String> tags) {
		// Compared as sets, so the same tags in another order count as unchanged.
		if (theUtil.setsEqual(tags, d_tags))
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
		if (theUtil.setsEqual(tags, d_customTags))
			return;
		d_customTags = tags;
		changedEvt(CUSTOM_OCC_TAGS);
	}

	// ------------------------------------------------------------------ display

	private IGeom getFacesGeom() {
		List<IGeom> faces = new ArrayList<>();
		// Each face is converted on its own and the faces are grouped.
		for (Face f : d_geometry.getFaces())
			faces.add(f.toGeomFace());
		return GeomUtil.group(faces);
	}

	private IGeom getBoundaryGeom() {
		return GeomUtil.group(new ArrayList<IGeom>(getBoundaryEdges()));
	}

	@Override
	public IGeomNode getGeom() {
		// Only the faces, without boundary lines; setGeom reads faces back from this form.
		return GeomNodeUtil.newNode(getFacesGeom());
	}

	/** Takes the faces of the geometry (moved or turned) as the room's faces. */
	@Override
	public void setGeom(IGeomNode node) {
		Model model = new Model();
		// Only polygon faces are taken; every loop is copied point by point, the first as outline.
		for (IFace face : GeomUtil.explode(node.flatten().getLocalGeom(), IFace.class)) {
			if (!(face instanceof IPolygon poly))
				continue;
			List<Point3d[]> loops = new ArrayList<>();
			for (int l = 0; l < poly.getNumLoops(); l++) {
				Point3d[] pts = new Point3d[poly.getNumPoints(l)];
				for (int i = 0; i < pts.length; i++)
					pts[i] = poly.getPoint(l, i);
				loops.add(pts);
			}
			model.addFace(loops, TOL);
		}
		// Going through setModel marks the boundary and fires the change events.
		setModel(model);
	}

	private Color getDisplayColor() {
		// Falls back to a fixed light blue when no color is set.
		return getColor() != null ? getColor() : new Color(0x99, 0xcc, 0xff);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		// Props of another kind give empty display geometry.
		if (!(dprops instanceof IMerlinDispProps props))
			return DisplayGeom.EMPTY;
		IGeom faces = getFacesGeom();
		IGeom boundary = getBoundaryGeom();
		PropsBuilder psrc = new PropsBuilder();
		// Face props are counted by face primitives and edge props by edge primitives, in the
		// order faces then boundary are grouped below.
		psrc.add(props.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getDisplayColor(), getOpacity()), faces.getNumPrims(IPrimitive.FACE));
		psrc.add(props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity()), boundary.getNumPrims(IPrimitive.EDGE));
		return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(faces, boundary)), psrc.finalizeProps());
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops) {
		IPrimProps faceProps = dprops.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, d_material, getDisplayColor(), getOpacity());
		// Two pieces go to the renderer: faces as ROOM and boundary edges as BOUNDARY.
		igeoms.add(new InfernoGeom(this, InfernoType.ROOM, getFacesGeom(), faceProps));
		igeoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, getBoundaryGeom(),
				dprops.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity())));
	}
}
