/*
 * Models a single point, with a surface normal and an optional room link, at which queue paths can
 * be joined. Location and normal live in the serialized property set. The room is a transient
 * field that is carried through the topology stream methods and reached through the PROP_ROOM
 * getter and setter. updateTopo probes a tiny vertical segment through the location to find the
 * room under it, snaps location and normal to the hit and records the room, while disconnectFrom
 * clears that link. Dragging goes through PathNodeGeom and its handle, which refuse spots where no
 * room is found, and path-finding treats the node as the one point it occupies.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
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
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Connection point where entities can transition onto paths.
 *
 */
public class QueuePathNode extends NamedMerlinObj implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {
    private static final long serialVersionUID = 1L;

    /**
     * Property table for this class: it inherits the named-object properties and serializes only
     * d_props, and the second lambda installs a fresh empty PropertySet.
     */
    public static final PropertyDefs<QueuePathNode> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(QueuePathNode.class,
        PropertyDefs.serializedOnly(obj -> ((QueuePathNode) obj).d_props, obj -> ((QueuePathNode) obj).d_props = new PropertySet()),
        NamedMerlinObj.PROPS);
    /**
     * Besides the property change, a location change also fires a TOPOLOGY event, so listeners
     * that track room links hear about moves.
     */
    public static final TypedProp<Point3d> PROP_LOCATION = TypedProps.build("QueuePathNode.LOCATION", Point3d.class, new Point3d())
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
        .attrFinish();
    /**
     * Starts as the +Z unit vector and is replaced by the found face normal in updateTopo.
     */
    public static final TypedProp<Vector3d> PROP_NORMAL = TypedProps.build("QueuePathNode.NORMAL", Vector3d.class, GeomConstants.VEC3D_ZPOS)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrSurrogateEquals(null)
        .attrFinish();
    /**
     * Reads and writes go through isVisible and setVisible, so the value is held in d_visible
     * rather than in d_props.
     */
    public static DisplayProp<Boolean> VISIBILITY = PROP_TYPES
        .storeAsPlainOldData(MerlinData.VISIBILITY)
        .attrGetter(QueuePathNode::isVisible, Stream.empty())
        .attrSetter(QueuePathNode::setVisible, null)
        .attrSurrogateEquals(null)
        .attrFinish();
    /**
     * Routed through getRoom and setRoom onto the transient d_room, with a dependency declaring
     * that the node is contained by an IEgressOccupiable.
     */
    public static final TypedProp<IEgressOccupiable> PROP_ROOM = TypedProps.build("QueuePathNode.ROOM", IEgressOccupiable.class, null)
        .attrStoreAsTopologyDirect(PROP_TYPES)
        .attrGetter(QueuePathNode::getRoom, Stream.empty())
        .attrSetter(QueuePathNode::setRoom, null)
        .attrDependency(roomProp -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
        .attrSurrogateEquals(null)
        .attrFinish();

    private PropertySet d_props = new PropertySet();
    private boolean d_visible;
    @SkipDep
    private transient IEgressOccupiable d_room;

    /**
     * Writes d_props directly instead of calling set, so no change events fire while constructing;
     * a new node starts visible.
     */
    public QueuePathNode(String name, Point3d location, IEgressOccupiable room, Vector3d faceNormal) {
        super(name);
        d_props.set(PROP_LOCATION, location);
        d_props.set(PROP_NORMAL, faceNormal);
        d_visible = true;
        d_room = room;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return PROP_TYPES;
    }

    public Point3d getLocation() {
        return get(PROP_LOCATION);
    }

    public void setLocation(Point3d loc) {
        set(PROP_LOCATION, loc);
    }

    public Vector3d getFaceNormal() {
        return get(PROP_NORMAL);
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    /**
     * Compares by reference and fires PROP_ROOM only when the room actually changes.
     */
    private void setRoom(IEgressOccupiable room) {
        if (d_room != room) {
            d_room = room;
            changedEvt(PROP_ROOM);
        }
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node hierarchy to its local geometry and delegates to the IGeom overload.
        setGeom(geom.flatten().getLocalGeom());
    }

    public void setGeom(IGeom geom) {
        // Updates are paused around the location change and resumed after it; geometry that is
        // neither PathNodeGeom nor Point leaves the location untouched.
        pauseUpdates();
        if (geom instanceof PathNodeGeom nGeom) {
            setLocation(nGeom.loc);
        } else if (geom instanceof Point point) {
            setLocation(point.loc);
        }
        resumeUpdates();
    }

    @Override
    public IGeomNode getGeom() {
        // Builds a new PathNodeGeom around the current location on each call.
        return GeomNodeUtil.newNode(new PathNodeGeom(getLocation()));
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        IGeomNode geom = getGeom();
        PropsBuilder qpnProps = new PropsBuilder();
        // Drawn as one black vertex of size 12 whatever display props are passed.
        qpnProps.add(new IPrimProps.Vertex(Color.BLACK, 12));
        return new DisplayGeom(geom, qpnProps);
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (isVisible() != visible) {
            d_visible = visible;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        // Holds at most one connection, the room, or none while unlinked.
        return d_room == null ? Collections.emptyList() : List.of(d_room);
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // Has a single open spot of any type, free only while no room is linked.
        return d_room == null;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        // Clears the link only when conn is the very room currently held.
        if (conn == d_room) {
            setRoom(null);
        }
    }

    @Override
    public void connectTo(IEgressObj conn) {
        if (conn instanceof IEgressOccupiable) {
        }
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        oos.writeObject(d_room);
    }

    /**
     * Restores through set(PROP_ROOM), which reaches setRoom and so fires a change event when the
     * room differs.
     */
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        set(PROP_ROOM, (IEgressOccupiable) ois.readObject());
    }

    @Override
    public boolean updateTopo() {
        // Expects to run from a cleared topology, with no room linked yet.
        assert d_room == null;

        // Probes a 2e-6 long vertical segment that straddles the location; a node at z = 3.0
        // probes from 3.000001 down to 2.999999.
        GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(getLocation().x, getLocation().y, getLocation().z + 1e-6),
            new Point3d(getLocation().x, getLocation().y, getLocation().z - 1e-6), 1);
        if (room != null) {
            // Location, normal and room are written inside one pause so that they change together.
            try (var paused = openPause()) {
                setToPropertySet(PROP_LOCATION, room.p);
                set(PROP_NORMAL, room.faceNormal);
                setRoom(room.room);
            }
        }
        // Reports true whether or not a room was found.
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // Path-finding projects any point onto the node's own location.
        return getLocation();
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return getLocation();
    }

    /**
     * A plain Point whose only addition is that it offers a PathNodeManipHandle for dragging.
     */
    private static class PathNodeGeom extends Point {
        private static final long serialVersionUID = 7808890574273286294L;

        public PathNodeGeom(Point3d loc) {
            super(loc);
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            handles.accept(new PathNodeManipHandle(this));
        }
    }

    /**
     * Holds the geometry of the latest accepted drag, which modify replaces and end returns.
     */
    private static class PathNodeManipHandle implements IHandle {
        private PathNodeGeom geom;

        public PathNodeManipHandle(PathNodeGeom geom) {
            this.geom = geom;
        }

        @Override
        public boolean equals(Object obj) {
            // Any two handles of this class compare equal.
            return obj == this || obj instanceof PathNodeManipHandle;
        }

        @Override
        public IGeomNode getGeom() {
            return GeomNodeUtil.newNode(geom);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter() {
            return null;
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc) {
            return null;
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint) {
            /* nothing to do on start */
        }

        @Override
        public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
            // Checks the new spot against the application's current data; if no room is found
            // there, the drag step fails with ManipException and the previous geometry is kept.
            GeomUtil.FindResult room = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 0);
            if (room == null) {
                throw new ManipException();
            }
            // The dragged location is kept as given, with no snapping to the room surface.
            geom = new PathNodeGeom(newLoc);
            return geom;
        }

        @Override
        public Object end() {
            return geom;
        }
    }
}
