/*
 * Describes a behavior action that sends an occupant to a fixed point in a room and counts it as
 * arrived within a given radius. Location, room, room normal, radius and visibility are exposed
 * through property descriptors, and most setters compare before assigning so that unchanged values
 * fire no event. The room link is topology: it is written and read on its own, found by updateTopo
 * with a short vertical probe through the point, and broken by disconnectFrom. Geometry
 * round-trips through RoomLocationGeometry, and getDestination hands out an inner Destination that
 * reads this waypoint's current fields.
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
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;
import thunderheadeng.scene3d.text.RenderFont;
import thunderheadeng.scene3d.text.RenderString;
import thunderheadeng.scene3d.text.TextAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class GotoWaypoint extends NamedMerlinObj
    implements IBehaviorAction, IEgressObj, IDestinationAction, IDirectDependent<MerlinData>, IDisplayableTextSrc {
  static final long serialVersionUID = 1L;

  /**
   * Inherits the named-object and behavior-action properties but filters out the plain NAME
   * property, so PROP_NAME below can supply a derived name instead.
   */
  public static final PropertyDefs<GotoWaypoint> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(
      GotoWaypoint.class,
      PropertyDefs.none(),
      List.of(
          NamedMerlinObj.PROPS,
          IBehaviorAction.PROP_TYPES),
      Filters.reject(NamedMerlinObj.NAME));

  public static final DisplayProp<Boolean> PROP_VISIBILITY =
      PROP_TYPES.storeAsPlainOldData(MerlinData.VISIBILITY).attrGetter(GotoWaypoint::isVisible, Stream.empty()).attrSetter(GotoWaypoint::setVisible, null).attrSurrogateEquals(null).attrFinish();

  /**
   * Points are wrapped as UnitPoint3D in Geometry.LENGTH_UNIT before comparison, so the comparison
   * editor works with unit-aware coordinates.
   */
  @SuppressWarnings("null")

  public static final DisplayProp<Point3d> PROP_LOC = DisplayProps.build("WaypointGoal.LOC", Point3d.class, new Point3d(), Intl.intl("Location"), "")
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrGetter(GotoWaypoint::getLocation, Stream.empty())
      .<Point3d> attrSetter(GotoWaypoint::setLocation, null)
      .attrComparisonEditor(PropComparisons.factory().convert(pnt -> new UnitPoint3D(pnt, Geometry.LENGTH_UNIT), PropComparisons.factory().unitPoint3D(0)))
      .attrFinish();

  /**
   * Not a display property; its setter setRoomNormal uses Objects.equals, so a null normal is
   * handled and unchanged values fire nothing.
   */
  public static final TypedProp<Vector3d> PROP_ROOM_NORMAL = TypedProps.build("WaypointGoal.NORMAL", Vector3d.class, new Vector3d())
      .attrStoreAsPlainOldData(PROP_TYPES)
      .attrGetter(GotoWaypoint::getRoomNorm, Stream.empty())
      .attrSetter(GotoWaypoint::setRoomNormal, null)
      .attrSurrogateEquals(null)
      .attrFinish();

  /**
   * Stored as topology rather than plain data and tied to the containing IEgressOccupiable; its
   * setter compares rooms by identity.
   */
  @SuppressWarnings("null")
  public static final TypedProp<IEgressOccupiable> PROP_ROOM = TypedProps.build("WaypointGoal.ROOM", IEgressOccupiable.class, null)
      .attrStoreAsTopologyDirect(PROP_TYPES)
      .attrGetter(GotoWaypoint::getRoom, Stream.empty())
      .attrSetter(GotoWaypoint::setRoom, null)
      .attrDependency(prop -> Dependencies.newDependencyContainedBy(IEgressOccupiable.class))
      .attrSurrogateEquals(null)
      .attrFinish();

  /**
   * Defaults to 1.5 metres and is marked as a scenario property.
   */
  @SuppressWarnings("null")
  public static final DisplayProp<UnitDouble> PROP_ARRIVE_RADIUS = DisplayProps
      .build("WaypointGoal.ARRIVE_RADIUS", 
          new UnitDouble(1.5, SI.METER),
          Intl.intl("Arrival Radius"),
          "",
          0)
      .attrAddMarkers(MerlinData.SCENARIO_MARKER)
      .attrStoreAsPlainOldData(GotoWaypoint.PROP_TYPES)
      .attrGetter(GotoWaypoint::getArriveRadius, Stream.empty())
      .attrSetter(GotoWaypoint::setArriveRadius, null)
      .attrComparisonEditor(PropComparisons.factory().unitdouble(0))
      .attrFinish();

  /**
   * Uses the stored name when there is one; otherwise it builds "Goto" plus the formatted
   * location. It depends on STORED_NAME and PROP_LOC, so a change to either one refreshes it.
   */
  @SuppressWarnings("null")
  public static final DisplayProp<String> PROP_NAME = buildCustomNameProp(PROP_TYPES).attrGetter(wp -> {
    String name = wp.getStoredName();
    if (name == null) {
      name = String.format(Intl.intl("Goto %s"), format(((GotoWaypoint) wp).d_location));
    }
    return name;
  }, Stream.of(NamedMerlinObj.STORED_NAME, PROP_LOC)).attrFinish();


  private boolean d_visible = true;
  private Point3d d_location;
  private UnitDouble d_arriveRadius;
  /**
   * Transient, so it is left out of normal serialization; writeTopology and readTopology carry it
   * instead.
   */
  @SkipDep
  private transient IEgressOccupiable d_room;
  /**
   * Holds the face normal from the room search and is reset to +Z when the room disconnects.
   */
  private Vector3d d_normal;

  /**
   * Color for base geometry
   */
  private static final Color BASE_COLOR = Color.RED;
  /**
   * Offset from label origin in pixels.
   */
  private static final int TEXT_PADDING[] = {4, 4, 4, 4};
  /**
   * One shared instance for every waypoint label: a 2D font of size 12 (8 × 1.5).
   */
  private static final TextAttrs s_textAttrs = new TextAttrs(
      new RenderFont(8f*1.5f,
          RenderFont.Mode.MODE_2D),
      true);

  /**
   * Stores the arguments as given; it does not connect to the room or fire any event.
   */
  public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d roomNormal, UnitDouble arriveRad) {
    super(name);
    d_location = loc;
    d_room = room;
    d_normal = roomNormal;
    d_arriveRadius = arriveRad;
  }

  @Override
  public boolean mustBeLast() {
    return false;
  }

  @Override
  public boolean isTerminal() {
    return false;
  }

  @Override
  public boolean isImmediate() {
    return false;
  }

  @SuppressWarnings("null")
  private static String format(Point3d p) {
    Unit su = Geometry.LENGTH_UNIT;
    Unit du = (Unit) MerlinUtil.getDisplayUnitSupplier(0).apply(Geometry.LENGTH_UNIT);
    return String.format("(%.1f, %.1f, %.1f) %s",
        UnitDouble.convert(p.x, su, du),
        UnitDouble.convert(p.y, su, du),
        UnitDouble.convert(p.z, su, du),
        du.toString());
  }

  @Override
  public boolean isVisible() {
    return d_visible;
  }

  @Override
  public void setVisible(boolean visible) {
    if (d_visible != visible) {
      d_visible = visible;
      changedEvt(PROP_VISIBILITY);
    }
  }

  @Override
  public Point3d astarProject(IEgressObj capability, Point3d org) {
    return d_location;
  }

  @Override
  public Point3d astarGetSharedPt(IEgressObj adjacentComponent) {
    return d_location;
  }

  /**
   * Allows the action to be placed only under a Behavior parent.
   */
  public boolean accept(@SuppressWarnings("unused") MerlinData domain, @SuppressWarnings("unused") Composite<?> newParent) {
    return newParent instanceof Behavior;
  }

  @Override
  public void writeTopology(ObjectOutputStream oos) throws IOException {
    oos.writeObject(d_room);
  }

  @Override
  public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    d_room = (IEgressOccupiable) ois.readObject();
  }

  @Override
  public void connectTo(IEgressObj conn) {
    // Connecting needs no work here; the room link is set by setLocation and updateTopo.
    if (conn instanceof IEgressOccupiable) {
      // nothing to do
    }
  }

  @Override
  public void disconnectFrom(IEgressObj conn) {
    // Acts only when the caller is the current room, compared by identity. It then clears the
    // room, restores the +Z normal and fires a room change.
    if (conn == d_room) {
      d_room = null;
      d_normal = GeomConstants.VEC3D_ZPOS;
      changedEvt(PROP_ROOM);
    }
  }

  @Override
  public Class<? extends IEgressObj>[] getTopoTypes() {
    return new Class[] {IEgressOccupiable.class};
  }

  @Override
  public Collection<? extends IEgressObj> getConnections() {
    // Returns either no connections or exactly one, the room.
    return d_room == null ? Collections.emptyList() : Arrays.asList(d_room);
  }

  @Override
  public boolean hasOpenSpots(Class<? extends IEgressObj> cls) {
    // Reports a free slot for any class whenever no room is linked; cls is not consulted.
    return d_room == null;
  }

  @Override
  public boolean updateTopo() {
    GeomUtil.FindResult room = GeomUtil.findRoom(
        (MerlinData) getDomain(),
        new Point3d(d_location.x, d_location.y, d_location.z+1e-6),
        new Point3d(d_location.x, d_location.y, d_location.z-1e-6),
        1);
    if (room != null) {
      d_room = room.room;
      d_normal = room.faceNormal;
      d_location = room.p;
      changedEvt(PROP_ROOM, PROP_ROOM_NORMAL, PROP_LOC);
    }
    return true;
  }

  @Override
  public IDestination getDestination() {
    // Builds a new Destination on each call; because equality goes by field values, two calls
    // still compare equal.
    return new Destination();
  }

  @Override
  public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
    return PROP_TYPES;
  }

  public Point3d getLocation() {
    return d_location;
  }

  public void setLocation(Point3d p) {
    // Requires a non-null current location. Pausing updates batches the TOPOLOGY and PROP_LOC
    // events; the room field itself is not changed here.
    if (!d_location.equals(p)) {
      pauseUpdates();
      d_location = p;
      changedEvt(MerlinData.TOPOLOGY);
      changedEvt(PROP_LOC);
      resumeUpdates();
    }
  }

  @SuppressWarnings("null")
  protected void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc) {
    d_location = loc;
    if (room != d_room) {
      if (getDomain() != null) {
        if (d_room != null) {
          d_room.disconnectFrom(this);
          disconnectFrom(d_room);
        }
        if (room != null) {
          room.connectTo(this);
        }
      }
      d_room = room;
    }
    d_normal = roomNorm;
    changedEvt(PROP_ROOM, PROP_ROOM_NORMAL, PROP_LOC);
  }

  public IEgressOccupiable getRoom() {
    return d_room;
  }

  public Vector3d getRoomNorm() {
    return d_normal;
  }

  public UnitDouble getArriveRadius() {
    return d_arriveRadius;
  }

  public void setArriveRadius(UnitDouble arriveRad) {
    // Requires a non-null current radius.
    if (!d_arriveRadius.equals(arriveRad)) {
      d_arriveRadius = arriveRad;
      changedEvt(PROP_ARRIVE_RADIUS);
    }
  }

  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getWaypointGeom());
  }

  public IGeom getWaypointGeom() {
    // Passes the radius as a plain double in Geometry.LENGTH_UNIT.
    @SuppressWarnings("null")
    IGeom geom = new RoomLocationGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
    return geom;
  }

  @Override
  public void setGeom(IGeomNode geom) {
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom(IGeom geom) {
    // A RoomLocationGeometry restores radius, room, normal and location under a single pause. A
    // bare Point moves only the location, and any other geometry is ignored.
    if (geom instanceof RoomLocationGeometry) {
      RoomLocationGeometry wgeom = (RoomLocationGeometry) geom;
      pauseUpdates();
      setArriveRadius(new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
      setLocation(wgeom.room, wgeom.normal, wgeom.location);
      changedEvt(MerlinData.TOPOLOGY);
      resumeUpdates();
    } else if (geom instanceof Point) {
      setLocation(((Point) geom).loc);
    }
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    // Draws black stippled edges 2 px wide, red faces and black vertices of size 8.
    IGeomNode geom = getGeom();
    PropsBuilder gprops = new PropsBuilder();
    gprops.add(new IPrimProps.Edge(Color.BLACK, 2.0, IPrimProps.DEF_STIPPLE, 0));
    gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
    gprops.add(new IPrimProps.Vertex(Color.BLACK, 8.0));
    return new DisplayGeom(geom, gprops);
  }

  @SuppressWarnings("null")
  private int getIndex() {
    Object parent = getParent();
    if (parent == null) {
      return -1;
    } else if (parent instanceof Behavior) {
      return ((Behavior)parent).indexOf(this);
    } else {
      return -1;
    }
  }

  @SuppressWarnings("null")
  public List<RenderString> getStrings(IDisplayProps displayProps) {
    // The label is 1-based, so the action at index 2 shows "3"; outside a Behavior the label is
    // empty. Text color comes from IMerlinDispProps when available, otherwise white.
    int ix = getIndex();
    String lbl = ix >= 0 ? Integer.toString(ix+1) : "";
    return List.of(
        new RenderString(
            lbl,
            displayProps instanceof IMerlinDispProps ?
                ((IMerlinDispProps) displayProps).getTextColor(this)
                : Color.WHITE,
            Util.translateMat(getLocation()),
            RenderString.Justification.LEFT,
            GeomConstants.PNT3D_ORIGIN,
            TEXT_PADDING,
            null,
            null));
  }

  public TextAttrs getAttrs() {
    return s_textAttrs;
  }

  /**
   * Combines location, radius and visibility with a multiplier of 31; room and normal are left
   * out.
   */
  private int surrogateHashCode() {
    int hash = 7;
    hash = 31 * hash + theUtil.hashCode(getLocation());
    hash = 31 * hash + theUtil.hashCode(getArriveRadius());
    hash = 31 * hash + theUtil.hashCode(isVisible());
    return hash;
  }

  /**
   * Used by PROP_ROOM. It swaps the room by identity without connecting or disconnecting either
   * side.
   */
  private static void setRoom(TypedProp<IEgressOccupiable> prop, GotoWaypoint obj, IEgressOccupiable val) {
    if (obj.d_room != val) {
      obj.d_room = val;
      obj.changedEvt(prop);
    }
  }

  private static void setRoomNormal(TypedProp<Vector3d> prop, GotoWaypoint obj, Vector3d val) {
    if (!Objects.equals(obj.d_normal, val)) {
      obj.d_normal = val;
      obj.changedEvt(prop);
    }
  }

  @SuppressWarnings("null")
  public class Destination implements IDestination {
    @Override
    public boolean equals(Object obj) {
      // Location, radius and normal must be non-null on the other waypoint; the room is compared
      // null-safely.
      return obj == this ||
          obj instanceof Destination &&
          ((Destination)obj).getWaypoint().d_location.equals(d_location) &&
          ((Destination)obj).getWaypoint().d_arriveRadius.equals(d_arriveRadius) &&
          ((Destination)obj).getWaypoint().d_normal.equals(d_normal) &&
          Objects.equals(((Destination)obj).getWaypoint().d_room, d_room);
    }

    @Override
    public int hashCode() {
      // Sums the hashes of the same fields that equals checks and XORs the result with a constant,
      // which keeps it consistent with equals.
      return 0xFA9832F ^ (d_location.hashCode() + d_arriveRadius.hashCode() + d_normal.hashCode() + Objects.hashCode(d_room));
    }

    protected GotoWaypoint getWaypoint() {
      return GotoWaypoint.this;
    }

    @Override
    public IUnreachable getUnreachable(IEgressComp extSegment) {
      // Returns null when the segment is connected to this waypoint. Otherwise it returns a
      // reporter that builds a critical SimError naming the source.
      if (MerlinUtil.isConnected(extSegment, GotoWaypoint.this)) {
        return null;
      } else {
        return new IUnreachable() {
          @Override
          public SimError getError(IMerlinObj source) {
            String name = MerlinUtil.getName(source);
            return new SimError(SimError.Level.CRITICAL,
                String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name),
                String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name),
                source,
                GotoWaypoint.this);
          }
        };
      }
    }

    @Override
    public Collection<? extends IEgressComp> getExitComponents() {
      // Returns the linked room as the only exit component, or an empty list when there is no
      // room.
      return d_room == null ? Collections.emptyList() : Arrays.asList((IEgressComp)d_room);
    }
  }
}
