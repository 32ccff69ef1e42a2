/*
 * Holds an obstacle volume as a geometry node, together with the speed modifier applied inside it,
 * a material, and a transient identity set of the rooms it is connected to. updateTopo rebuilds
 * that set from the domain's rooms: a room counts when its height lies within the volume's
 * vertical extent and one of the outline's corners, moved to that height, is walkable in it.
 * Setters fire change events only when the value actually differs. The A* methods all answer with
 * one point, the centre of the bottom of the bounding box. Drawing uses a single set of face
 * properties for the whole volume.
 */
package merlin.data.egress.blockages;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.value.ConstVariant;

/**
 * An obstacle: a volume in which occupants move at a changed speed (none at all by default).
 * Its search geometry is the volume; the rooms it overlaps are its connections.
 */
public class EgressBlockage extends AEgressComp {
	private static final long serialVersionUID = 1L;

	/** Occupants cannot pass. */
	public static final SpeedModifier DEFAULT_SPEED_MOD = new SpeedModifier(SpeedModifier.Type.FACTOR,
			new ConstVariant<>(new thunderheadeng.units.UnitDouble(0.0, Unit.ONE)));

	/** How an obstacle is drawn. */
	public static enum DisplayType {
		/** Its volume, in its color. */
		SIMPLE(Intl.intl("Simple"));

		public final String name;

		private DisplayType(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final PropertyDefs<EgressBlockage> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(EgressBlockage.class,
			PropertyDefs.legacy(null), AEgressComp.PROP_TYPES);

	/**
	 * Getter and setter go through getSearchGeom and setSearchGeom, so an edit made through the
	 * property fires the same events as a direct call.
	 */
	public static final TypedProp<IGeomNode> SEARCH_GEOM = TypedProps.build("EgressBlockage.SEARCH_GEOM", IGeomNode.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(EgressBlockage::getSearchGeom, Stream.empty())
			.attrSetter(EgressBlockage::setSearchGeom, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<DisplayType> DISPLAY_TYPE = DisplayProps.build("EgressBlockage.DISPLAY_TYPE", DisplayType.class,
			DisplayType.SIMPLE, Intl.intl("Display"), Intl.intl("How the obstacle is drawn."))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrFinish();

	/**
	 * The default is a speed factor of 0, which stops occupants. The scenario marker tags this as
	 * a value set for each scenario.
	 */
	public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = DisplayProps.build("EgressBlockage.SPEED_MODIFIER", SpeedModifier.class,
			DEFAULT_SPEED_MOD, Intl.intl("Speed Modifier"), Intl.intl("Modifier applied to the speed of occupants in the obstacle."))
			.attrFormatValueWithToString()
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(EgressBlockage::getSpeedModifier, Stream.empty())
			.attrSetter(EgressBlockage::setSpeedModifier, null)
			.attrFinish();

	public static final DisplayProp<IMaterial[]> MATERIAL = PROP_TYPES.storeAsPlainOldData(MerlinData.MATERIAL)
			.attrGetter((EgressBlockage b) -> new IMaterial[] { b.d_material }, Stream.empty())
			.attrSetter((EgressBlockage b, IMaterial[] m) -> {
				// Only the first array element is used. An empty array is ignored, and an
				// unchanged material fires no MATERIAL event.
				if (m.length >= 1 && !Objects.equals(b.d_material, m[0])) {
					b.d_material = m[0];
					b.changedEvt(MerlinData.MATERIAL);
				}
			}, null)
			.attrDependency(prop -> merlin.geom.GeomUtil.newMatDependency())
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * Starts as EMPTY_NODE rather than null, so getBox, getBase and the display code can call
	 * flatten() without a null check.
	 */
	private IGeomNode d_searchGeom = GeomNodeUtil.EMPTY_NODE;
	private SpeedModifier d_speedModifier = DEFAULT_SPEED_MOD;
	private IMaterial d_material;
	/**
	 * Transient, so it is not written with the object. Because it is an identity set, the equals
	 * test in updateTopo compares rooms by identity.
	 */
	private transient Set<IEgressObj> d_rooms = new LinkedIdentityHashSet<>();

	public EgressBlockage(String name) {
		super(name);
	}

	/** An obstacle over the polygon, from height bottom up to height top. */
	public static EgressBlockage newPrism(String name, Point3d[] polygon, double bottom, double top) {
		EgressBlockage b = new EgressBlockage(name);
		// Each corner keeps its x and y and is set to z = bottom. The extrusion vector is top
		// minus bottom: bottom 1, top 3 gives (0,0,2). A top below bottom extrudes downward.
		Point3d[] base = new Point3d[polygon.length];
		for (int i = 0; i < base.length; i++)
			base[i] = new Point3d(polygon[i].x, polygon[i].y, bottom);
		b.setSearchGeom(GeomNodeUtil.newNode(new ExtrudedPoly(new NGon(base), new Vector3d(0, 0, top - bottom))));
		return b;
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		// defaultReadObject leaves the transient set null, so an empty one is created here.
		// Connections return only through updateTopo or connectTo.
		d_rooms = new LinkedIdentityHashSet<>();
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	public IGeomNode getSearchGeom() {
		return d_searchGeom;
	}

	public void setSearchGeom(IGeomNode geom) {
		if (Objects.equals(geom, d_searchGeom))
			return;
		d_searchGeom = geom;
		// Fires TOPOLOGY as well as SEARCH_GEOM, because a new volume can change which rooms it
		// overlaps.
		changedEvt(SEARCH_GEOM, MerlinData.TOPOLOGY);
	}

	public SpeedModifier getSpeedModifier() {
		return d_speedModifier;
	}

	public void setSpeedModifier(SpeedModifier mod) {
		if (Objects.equals(mod, d_speedModifier))
			return;
		d_speedModifier = mod;
		changedEvt(SPEED_MODIFIER);
	}

	private AABox getBox() {
		return d_searchGeom.flatten().getLocalGeom().getBoundingBox(new AABox());
	}

	/** The outline of the obstacle seen from above (the base of its volume). */
	private IPolygon getBase() {
		// Returns the first polygon that explode yields, or null if the geometry has none.
		for (IGeom g : GeomUtil.explode(d_searchGeom.flatten().getLocalGeom(), IPolygon.class))
			return (IPolygon) g;
		return null;
	}

	// ------------------------------------------------------------------ connections

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { EgressRoom.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return Collections.unmodifiableSet(d_rooms);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// Any room type has an open spot; no limit is placed on how many rooms connect.
		return EgressRoom.class.isAssignableFrom(type);
	}

	@Override
	public void connectTo(IEgressObj obj) {
		// add returns false for a room already in the set, so a duplicate fires no event.
		if (d_rooms.add(obj))
			changedEvt(MerlinData.CONNECTION);
	}

	@Override
	public void disconnectFrom(IEgressObj obj) {
		if (d_rooms.remove(obj))
			changedEvt(MerlinData.CONNECTION);
	}

	/** The rooms the volume stands in: those with a corner of its base inside them at its height. */
	@Override
	public boolean updateTopo() {
		MerlinData md = getDomain();
		IPolygon base = getBase();
		// Without a domain or a polygon, returns false and leaves the current connections as they
		// are.
		if (md == null || base == null)
			return false;
		AABox box = getBox();
		Set<IEgressObj> rooms = new LinkedIdentityHashSet<>();
		for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			// Skips rooms whose height is outside the box's z range, widened by 1e-6. With z from
			// 0 to 3, a room at 3.0000005 is kept and one at 3.1 is skipped.
			if (room.getZ() < box.getMinZ() - 1e-6 || room.getZ() > box.getMaxZ() + 1e-6)
				continue;
			// Tests only the corners of ring 0, stopping at the first walkable one. A room that
			// holds none of the corners is not added.
			for (int i = 0; i < base.getNumPoints(0); i++) {
				Point3d p = new Point3d(base.getPoint(0, i));
				p.z = room.getZ();
				if (room.isWalkable(p)) {
					rooms.add(room);
					break;
				}
			}
		}
		// The set is replaced and CONNECTION fired only when membership changed. The method
		// returns true either way.
		if (!rooms.equals(d_rooms)) {
			d_rooms = rooms;
			changedEvt(MerlinData.CONNECTION);
		}
		return true;
	}

	@Override
	public Point3d astarGetTestPoint() {
		AABox box = getBox();
		// The midpoint of the box in x and y, at its lowest z.
		return new Point3d((box.getMinX() + box.getMaxX()) / 2, (box.getMinY() + box.getMaxY()) / 2, box.getMinZ());
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// Ignores both the object and the point, and answers with the same test point.
		return astarGetTestPoint();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj obj) {
		return astarGetTestPoint();
	}

	/**
	 * An obstacle supplies no connectors.
	 */
	@Override
	public void getConnectors(Collection<? super IEgressConnector> out) {
	}

	/**
	 * Obstacles carry no occupant tags: the getters return empty sets and the setters ignore their
	 * input.
	 */
	@Override
	public Set<String> getPredefinedOccTags() {
		return Set.of();
	}

	@Override
	public void setPredefinedOccTags(Set<String> tags) {
	}

	@Override
	public Set<Tag> getCustomOccTags() {
		return Set.of();
	}

	@Override
	public void setCustomOccTags(Set<Tag> tags) {
	}

	// ------------------------------------------------------------------ display

	@Override
	public IGeomNode getGeom() {
		return d_searchGeom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// The displayed geometry and the search geometry are one field, so this also fires the
		// topology event.
		setSearchGeom(geom);
	}

	private Color getDisplayColor() {
		// Falls back to gray when no color is set.
		return getColor() != null ? getColor() : Color.GRAY;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		// Any props other than IMerlinDispProps draw nothing.
		if (!(dprops instanceof IMerlinDispProps props))
			return DisplayGeom.EMPTY;
		IGeom geom = d_searchGeom.flatten().getLocalGeom();
		PropsBuilder psrc = new PropsBuilder();
		// A single face-props entry is applied to every face of the flattened geometry.
		psrc.add(props.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, d_material, getDisplayColor(), getOpacity()),
				geom.getNumPrims(IPrimitive.FACE));
		return new DisplayGeom(d_searchGeom, psrc.finalizeProps());
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops) {
		// Every polygon face is collected and grouped into one InfernoGeom with shared face
		// properties.
		List<IGeom> faces = new ArrayList<>(GeomUtil.explode(d_searchGeom.flatten().getLocalGeom(), IPolygon.class));
		igeoms.add(new InfernoGeom(this, InfernoType.BLOCKAGE, GeomUtil.group(faces),
				dprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, d_material, getDisplayColor(), getOpacity())));
	}
}
