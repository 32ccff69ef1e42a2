/*
 * Models a service station where queued entities wait, made of a point location with a normal, a
 * distributed service time and an optional link to the room it sits in. Location, normal and
 * service time live in the serialized property set, while the room is a transient field carried
 * through the topology stream and reached through PROP_ROOM. updateTopo snaps location and normal
 * to the room found by a short vertical probe, and disconnectFrom clears the room and resets the
 * normal to +Z. The shape is a 0.25-radius circle. Once the object belongs to a domain it is drawn
 * filled and tinted by its parent QueueObject's colour and opacity, and before that it is drawn
 * hollow.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.IMerlinObj;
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
import merlin.geom.IMerlinDispProps;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;

/**
 * A workstation for queuing on.
 *
 */
public class QueueService extends NamedMerlinObj implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {
    private static final long serialVersionUID = 1L;

    /**
     * Property table inheriting the named-object properties and serializing only d_props, with the
     * second lambda installing a fresh empty PropertySet.
     */
    public static final PropertyDefs<QueueService> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(QueueService.class,
        PropertyDefs.serializedOnly(obj -> ((QueueService) obj).d_props, obj -> ((QueueService) obj).d_props = new PropertySet()),
        NamedMerlinObj.PROPS);
    /**
     * Besides the property change, a location change also fires a TOPOLOGY event, so listeners
     * that track room links hear about moves.
     */
    public static final TypedProp<Point3d> PROP_LOC = TypedProps.build("QueueService.LOC", Point3d.class, new Point3d())
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrFireEvents((prop, obj) -> obj.changedEvt(prop, MerlinData.TOPOLOGY))
        .attrFinish();
    public static final TypedProp<Vector3d> PROP_NORMAL = TypedProps.build("QueueService.NORMAL", Vector3d.class, GeomConstants.VEC3D_ZPOS)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrSurrogateEquals(null)
        .attrFinish();
    /**
     * Defaults to an urn whose single entry is 10 seconds. The value is marked as a scenario
     * property, shown through toString and edited with a distributed-value comparison editor.
     */
    public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_TIME = DisplayProps
        .buildGeneric(
            "QueueService.TIME",
            IDistributedVal.class,
            new Urn(Collections.singleton(new UnitDouble(10, SI.SECOND))),
            Intl.intl("Service Time"),
            "")
        .attrFormatValueWithToString()
        .attrAddMarkers(MerlinData.SCENARIO_MARKER)
        .attrStoreAsPlainOldData(PROP_TYPES)
        .attrComparisonEditor(PropComparisons.factory().<UnitDouble> distributedValue(1))
        .attrFinish();
    /**
     * Routed through getRoom and setRoom onto the transient d_room, with a dependency declaring
     * containment by an IEgressOccupiable.
     */
    public static final TypedProp<IEgressOccupiable> PROP_ROOM = TypedProps.build("QueueService.ROOM", IEgressOccupiable.class)
        .attrStoreAsTopologyDirect(PROP_TYPES)
        .attrGetter(QueueService::getRoom, Stream.empty())
        .attrSetter(QueueService::setRoom, null)
        .attrDependency(roomProp -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
        .attrSurrogateEquals(null)
        .attrFinish();
    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.newTagsProp(PROP_TYPES);
    /**
     * Reads and writes go through isVisible and setVisible, so the value lives in d_visible rather
     * than d_props.
     */
    public static DisplayProp<Boolean> VISIBILITY = PROP_TYPES
        .storeAsPlainOldData(MerlinData.VISIBILITY)
        .attrGetter(QueueService::isVisible, Stream.empty())
        .attrSetter(QueueService::setVisible, null)
        .attrSurrogateEquals(null)
        .attrFinish();

    private PropertySet d_props = new PropertySet();
    private boolean d_visible;
    /**
     * Transient and skipped for dependencies, so the room survives only through writeTopology and
     * readTopology.
     */
    @SkipDep
    private transient IEgressOccupiable d_room;

    /**
     * Fills d_props directly, so construction fires no change events; wait becomes the
     * service-time distribution.
     */
    public QueueService(String name, Point3d loc, IDistributedVal<UnitDouble> wait, IEgressOccupiable room, Vector3d normal) {
        super(name);
        d_props.set(PROP_LOC, loc);
        d_props.set(PROP_TIME, wait);
        d_props.set(PROP_NORMAL, normal);
        d_visible = true;
        d_room = room;
    }

    @Override
    public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
        return PROP_TYPES;
    }

    public Point3d getLocation() {
        return get(PROP_LOC);
    }

    public void setLocation(Point3d loc) {
        set(PROP_LOC, loc);
    }

    public Vector3d getNormal() {
        return get(PROP_NORMAL);
    }

    public IDistributedVal getServiceTime() {
        return get(PROP_TIME);
    }

    public void setServiceTime(IDistributedVal time) {
        set(PROP_TIME, time);
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }

    /**
     * Compares by reference and fires PROP_ROOM only when the room really changes.
     */
    private void setRoom(IEgressOccupiable room) {
        if (d_room != room) {
            d_room = room;
            changedEvt(PROP_ROOM);
        }
    }

    @Override
    public void setGeom(IGeomNode geom) {
        setGeom(geom.flatten().getLocalGeom());
    }

    /**
     * Unlike the path node, no pause is opened here; geometry of any other type is ignored.
     */
    public void setGeom(IGeom geom) {
        if (geom instanceof QueueServiceGeom sgeom) {
            setLocation(sgeom.location);
        } else if (geom instanceof Point point) {
            setLocation(point.loc);
        }
    }

    @Override
    public IGeomNode getGeom() {
        IGeom geom;
        // A service that belongs to a domain gets the filled circle, and a detached one gets the
        // outline only.
        if (getDomain() != null) {
            geom = getSolidServiceGeom();
        } else {
            geom = getHollowServiceGeom();
        }
        return GeomNodeUtil.newNode(geom);
    }

    public IGeom getSolidServiceGeom() {
        return new QueueServiceGeom(getRoom(), getNormal(), getLocation(), true);
    }

    public IGeom getHollowServiceGeom() {
        return new QueueServiceGeom(getRoom(), getNormal(), getLocation(), false);
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        // Without Merlin display props, nothing is drawn.
        if (!(props instanceof IMerlinDispProps globalProps)) {
            return DisplayGeom.EMPTY;
        }
        IGeomNode geom = getGeom();
        PropsBuilder qsProps = new PropsBuilder();
        IPrimProps eprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, Color.BLACK, 1.0f);
        qsProps.add(eprops);
        if (getDomain() != null) {
            // Requires the parent in the domain hierarchy to be a QueueObject, whose colour and
            // opacity set the face fill.
            QueueObject parent = (QueueObject) ((MerlinData) getDomain()).hierarchy.getParent(this);
            var baseColor = parent.getColor();
            var opacity = parent.getOpacity();
            IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, null, baseColor, opacity);
            qsProps.add(fprops);
        }
        // A black vertex of size 8 marks the centre on top of the edge and face props.
        qsProps.add(new IPrimProps.Vertex(Color.BLACK, 8));
        return new DisplayGeom(geom, qsProps);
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
        // Holds at most one connection: the room, or an empty list while unlinked.
        return d_room != null ? Arrays.asList(d_room) : Collections.EMPTY_LIST;
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        return d_room == null;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        if (conn == d_room) {
            // Room and normal are reset inside one pause, so the normal returns to +Z together
            // with the unlink.
            try (var paused = openPause()) {
                setRoom(null);
                set(PROP_NORMAL, GeomConstants.VEC3D_ZPOS);
            }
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

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Assigns the field directly, so reading the topology fires no PROP_ROOM event.
        d_room = (IEgressOccupiable) ois.readObject();
    }

    @Override
    public boolean updateTopo() {
        // Expects to run from a cleared topology, with no room linked yet.
        assert d_room == null;

        // Probes a 2e-6 long vertical segment centred on the location; a service at z = 0.0 probes
        // from 0.000001 down to -0.000001.
        GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData) getDomain(), new Point3d(getLocation().x, getLocation().y, getLocation().z + 1e-6),
            new Point3d(getLocation().x, getLocation().y, getLocation().z - 1e-6), 1);
        if (room != null) {
            // Location, normal and room are written inside one pause so that they change together.
            try (var paused = openPause()) {
                setToPropertySet(PROP_LOC, room.p);
                set(PROP_NORMAL, room.faceNormal);
                setRoom(room.room);
            }
        }
        // Reports true whether or not a room was found.
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // Path-finding treats the service as its single location, whatever point is projected.
        return getLocation();
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return getLocation();
    }

    /** Geometry is a circle with a diameter of 0.5 */
    private static class QueueServiceGeom extends GeomUtil.ACircleGeometry {
        private static final long serialVersionUID = 6888058928107634877L;
        private static final double RADIUS = 0.25;

        /**
         * Carried into every copy made by the transform methods so that moved geometry keeps its
         * filled or hollow style.
         */
        private final boolean d_solid;

        public QueueServiceGeom(IEgressOccupiable room, Vector3d normal, Point3d location, boolean solid) {
            super(room, normal, location, RADIUS, solid);
            d_solid = solid;
        }

        @Override
        protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double radius) {
            // A null find means the new spot is over no room, so the copy has no room and a +Z
            // normal; otherwise it takes the found room and face normal.
            if (find == null) {
                return new QueueServiceGeom(null, GeomConstants.VEC3D_ZPOS, newLoc, d_solid);
            } else {
                return new QueueServiceGeom(find.room, find.faceNormal, newLoc, d_solid);
            }
        }

        @Override
        public void generateManipHandles(Consumer<? super IHandle> handles) {
            // Dragging uses the shared location handle in AREA mode.
            handles.accept(new GeomUtil.LocationHandle(this, GeomUtil.LocationHandle.GEOM_TYPE.AREA));
        }

        @Override
        public GeomUtil.ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius) {
            // Builds the copy with the given room, normal and location while keeping the fill
            // style.
            return new QueueServiceGeom(room, normal, location, d_solid);
        }
    }
}
