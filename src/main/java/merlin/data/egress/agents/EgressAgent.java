package merlin.data.egress.agents;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import inferno.geom.Inter;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.ObjChoiceEditor;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * An occupant placed in the model: where it stands (and in which room), its profile, and its own
 * values of profile properties that override the profile's (see {@link AgentProfProp}). Values
 * drawn from the profile's distributions use the occupant's seed, so an occupant keeps its values.
 */
public class EgressAgent extends NamedMerlinObj implements IEgressObj, IOrientable, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/** The colour occupants without a profile are drawn in. */
	private static final Color OCC_COLOR = new Color(64, 96, 255);

	/** The agent property of each profile property, by the profile property's key. */
	private static final Map<Object, AgentProfProp<?, ?, ?>> s_agentProps = new ConcurrentHashMap<>();

	public static final PropertyDefs<EgressAgent> PROPS = PropertyDefs.defsInheritPropsOnly(EgressAgent.class,
			PropertyDefs.<EgressAgent> serializedOnly(o -> o.d_props, o -> o.d_props = new PropertySet()), NamedMerlinObj.PROPS);

	/** Moving the occupant fires a TOPOLOGY event, so its room is looked up again. */
	public static final TypedProp<Point3d> LOCATION = TypedProps.<Point3d> build("EgressAgent.LOCATION", Point3d.class, new Point3d())
			.attrStoreAsPlainOldData(PROPS).attrFireEvents((prop, o) -> o.changedEvt(prop, MerlinData.TOPOLOGY)).attrFinish();

	/** The room is held in the transient d_room and written with the topology. */
	public static final TypedProp<IEgressOccupiable> ROOM = TypedProps.<IEgressOccupiable> build("EgressAgent.ROOM", IEgressOccupiable.class, null)
			.attrStoreAsTopologyDirect(PROPS)
			.attrGetter(EgressAgent::getRoom, Stream.empty())
			.attrSetter((prop, o, r) -> {
				if (o.d_room != r) {
					o.d_room = r;
					o.changedEvt(prop);
				}
			}, null)
			.attrSurrogateEquals(null)
			.attrDependency(prop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
			.attrFinish();

	public static final TypedProp<Vector3d> ROOM_NORMAL = TypedProps.<Vector3d> build("EgressAgent.ROOM_NORMAL", Vector3d.class, new Vector3d(0, 0, 1))
			.attrStoreAsPlainOldData(PROPS).attrSurrogateEquals(null).attrCloneAndRestoreValue(null).attrFinish();

	/** The profile; an occupant cannot be without one, so a profile in use is held strongly. */
	public static final DisplayProp<OccProfile> PROFILE = DisplayProps.build("EgressAgent.PROFILE", OccProfile.class, null, Intl.intl("Profile"),
			Intl.intl("The profile of the occupant."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(p -> p == null ? "" : p.getName())
			.attrValEditor((md, compact) -> new ObjChoiceEditor<>((MerlinData) md, ObjSources.getProfiles((MerlinData) md, null, false)))
			.attrStoreAsPlainOldData(PROPS)
			.attrFireEvents((prop, o) -> o.changedEvt(prop, MerlinData.TOPOLOGY))
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, OccProfile.class, Predicates.alwaysTrue()))
			.attrFinish();

	/** What the occupant does in the simulation. */
	public static final DisplayProp<Behavior> BEHAVIOR = DisplayProps.build("EgressAgent.BEHAVIOR", Behavior.class, null, Intl.intl("Behavior"),
			Intl.intl("The behavior of the occupant."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(b -> b == null ? "" : b.getName())
			.attrValEditor((md, compact) -> new ObjChoiceEditor<>((MerlinData) md, ObjSources.getBehaviors((MerlinData) md, null, false)))
			.attrStoreAsPlainOldData(PROPS)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop, DLink.STRONG, Behavior.class, Predicates.alwaysTrue()))
			.attrFinish();

	/** The seed of the values the occupant draws from its profile's distributions. */
	public static final TypedProp<Long> SEED = PROPS.<Long> storeAsPlainOldData(MerlinData.SEED).attrFinish();

	/** The stored visibility; VISIBILITY combines it with ENABLED. */
	static final TypedProp<Boolean> STORED_VISIBILITY = TypedProps.<Boolean> build("EgressAgent.STORED_VISIBILITY", Boolean.TRUE)
			.attrMarkers(MerlinData.VISIBILITY_MARKER)
			.attrStoreAsPlainOldData(PROPS)
			.attrGetter(o -> o.d_visible, Stream.empty())
			.attrSetter(EgressAgent::setVisible, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<Boolean> VISIBILITY = PROPS.<Boolean> storeAsWrapper(MerlinData.VISIBILITY)
			.<Boolean> attrGetter(EgressAgent::isVisible, Stream.of(MerlinData.ENABLED, STORED_VISIBILITY))
			.attrSetter(EgressAgent::setVisible, null)
			.attrFinish();

	public static final DisplayProp<Boolean> ENABLED = PROPS.storeAsPlainOldData(MerlinData.ENABLED)
			.attrGetter(EgressAgent::isEnabled, Stream.empty())
			.attrSetter(EgressAgent::setEnabled, null)
			.attrSurrogateEquals(null)
			.attrFinish();

	public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.<EgressAgent> buildTagsProp(PROPS).attrFinish();

	static {
		OccProfile.streamProfileProps().forEach(EgressAgent::defineAgentProp);
	}

	/** Each profile property also has the occupant's own value, stored under the profile property's key. */
	private static <OccT, ProfT> void defineAgentProp(IProfileProp<OccT, ProfT> prop) {
		PROPS.<OccT, ProfT, IProfileProp<OccT, ProfT>> storeAsPlainOldData(asAgentProfProp(prop))
				.<AgentProfProp<OccT, ProfT, IProfileProp<OccT, ProfT>>> attrGetter((p, o) -> o.getAgentValue(p), Stream.empty())
				.attrSetter((p, o, v) -> o.setAgentValue(p, v), null)
				.attrFinish();
	}

	@SkipDep
	private transient IEgressOccupiable d_room;
	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;
	private boolean d_enabled = true;

	public EgressAgent(String name, OccProfile profile, long seed) {
		super(name);
		d_props.set(PROFILE, profile);
		d_props.set(SEED, seed);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROPS;
	}

	@Override
	public EgressAgent clone() {
		return (EgressAgent) super.clone();
	}

	// ------------------------------------------------------------------ profile values

	/** An occupant's value of a profile property: its own (local) value, or the profile's. */
	public static record AgentValue<T>(boolean isLocal, T value) implements Serializable {
	}

	/** The key of an occupant's value of a profile property. */
	private static record AgentKey(Object baseKey) implements Serializable {
	}

	/**
	 * The occupant's value of a profile property (baseProp): whether the occupant has its own, and
	 * the value in force. Objects that store it (occupants, occupant sources) keep their own value
	 * under the key of baseProp and have none while it is not local.
	 */
	public static final class AgentProfProp<OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> extends DisplayProp<AgentValue<ProfT>> {
		private static final long serialVersionUID = 1L;
		public final PropT baseProp;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private AgentProfProp(PropT baseProp) {
			super(new AgentKey(baseProp.asProp().key), baseProp.getGroupDisplayName(), baseProp.getDisplayName(), baseProp.getDisplayDesc(),
					(Class) AgentValue.class, new AgentValue<>(false, baseProp.getDefaultVal()), null, null,
					(src, v) -> v == null ? "" : v.isLocal() ? baseProp.formatValue(src, v.value()) : Intl.intl("From Profile"),
					baseProp.streamMarkers().collect(Collectors.toSet()));
			this.baseProp = baseProp;
		}

		/** Read back as the one property of its profile property. */
		private Object readResolve() throws ObjectStreamException {
			return asAgentProfProp(baseProp);
		}
	}

	/** The property of occupants' values of the profile property; the same object for the same profile property. */
	@SuppressWarnings("unchecked")
	public static <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentProfProp<OccT, ProfT, PropT> asAgentProfProp(PropT prop) {
		return (AgentProfProp<OccT, ProfT, PropT>) s_agentProps.computeIfAbsent(prop.asProp().key, k -> new AgentProfProp<>(prop));
	}

	/** Local exactly when the occupant stores its own value; otherwise the profile's value (the default without a profile). */
	private <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> AgentValue<ProfT> getAgentValue(AgentProfProp<OccT, ProfT, PropT> aprop) {
		TypedProp<ProfT> base = aprop.baseProp.asProp();
		if (d_props.isDefined(base))
			return new AgentValue<>(true, d_props.get(base));
		OccProfile profile = getProfile();
		return new AgentValue<>(false, profile != null ? profile.get(base) : base.defVal);
	}

	/** A local value is stored; a value that is not local removes the occupant's own. Events fire only for a change. */
	private <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> void setAgentValue(AgentProfProp<OccT, ProfT, PropT> aprop, AgentValue<ProfT> aval) {
		TypedProp<ProfT> base = aprop.baseProp.asProp();
		if (!aval.isLocal()) {
			if (!d_props.isDefined(base))
				return;
			d_props.remove(base);
		}
		else {
			if (d_props.isDefined(base) && Objects.equals(d_props.get(base), aval.value()))
				return;
			d_props.set(base, aval.value());
		}
		changedEvt(aprop);
	}

	/** The occupant's value of the profile property: its own, or the profile's, drawn with the occupant's seed. */
	public <OccT, ProfT> OccT toOccValue(IProfileProp<OccT, ProfT> prop) {
		AgentValue<ProfT> val = get(asAgentProfProp(prop));
		return prop.toOccValue(getProfile(), val.value(), getSeed(), 0);
	}

	public OccProfile getProfile() {
		return get(PROFILE);
	}

	public long getSeed() {
		return get(SEED);
	}

	/** The occupant's shoulder width. */
	public UnitDouble getShoulderWidth() {
		return toOccValue(OccProfile.PROP_DIAMETER);
	}

	/** The direction the occupant faces, counter-clockwise from the +X axis. */
	public UnitDouble getAngle() {
		return toOccValue(OccProfile.PROP_INIT_ORIENT);
	}

	public Point3d getLocPoint() {
		return get(LOCATION);
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}

	// ------------------------------------------------------------------ visibility

	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
	}

	/** A disabled occupant reads as invisible whatever its stored visibility. */
	@Override
	public boolean isVisible() {
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(STORED_VISIBILITY);
		}
	}

	// ------------------------------------------------------------------ orientation

	@Override
	public void setOrientTarget(Point3d target) {
		setOrient(GeomUtil.getOccOrient(getLocPoint(), target));
	}

	/** The occupant's own initial orientation becomes the angle. */
	@Override
	public void setOrient(UnitDouble angle) {
		set(asAgentProfProp(OccProfile.PROP_INIT_ORIENT), new AgentValue<ICurve>(true, new ConstantCurve<>(angle)));
	}

	@Override
	public boolean isValidOrient(UnitDouble angle) {
		return true;
	}

	// ------------------------------------------------------------------ topology

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return d_room == null;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		if (conn == d_room) {
			d_room = null;
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}

	/** The room link is made by setLocation and updateTopo, not by the room. */
	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable) ois.readObject();
	}

	/** Finds the room under the occupant (a tiny vertical segment through its location); a location outside rooms keeps the room it had. */
	@Override
	public boolean updateTopo() {
		Point3d loc = getLocPoint();
		GeomUtil.FindResult room = GeomUtil.findRoom(getDomain(), new Point3d(loc.x, loc.y, loc.z + 1.0e-06),
				new Point3d(loc.x, loc.y, loc.z - 1.0e-06), 1);
		if (room != null && room.room != d_room) {
			if (d_room != null)
				d_room.disconnectFrom(this);
			pauseUpdates();
			d_room = room.room;
			d_room.connectTo(this);
			set(ROOM_NORMAL, room.faceNormal);
			changedEvt(ROOM);
			resumeUpdates();
		}
		return true;
	}

	/** Paths end at the occupant's location. */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return getLocPoint();
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return getLocPoint();
	}

	/** Places the occupant in the room at loc; the rooms are told when it is in a model. */
	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
		if (loc.equals(d_props.get(LOCATION)) && roomNormal.equals(d_props.get(ROOM_NORMAL)) && d_room == room)
			return;
		if (room != d_room) {
			if (getDomain() != null) {
				if (d_room != null)
					d_room.disconnectFrom(this);
				if (room != null)
					room.connectTo(this);
			}
			d_room = room;
		}
		d_props.set(LOCATION, loc);
		d_props.set(ROOM_NORMAL, roomNormal);
		changedEvt(LOCATION, ROOM_NORMAL, ROOM, MerlinData.TOPOLOGY);
	}

	// ------------------------------------------------------------------ geometry

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getAgentGeom());
	}

	private AgentGeometry getAgentGeom() {
		return new AgentGeometry(d_room, get(ROOM_NORMAL), getLocPoint(), getShoulderWidth().getValue(Geometry.LENGTH_UNIT) / 2,
				getAngle().getValue(Geometry.ANGLE_UNIT));
	}

	/** The bounds of the occupant's disc and, in a vehicle, of the vehicle with its assistants' places. */
	@Override
	public AABox getBounds() {
		AABox box = IEgressObj.super.getBounds();
		OccProfile profile = getProfile();
		VehicleShape vehicle = profile == null ? null : profile.get(OccProfile.PROP_VEHICLE_SHAPE);
		if (box != null && vehicle != null)
			for (Point3d p : vehicle.getOuterPoints(getLocPoint(), getAngle().getValue(Geometry.ANGLE_UNIT)))
				box.add(p);
		return box;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		setGeom(geom.flatten().getLocalGeom());
	}

	/** Occupant geometry moves and turns the occupant; a bare point only moves it. */
	public void setGeom(IGeom geom) {
		if (geom instanceof AgentGeometry ageom) {
			pauseUpdates();
			setLocation(ageom.room, ageom.normal, ageom.location);
			if (Math.abs(ageom.orient - getAngle().getValue(Geometry.ANGLE_UNIT)) > 1e-12)
				setOrient(new UnitDouble(ageom.orient, Geometry.ANGLE_UNIT));
			changedEvt(MerlinData.TOPOLOGY);
			resumeUpdates();
		}
		else if (geom instanceof Point p)
			set(LOCATION, p.loc);
	}

	/** A disc of the shoulder width with a line showing the direction the occupant faces. */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		PropsBuilder gprops = new PropsBuilder();
		IPrimProps edge = new IPrimProps.Edge(Color.BLACK, 1, IPrimProps.DEF_STIPPLE, 0);
		gprops.add(edge);
		gprops.add(new IPrimProps.Face(getProfile() != null ? OccProfile.toColor(getProfile().get(OccProfile.PROP_COLOR)) : OCC_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 4));
		gprops.add(edge);
		return new DisplayGeom(getGeom(), gprops);
	}

	/** The segment from location, of the given length, in the direction of angle in the XY plane. */
	private static LineSeg getOrientGeom(Point3d location, double angle, double length) {
		Vector3d orient = new Vector3d(1, 0, 0);
		Inter.rotateTuple2D(orient, angle, new Point3d(0, 0, 0));
		orient.scale(length);
		orient.add(location);
		return new LineSeg(location, new Point3d(orient));
	}

	/** The disc of an occupant with its facing line; moving it looks the room up again. */
	public static class AgentGeometry extends GeomUtil.ACircleGeometry {
		private static final long serialVersionUID = 1L;
		public final double orient;

		public AgentGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, double orient) {
			super(room, normal, location, radius, true, getOrientGeom(location, orient, Math.max(radius, 1e-3) * 1.5));
			this.orient = orient;
		}

		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius) {
			if (find == null)
				return new AgentGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius, orient);
			return new AgentGeometry(find.room, find.faceNormal, newLoc, newRadius, orient);
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new GeomUtil.LocationHandle(this));
		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d loc, double newRadius) {
			return new AgentGeometry(room, normal, loc, newRadius, orient);
		}
	}
}
