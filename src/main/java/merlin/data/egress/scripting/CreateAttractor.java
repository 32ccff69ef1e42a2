/*
 * Describes a scenario behavior action that creates trigger templates (attractors) either
 * following the occupant, at the occupant's current spot, or at a fixed point. Property
 * definitions route editor reads and writes through the getters and setters, and each setter fires
 * changedEvt only on a real change. Only the fixed-point mode produces geometry: getGeom builds a
 * small circle from the point, room and normal, and setGeom writes an edited circle back through
 * the private setFixedLocation. updateTopo snaps the fixed point onto a room surface.
 * writeTopology and readTopology persist the transient room link, and connectTo and disconnectFrom
 * keep it in step with the room.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class CreateAttractor extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = 7824814114567292619L;

	/**
	 * Takes the inherited named-object and behavior-action properties but rejects NAME, because
	 * PROP_NAME below supplies a name computed from the settings.
	 */
	public static final PropertyDefs<CreateAttractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(CreateAttractor.class, PropertyDefs.none(),
																												List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	public static final DisplayProp<Boolean> PROP_VISIBILITY = PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY)
			.<Boolean> attrGetter(CreateAttractor::isVisible)
			.attrSetter(CreateAttractor::setVisible)
			.attrFinish();

	/**
	 * The dependency is weak and covers only set members whose isTemplate is true; the comparison
	 * editor offers the attractor templates from ObjSources with "[none]" as the empty entry.
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps.buildGeneric("CreateAttractor.ATTRACTORS", theUtil.cast(Set.class), theUtil.emptySet(Attractor.class),
																								Intl.intl("Triggers"), Intl.intl("The set of triggers to create."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.<Set<Attractor>> attrFormatValue(attrs -> MerlinUtil.formatNamedSet(attrs, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<Set<Attractor>> attrGetter(CreateAttractor::getAttractors)
			.attrSetter(CreateAttractor::setAttractors)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Attractor.class, Attractor::isTemplate))
			.attrComparisonEditor(PropComparisons.factory()
					.multiObj(md -> ObjSources.getAttractorTemplates(md, Intl.intl("[none]"))))
			.attrFinish();

	public static final DisplayProp<LocationMode> PROP_LOCATION = DisplayProps.build("CreateAttractor.LOCATION", LocationMode.class, LocationMode.FOLLOW_OCC,
																						Intl.intl("Location"), Intl.intl("The location where triggers will be placed."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.<LocationMode> attrFormatValue(loc -> loc.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<LocationMode> attrGetter(CreateAttractor::getLocation)
			.attrSetter(CreateAttractor::setLocation)
			.attrComparisonEditor(PropComparisons.<LocationMode> factory().options(LocationMode.values()))
			.attrFinish();

	public static final DisplayProp<Point3d> PROP_FIXED_LOCATION = DisplayProps.build("CreateAttractor.FIXED_LOCATION", Point3d.class, null,
																						Intl.intl("Fixed Location"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<Point3d> attrGetter(CreateAttractor::getFixedLocation)
			.<Point3d> attrSetter(CreateAttractor::setFixedLocation)
			.attrFinish();

	/**
	 * Not a display property, so it gets no editor; the setter uses Objects.equals so that a null
	 * normal compares without failing.
	 */
	public static final TypedProp<Vector3d> PROP_FIXED_LOCATION_NORMAL = TypedProps.build("CreateAttractor.FIXED_LOCATION_NORMAL", Vector3d.class, null)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<CreateAttractor, Vector3d, Vector3d> attrGetter(obj -> obj.d_fixedNormal)
			.attrSetter((prop, obj, val) -> {
				CreateAttractor self = (CreateAttractor) obj;
				if (!Objects.equals(self.d_fixedNormal, val))
				{
					self.d_fixedNormal = val;
					self.changedEvt(prop);
				}
			})
			.attrSurrogateEquals(null)
			.attrFinish();
	/**
	 * Stored as topology rather than plain data, matching the transient field that writeTopology
	 * and readTopology persist by hand; the setter compares by reference, so an equal but distinct
	 * room still counts as a change.
	 */
	public static final TypedProp<IEgressOccupiable> PROP_FIXED_LOCATION_ROOM = TypedProps.build("CreateAttractor.FIXED_LOCATION_ROOM", IEgressOccupiable.class, null)
			.attrStoreAsTopologyDirect(PROP_TYPES)
			.<CreateAttractor, IEgressOccupiable, IEgressOccupiable> attrGetter(CreateAttractor::getFixedRoom)
			.attrSetter((prop, obj, val) -> {
				CreateAttractor self = (CreateAttractor) obj;
				if (self.d_fixedRoom != val)
				{
					self.d_fixedRoom = (IEgressOccupiable) val;
					self.changedEvt(prop);
				}
			})
			.attrDependency(prop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
			.attrSurrogateEquals(null)
			.attrFinish();

	/**
	 * The name is recomputed whenever the stored name, attractors, location mode or fixed point
	 * changes; a change of room or normal alone does not refresh it.
	 */
	public static final DisplayProp<String> PROP_NAME = buildCustomNameProp(PROP_TYPES)
			.<String> attrGetter(CreateAttractor::formatName, Stream.of(STORED_NAME, PROP_ATTRACTORS, PROP_LOCATION, PROP_FIXED_LOCATION))
			.attrFinish();

	/**
	 * Groups the mode and the fixed point so they are stored and shown together.
	 */
	static final CompositeProp LOCATION_COMPOSITE = CompositeProps.build(PROP_LOCATION, PROP_FIXED_LOCATION)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsComposite(PROP_TYPES)
			.attrFinish();

	public enum LocationMode implements ILabeled
	{
		FOLLOW_OCC(Intl.intl("Follow Occupant"), Intl.intl("The created triggers will move with the occupant.")),
		CURRENT_LOCATION(Intl.intl("Current Location"), Intl.intl("The created triggers will be placed at the occupant's current location.")),
		FIXED_LOCATION(Intl.intl("Fixed Location"), Intl.intl("The created triggers will be placed at a predefined location."));

		public final String name;
		public final String desc;

		private LocationMode(String name, String desc)
		{
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getName()
		{
			return this.name;
		}

		@Override
		public String getDescription()
		{
			return this.desc;
		}
	}

	private Set<Attractor> d_attractors;
	private LocationMode d_location;

	private boolean d_visible;
	private Point3d d_fixedLocation;
	@SkipDep
	private transient IEgressOccupiable d_fixedRoom;
	/**
	 * May be null, in which case getGeom falls back to +Z.
	 */
	private Vector3d d_fixedNormal;


	/**
	 * Every argument is stored by reference and visibility starts on; passing a null name makes
	 * the name come from formatName.
	 */
	public CreateAttractor(Set<Attractor> attractors, LocationMode location, Point3d fixedLocation, IEgressOccupiable fixedRoom, Vector3d fixedNormal)
	{
		super((String) null);
		this.d_attractors = attractors;
		this.d_location = location;
		this.d_visible = true;
		this.d_fixedLocation = fixedLocation;
		this.d_fixedRoom = fixedRoom;
		this.d_fixedNormal = fixedNormal;
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	/**
	 * Returns an unmodifiable view, so callers must go through setAttractors to change the set.
	 */
	public Set<Attractor> getAttractors()
	{
		return Collections.unmodifiableSet(this.d_attractors);
	}

	/**
	 * Stores the given set by reference and fires only when theUtil.setsEqual reports a
	 * difference.
	 */
	public void setAttractors(Set<Attractor> attractors)
	{
		if (!theUtil.setsEqual(this.d_attractors, attractors))
		{
			this.d_attractors = attractors;
			changedEvt(PROP_ATTRACTORS);
		}
	}

	public LocationMode getLocation()
	{
		return this.d_location;
	}

	/**
	 * TOPOLOGY is fired along with the property because the mode decides whether getGeom yields a
	 * circle and whether updateTopo looks for a room; pausing updates delivers both events as one
	 * batch.
	 */
	public void setLocation(LocationMode location)
	{
		if (this.d_location != location)
		{
			pauseUpdates();

			this.d_location = location;
			changedEvt(PROP_LOCATION, MerlinData.TOPOLOGY);

			resumeUpdates();
		}
	}

	public Point3d getFixedLocation()
	{
		return this.d_fixedLocation;
	}

	public IEgressOccupiable getFixedRoom()
	{
		return this.d_fixedRoom;
	}

	public void setFixedLocation(Point3d loc)
	{
		// The null check keeps equals from being called on a null field; TOPOLOGY is fired so the
		// point can be matched to a room again.
		if (this.d_fixedLocation == null || !this.d_fixedLocation.equals(loc))
		{
			pauseUpdates();

			this.d_fixedLocation = loc;
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt(PROP_FIXED_LOCATION);

			resumeUpdates();
		}
	}

	/**
	 * Used by setGeom after an edit. Room links change only when the room really changes and the
	 * object is in a domain: the old room and this object drop each other, and the new room calls
	 * connectTo on this object. All four change events go out in one call inside a paused update.
	 */
	private void setFixedLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc)
	{
		pauseUpdates();

		this.d_fixedLocation = loc;

		if (room != this.d_fixedRoom)
		{
			if (getDomain() != null)
			{
				if (this.d_fixedRoom != null)
				{
					this.d_fixedRoom.disconnectFrom(this);
					disconnectFrom(this.d_fixedRoom);
				}
				if (room != null)
					room.connectTo(this);
			}
			this.d_fixedRoom = room;
		}
		this.d_fixedNormal = roomNorm;

		changedEvt(PROP_FIXED_LOCATION, PROP_FIXED_LOCATION_NORMAL, PROP_FIXED_LOCATION_ROOM, MerlinData.TOPOLOGY);

		resumeUpdates();
	}

	/**
	 * A stored name wins. For exactly one attractor its name is put into a mode-specific pattern,
	 * for example "Create Exit at Current Location" for an attractor named Exit. Zero or several
	 * attractors take the plural patterns, and any other mode falls through to "Create Triggers".
	 */
	private String formatName()
	{
		String name = super.getStoredName();
		if (name != null) return name;

		if (this.d_attractors.size() == 1)
			switch (this.d_location)
			{
				case FOLLOW_OCC:
					return String.format(Intl.intl("Create %s Following Occupant"), this.d_attractors.iterator().next().getName());

				case CURRENT_LOCATION:
					return String.format(Intl.intl("Create %s at Current Location"), this.d_attractors.iterator().next().getName());

				case FIXED_LOCATION:
					return String.format(Intl.intl("Create %s at %s"), this.d_attractors.iterator().next().getName(), format(this.d_fixedLocation));

				default:
					return String.format(Intl.intl("Create %s"), this.d_attractors.iterator().next().getName());
			}
		else
			switch (this.d_location)
			{
				case FOLLOW_OCC:
					return String.format(Intl.intl("Create Triggers Following Occupant"));

				case CURRENT_LOCATION:
					return String.format(Intl.intl("Create Triggers at Current Location"));

				case FIXED_LOCATION:
					return String.format(Intl.intl("Create Triggers at %s"), format(this.d_fixedLocation));

				default:
					break;
			}

		return String.format(Intl.intl("Create Triggers"));
	}

	/**
	 * Converts each coordinate from the geometry length unit into the application's current length
	 * unit and prints one decimal: in matching units, the point (1.04, 2.0, 0.0) becomes "(1.0,
	 * 2.0, 0.0)" followed by the unit text.
	 */
	private static String format(Point3d p)
	{
		Unit su = Geometry.LENGTH_UNIT;
		Unit du = MerlinApp.getApp().getUnitSystem().getLength();

		return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(p.x, su, du), UnitDouble.convert(p.y, su, du), UnitDouble.convert(p.z, su, du),
							  du.toString());
	}

	@Override
	public boolean isVisible()
	{
		return this.d_visible;
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (this.d_visible != visible)
		{
			this.d_visible = visible;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/**
	 * The following and current-location modes have no fixed spot, so they get an empty geometry;
	 * a null normal is drawn as facing +Z.
	 */
	@Override
	public IGeomNode getGeom()
	{
		if (this.d_location == LocationMode.FIXED_LOCATION)
			return GeomNodeUtil.newNode(new CreateAttractorGeometry(this.d_fixedRoom, this.d_fixedNormal == null ? GeomConstants.VEC3D_ZPOS : this.d_fixedNormal,
																	this.d_fixedLocation));
		return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
	}

	/**
	 * Flattens the node and hands its local geometry to the overload below.
	 */
	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom)
	{
		// Any other geometry type is ignored, so an empty node never clears the fixed point.
		if (geom instanceof CreateAttractorGeometry)
		{
			pauseUpdates();
			CreateAttractorGeometry wgeom = (CreateAttractorGeometry) geom;
			setFixedLocation(wgeom.room, wgeom.normal, wgeom.location);
			resumeUpdates();
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props)
	{
		// Black 2.0-wide stippled edges, orange faces and black 8.0-size vertices set the marker
		// apart in the 3D view.
		IGeomNode geom = getGeom();

		PropsBuilder gprops = new PropsBuilder();
		gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
		gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.0));

		return new DisplayGeom(geom, gprops);
	}

	private static final Color BASE_COLOR = Color.ORANGE;

	/**
	 * Both path-search hooks return the fixed point whatever the arguments are, so it serves as
	 * the only point shared with an adjacent object.
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		return this.d_fixedLocation;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		return this.d_fixedLocation;
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		oos.writeObject(this.d_fixedRoom);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		this.d_fixedRoom = theUtil.<IEgressOccupiable> cast(ois.readObject());
	}

	@Override
	public boolean updateTopo()
	{
		// Probes a segment from 1e-6 above to 1e-6 below the fixed point for a room face. On a hit
		// the point moves to the hit point and the room and face normal are taken over; on a miss
		// all three stay as they were. It returns true in every case.
		if (this.d_location == LocationMode.FIXED_LOCATION && getDomain() != null)
		{
			GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(this.d_fixedLocation.x, this.d_fixedLocation.y, this.d_fixedLocation.z + 1e-6),
												new Point3d(this.d_fixedLocation.x, this.d_fixedLocation.y, this.d_fixedLocation.z - 1e-6), 1);
			if (room != null)
			{
				// Fixed connection to a room, basically.
				this.d_fixedRoom = room.room;
				this.d_fixedNormal = room.faceNormal;
				this.d_fixedLocation = room.p;
				changedEvt(PROP_FIXED_LOCATION_ROOM, PROP_FIXED_LOCATION, PROP_FIXED_LOCATION_NORMAL);
			}
		}
		return true;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		// The fixed point can attach only to occupiable spaces.
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public void connectTo(IEgressObj conn)
	{
		// Do nothing.
	}

	@Override
	public void disconnectFrom(IEgressObj conn)
	{
		// Only the linked room is handled: the link clears and the normal goes back to +Z, the
		// same default getGeom uses for a null normal.
		if (conn == this.d_fixedRoom)
		{
			this.d_fixedRoom = null;
			this.d_fixedNormal = GeomConstants.VEC3D_ZPOS;
			changedEvt(PROP_FIXED_LOCATION_ROOM, PROP_FIXED_LOCATION_NORMAL);
		}
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		// Holds at most one connection, the fixed room.
		return this.d_fixedRoom == null ? Collections.emptyList() : Arrays.asList(this.d_fixedRoom);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// True only while no room is linked, for every type passed.
		return this.d_fixedRoom == null;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/**
	 * A circle of radius 1.0 through the shared circle geometry; the final true argument is passed
	 * through to the superclass.
	 */
	private static class CreateAttractorGeometry extends GeomUtil.ACircleGeometry
	{
		private static final long serialVersionUID = -7258540461757674787L;

		public CreateAttractorGeometry(IEgressOccupiable room, Vector3d normal, Point3d location)
		{
			super(room, normal, location, 1.0, true);
		}

		@Override
		protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius)
		{
			// When no room is found under the moved point, the marker is detached and faces +Z.
			// The new radius is dropped, so the circle always stays at radius 1.0.
			if (find == null) return new CreateAttractorGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc);
			return new CreateAttractorGeometry(find.room, find.faceNormal, newLoc);
		}

		@Override
		public void generateManipHandles(Consumer<? super IHandle> handles)
		{
			// Only a location handle is offered, so the marker can be moved but not resized.
			handles.accept(new GeomUtil.LocationHandle(this));
		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius)
		{
			// The radius argument is ignored here too, which keeps every built copy at radius 1.0.
			return new CreateAttractorGeometry(room, normal, location);
		}
	};
}
