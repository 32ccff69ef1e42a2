/*
 * Models an occupant target: a point location with an arrival radius, an orientation angle and a
 * priority, attached to the occupiable room surface found under it. Scalar settings are declared
 * as static property definitions kept in the per-instance PropertySet, while the room link,
 * visibility and enabled state live in fields reached through getters and setters. updateTopo
 * finds the room at the location and snaps location and normal to it, and setLocation and
 * disconnectFrom keep the room link and normal consistent. Geometry round-trips through
 * OccTargetGeometry: getGeom builds one from current values, edit handles return new instances,
 * and setGeom writes them back between pauseUpdates and resumeUpdates.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.IOrientable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.Inter2D;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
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
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * A locational target that can be occupied by an agent.
 * 
 */
public class OccTarget extends NamedMerlinObj implements Serializable,
        IEgressObj, IOrientable, ISurrogate,
        IDirectDependent<MerlinData> {
    private static final long serialVersionUID = 1L;
    /**
     * Definitions inherit those of NamedMerlinObj; the two lambdas read and replace the d_props
     * store that every plain-old-data property below is kept in.
     */
    public static final PropertyDefs<OccTarget> PROPS = PropertyDefs
            .defsInheritPropsOnly(OccTarget.class,
                    PropertyDefs.<OccTarget> serializedOnly(
                            (o) -> o.d_props,
                            (o) -> o.d_props = new PropertySet()),
                    NamedMerlinObj.PROPS);

    public static final TypedProp<Point3d> LOCATION;
    static {
        // Defaults to the origin; a change is reported together with MerlinData.TOPOLOGY because
        // the enclosing room depends on this point.
        LOCATION = TypedProps.<Point3d> build(128448899, Point3d.class, new Point3d())
                .attrStoreAsPlainOldData(PROPS)
                .attrFireEvents((prop, o) -> o.changedEvt(prop,
                        MerlinData.TOPOLOGY))
                .attrFinish();
    }
    
    public static final TypedProp<IEgressOccupiable> ROOM;
    static {
        // Backed by the d_room field rather than the property set; the setter compares by identity
        // and fires an event only when the reference actually changes.
        ROOM = TypedProps.<IEgressOccupiable> build("OccTarget.ROOM", IEgressOccupiable.class, null)
                .attrStoreAsTopologyDirect(PROPS)
                .attrGetter(OccTarget::getRoom, Stream.empty())
                .attrSetter((prop, o, r) -> {
                    if (o.d_room != r) {
                        o.d_room = r;
                        o.changedEvt(prop);
                    }
                }, null)
                .attrSurrogateEquals(null)
                .attrDependency(prop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
                .attrFinish();
    }
    
    public static final TypedProp<Vector3d> ROOM_NORMAL;
    static {
        // Defaults to +Z, the same normal that disconnectFrom restores when the room link is
        // dropped.
        ROOM_NORMAL = TypedProps.<Vector3d> build(92873722, Vector3d.class, new Vector3d(0d, 0d, 1d))
                .attrStoreAsPlainOldData(PROPS)
                .attrSurrogateEquals(null)
                .attrCloneAndRestoreValue(null)
                .attrFinish();
    }

    public static final TypedProp<UnitDouble> RADIUS;
    static {
        // Arrival radius, default 0.5 m; getTargetGeom converts it to Geometry.LENGTH_UNIT before
        // building geometry.
        RADIUS = TypedProps.<UnitDouble> build(199365103,
                new UnitDouble(0.5, SI.METER)).attrStoreAsPlainOldData(PROPS)
                .attrFinish();
    }
    
    public static final DisplayProp<UnitDouble> ORIENT;
    static {
        // Stored in degrees relative to +X, and converted to Geometry.ANGLE_UNIT when placed in
        // OccTargetGeometry.
        ORIENT = DisplayProps
            .<UnitDouble> build(37401378, new UnitDouble(0d, NonSI.DEGREE_ANGLE),
                Intl.intl("Orientation"),
                "<html>" +
                    Intl.intl("The orientation of the occupant when they occupy this target.<br>This is an angle relative to the +X axis."),
                7)
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().unitdouble(7))
            .attrFinish();
    }
    
    public static final DisplayProp<Double> PRIORITY;
    static {
        // Default 0; only stored and edited here, nothing in this class reads it.
        PRIORITY = DisplayProps.<Double> build(121055651, Double.valueOf(0d),
                Intl.intl("Priority"),
                "<html>" +
                    Intl.intl("Defines a priority that can optionally be used by occupants to prioritize some<br>targets over others."))
            .attrAddMarkers(MerlinData.SCENARIO_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrComparisonEditor(PropComparisons.factory().dbl())
            .attrFinish();
    }
    
    static final TypedProp<Boolean> STORED_VISIBILITY;
    static {
        // Exposes the raw d_visible flag, ignoring the enabled state; it shares its setter with
        // VISIBILITY.
        STORED_VISIBILITY = TypedProps
            .<Boolean> build("OccTarget.STORED_VISIBILITY", Boolean.valueOf(true))
            .attrMarkers(MerlinData.VISIBILITY_MARKER)
            .attrStoreAsPlainOldData(PROPS)
            .attrGetter(o -> o.d_visible, Stream.empty())
            .attrSetter(OccTarget::setVisible, null)
            .attrSurrogateEquals(null)
            .attrFinish();
    }
    
    public static final DisplayProp<Boolean> VISIBILITY;
    static {
        // Reports effective visibility (stored flag AND enabled) and lists ENABLED and
        // STORED_VISIBILITY as its inputs, so a change to either affects this value.
        VISIBILITY = PROPS.<Boolean> storeAsWrapper(MerlinData.VISIBILITY)
                .<Boolean> attrGetter(OccTarget::isVisible,
                    Stream.of(MerlinData.ENABLED, STORED_VISIBILITY))
                .attrSetter(OccTarget::setVisible, null)
                .attrFinish();
    }
    
    public final static DisplayProp<Boolean> ENABLED;
    static {
        // Backed by d_enabled; setEnabled also reports a topology change.
        ENABLED = PROPS.storeAsPlainOldData(MerlinData.ENABLED)
                .attrGetter(OccTarget::isEnabled, Stream.empty())
                .attrSetter(OccTarget::setEnabled, null)
                .attrSurrogateEquals(null)
                .attrFinish();
    }
    
    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROPS);

    /**
     * Transient, so default serialization skips it; writeTopology and readTopology carry the room
     * reference instead.
     */
    @SkipDep
    private transient IEgressOccupiable d_room;
    private PropertySet d_props;
    private boolean d_visible = true;
    private boolean d_enabled = true;

    /**
     * Every instance starts with its own empty property store.
     */
    public OccTarget(String name) {
        super(name);
        d_props = new PropertySet();
    }
    
    public IEgressOccupiable getRoom() {
        return d_room;
    }
    
    /**
     * Writes only the room reference; readTopology must read exactly one object back in the same
     * position.
     */
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        oos.writeObject(d_room);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        d_room = (IEgressOccupiable) ois.readObject();
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return PROPS;
    }

    public boolean isEnabled() {
        return d_enabled;
    }

    /**
     * Returns early on an unchanged value so no event fires; otherwise both ENABLED and TOPOLOGY
     * are reported.
     */
    public void setEnabled(boolean enabled) {
        if (enabled == d_enabled) {
            return;
        }
        d_enabled = enabled;
        
        changedEvt(MerlinData.ENABLED, MerlinData.TOPOLOGY);
    }
    
    @Override
    public boolean isVisible() {
        return d_visible && d_enabled;
    }

    /**
     * Fires STORED_VISIBILITY only on a real change; effective visibility still depends on
     * d_enabled.
     */
    @Override
    public void setVisible(boolean visible) {
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt(STORED_VISIBILITY);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        // A target links only to occupiable rooms.
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Zero or one connection, depending on whether a room is attached.
        return d_room != null ? Collections.singleton(d_room) : Collections
                .emptyList();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // Open only while no room is attached, whatever type is asked about.
        return d_room == null;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        // Acts only when conn is the current room; the normal falls back to +Z, and the updates
        // are batched so listeners see one combined change.
        if (conn == d_room) {
            d_room = null;
            pauseUpdates();
            this.<Vector3d> set(ROOM_NORMAL,
                    GeomConstants.VEC3D_ZPOS);
            changedEvt();
            resumeUpdates();
        }
    }

    @Override
    public void connectTo(IEgressObj conn) {
        if (conn instanceof IEgressOccupiable) {
            // nothing to do
        }
    }

    /**
     * Casts a vertical segment from 1.0e-06 above to 1.0e-06 below the location, e.g. (2,3,0)
     * gives (2,3,1.0e-06) to (2,3,-1.0e-06); on a hit it adopts the room, its face normal and the
     * found point, written straight into d_props. On a miss the previous room and normal stay; the
     * result is true in both cases.
     */
    @Override
    public boolean updateTopo() {
        Point3d loc = this.<Point3d> get(LOCATION);
        GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(),
                new Point3d(loc.x, loc.y, loc.z + 1.0e-06), new Point3d(loc.x,
                        loc.y, loc.z - 1.0e-06), 1);
        if (room != null) {
            pauseUpdates();
            d_room = room.room;
            this.<Vector3d> set(ROOM_NORMAL, room.faceNormal);
            d_props.set(LOCATION, room.p);
            changedEvt();
            resumeUpdates();
        }
        return true;
    }
    
    @Override
    public void setOrientTarget(Point3d target) {
        // GeomUtil.getOccOrient turns the direction from this location toward target into the
        // angle stored in ORIENT.
        setOrient(GeomUtil.getOccOrient(this.<Point3d> get(LOCATION), target));
    }
    
    @Override
    public void setOrient(UnitDouble angle) {
        this.<UnitDouble> set(ORIENT, angle);
    }
    
    @Override
    public boolean isValidOrient(UnitDouble angle) {
        // Any angle is accepted.
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        return this.<Point3d> get(LOCATION);
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return this.<Point3d> get(LOCATION);
    }
    
    /**
     * Location and normal are compared by value and the room by identity; when all three match
     * nothing is written and no event fires.
     */
    public void setLocation(IEgressOccupiable room, Vector3d roomNormal,
            Point3d loc) {
        if (loc.equals(d_props.get(LOCATION)) &&
                roomNormal.equals(d_props.get(ROOM_NORMAL)) && d_room == room) {
            return;
        }
        d_props.set(LOCATION, loc);
        d_props.set(ROOM_NORMAL, roomNormal);
        // A room change inside a domain detaches both sides from the old room and notifies the new
        // one; with no domain only the field is swapped.
        if (room != d_room) {
            if (getDomain() != null) {
                if (d_room != null) {
                    d_room.disconnectFrom(this);
                    disconnectFrom(d_room);
                    // disconnectFrom has just reset the normal to +Z, so the caller's normal is
                    // written again.
                    d_props.set(ROOM_NORMAL, roomNormal);
                }
                if (room != null) {
                    room.connectTo(this);
                }
            }
            d_room = room;
        }
        changedEvt(LOCATION, ROOM_NORMAL, ROOM, MerlinData.TOPOLOGY);
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getTargetGeom());
    }
    
    /**
     * Snapshot of current values; radius and orientation are converted to geometry units, so the
     * result does not follow later property changes.
     */
    private OccTargetGeometry getTargetGeom() {
        return new OccTargetGeometry(d_room,
                this.<Vector3d> get(ROOM_NORMAL),
                this.<Point3d> get(LOCATION),
                get(RADIUS).getValue(Geometry.LENGTH_UNIT),
                ((UnitDouble) get(ORIENT)).getValue(Geometry.ANGLE_UNIT));
    }
    
    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node and applies only its local geometry.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // A full target geometry sets radius, room, normal, location and orientation in one paused
        // batch; a plain Point moves only LOCATION, and any other type is ignored.
        if (geom instanceof OccTargetGeometry) {
            OccTargetGeometry wgeom = (OccTargetGeometry) geom;
            pauseUpdates();
            set(RADIUS, new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
            setLocation(wgeom.room, wgeom.normal, wgeom.location);
            set(ORIENT, new UnitDouble(wgeom.orient, Geometry.ANGLE_UNIT));
            changedEvt(MerlinData.TOPOLOGY);
            resumeUpdates();
        } else if (geom instanceof Point) {
            set(LOCATION, ((Point) geom).loc);
        }
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Any other display props yield empty geometry.
        if (!(props instanceof IMerlinDispProps)) {
            // only Merlin display props are supported
            return DisplayGeom.EMPTY;
        }
        IGeomNode geom = getGeom();
        IMerlinDispProps dprops = (IMerlinDispProps) props;
        // Properties are added in order: edges, faces, an 8-size black vertex, then the edge props
        // again.
        PropsBuilder gprops = new PropsBuilder();
        IPrimProps edgeProps = dprops.getEdgeProps(this,
            IMerlinDispProps.EgressType.OCC_TARGET, null, 1f);
        gprops.add(edgeProps);
        gprops.add(dprops.getFaceProps(this,
            IMerlinDispProps.EgressType.OCC_TARGET, null, null, 1f));
        gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
        gprops.add(edgeProps);
        return new DisplayGeom(geom, gprops);
    }
    
    /**
     * Rotates a +X unit vector by angle about the origin, scales it to length and offsets it from
     * location; e.g. angle 0, length 1, location (2,3,0) gives the segment (2,3,0) to (3,3,0).
     */
    private static LineSeg getOrientGeom(Point3d location, double angle, double length) {
        Vector3d orient = new Vector3d(1, 0, 0);
        Inter.rotateTuple2D(orient, angle, new Point3d(0, 0, 0));
        orient.scale(length);
        orient.add(location);
        Point3d orientPoint = new Point3d(orient);
        return new LineSeg(location, orientPoint);
    }
    
    /**
     * Circle geometry with an arrival radius plus a unit-length orientation segment; every
     * transformed copy carries the same orient value.
     */
    public static class OccTargetGeometry extends GeomUtil.ACircleGeometry {
        private static final long serialVersionUID = -5574029433922814496L;
        public final double orient;

        public OccTargetGeometry(IEgressOccupiable room, Vector3d normal,
                Point3d location, double arriveRadius,
                double orient) {
            super(room, normal, location, arriveRadius, true,
                    OccTarget.getOrientGeom(location, orient, 1));
            this.orient = orient;
        }

        @Override
        protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc,
                double newRadius) {
            // With no room found the copy has no room and a +Z normal.
            if (find == null) {
                return new OccTargetGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc,
                        newRadius, orient);
            }
            return new OccTargetGeometry(find.room, find.faceNormal, newLoc,
                    newRadius, orient);
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            // The orientation handle is offered first, then the location handle.
            handles.accept(new OrientHandle(this));
            handles.accept(new GeomUtil.LocationHandle(this));
        }

        @Override
        public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room,
                Vector3d normal, Point3d loc, double newRadius) {
            return new OccTargetGeometry(room, normal, loc, newRadius, orient);
        }
    }

    /**
     * Drags stay on the plane through the location with the geometry's normal; each modify
     * replaces d_geom, so end returns the last result.
     */
    public static class OrientHandle implements IHandle {
        private OccTargetGeometry d_geom;
        private final double handleLength = 1.0;

        public OrientHandle(OccTargetGeometry geom) {
            d_geom = geom;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof OrientHandle);
        }

        public IGeomNode getGeom() {
            // Same unit length as the segment built in the geometry constructor.
            return GeomNodeUtil.newNode(getOrientGeom(d_geom.location, d_geom.orient,  1));
        }

        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null; // no filter or snap
        }

        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
        }

        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
        }

        @Override
        public OccTargetGeometry modify(IsectInfo constraintInfo, Point3d newLoc)
                throws ManipException {
            // The angle is measured at the location between a reference point one unit along +X
            // and the dragged point; room, normal, location and radius are kept.
            Point3d agentLoc = d_geom.location;
            Point3d agentOrient = new Point3d(agentLoc);
            agentOrient.add(new Point3d(1, 0, 0));
            double newAngle = Inter2D.getAngle(agentLoc, agentOrient, newLoc);
            d_geom = new OccTargetGeometry(d_geom.room, d_geom.normal, d_geom.location, d_geom.radius, newAngle);
            return d_geom;
        }

        @Override
        public OccTargetGeometry end() {
            return d_geom;
        }
    }
}
