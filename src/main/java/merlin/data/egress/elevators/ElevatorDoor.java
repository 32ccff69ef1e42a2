package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Door between an elevator room and a level room. Its width is read-only, and while disabled it
 * refuses connections to non-elevator rooms.
 */
public class ElevatorDoor extends EgressDoor implements IElevatorComp {
  
  //<editor-fold defaultstate="collapsed" desc="statics">
  static final long serialVersionUID = 234111234908734L;
  
  /**
   * Inherits every door property except WIDTH, which is redefined below as a read-only value
   * derived from the boundary.
   */
  public static final PropertyDefs< ElevatorDoor > PROP_TYPES = PropertyDefs.defsInheritStorageAndProps( 
      ElevatorDoor.class, null, EgressDoor.PROP_TYPES, Filters.< TypedProp<?> >reject( EgressDoor.WIDTH ));
  
  static final TypedProp< ConnectedComps >	CONNECTED_COMPS = 
      EgressDoor.CONNECTED_COMPS;
  static final TypedProp< Collection< Pair< IEgressComp, IEgressComp.ConflictType > > > CONFLICTS =
		EgressDoor.CONFLICTS;
  
  static final TypedProp< AttachedEdges >   ATTACHED_EDGES = 
      EgressDoor.ATTACHED_EDGES;
  
  // width is read-only for elevator doors
  public static final DisplayProp< UnitDouble > WIDTH = 
      PROP_TYPES.storeAsReadOnly( EgressDoor.WIDTH )
      .attrGetter( EgressDoor::getUDWidth, Stream.of( EgressDoor.BOUNDARY ))
      .attrFinish();
  
  /**
   * Exposes the last disconnected room as a property, so changes to it go through the change-event
   * path.
   */
  static final TypedProp< EgressRoom > DISCONNECTED_ROOM = 
      TypedProps.< ElevatorDoor, EgressRoom >build( "EgressRoom.DISCONNECTED_ROOM", EgressRoom.class, null )
      .attrStoreAsPlainOldData( PROP_TYPES )
      .attrGetter( ElevatorDoor::getDisconnectedRoom, Stream.empty() )
      .attrSetter( ElevatorDoor::setDisconnectedRoom, null )
      .attrSurrogateEquals( null )
      .attrFinish();
  //</editor-fold>
  
  /** @deprecated moved to the enabled state when older files are read */
  @Deprecated 
  private boolean d_enabled;
  
  /** the non-elevator room this elevator door was last disconnected from */
  @SkipDep // skip default field graphing, handled manually
  private EgressRoom d_disconnectedRoom;
  
  //<editor-fold defaultstate="collapsed" desc="constructors">
  public ElevatorDoor( EgressDoor door ) { 
    this( door.getName(), door.getRoom1(), door.getRoom2(), door.getEdge1(), 
        door.getEdge2(), door.getBoundary() );
  }
  
  public ElevatorDoor( String name, IEgressOccupiable comp1, IEgressOccupiable comp2, 
      LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary ) {
    super( name, comp1, comp2, attachedEdge1, attachedEdge2, boundary );
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="serialization">
  private void readObject( ObjectInputStream in ) 
      throws ClassNotFoundException, IOException {
    in.defaultReadObject();
    
    // Streams older than VER_0177 kept the enabled flag in this deprecated field. Move it into the
    // enabled state and clear the field so it is never read again.
    if ( MerlinOIS.isPrior( in, MerlinIO.Version.VER_0177 ) ) {
      setEnabled( d_enabled );
      d_enabled = false;
    }
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="overrides">  
  @Override
  public boolean hasOpenSpots( Class< ? extends IEgressObj > type ) {
    // allow vertical connections regardless
    if ( !ElevatorRoom.class.isAssignableFrom( type ) && !isEnabled() ) {
      // disconnected elevator door
      return false; 
    }
    // Elevator room types always get here. Other types get here only while the door is enabled.
    return super.hasOpenSpots( type );
  }
  
  @Override
  public void connectTo( IEgressObj obj ) {
    // allow vertical connections regardless
    if ( !( obj instanceof ElevatorRoom ) && !isEnabled() ) {
      return;  // cannot be connected to non-elevator room if disabled
    }
    super.connectTo( obj );
  }
  
  @Override
  public void disconnectFrom( IEgressObj obj ) {
    // allow vertical connection regardless
    if ( !( getRoom1() instanceof ElevatorRoom ) || !( getRoom2() instanceof ElevatorRoom )) {
      // This branch runs unless the door joins two elevator rooms. The elevator side is never
      // detached, and a regular room is recorded through its setter, with a change event, as the
      // last disconnected room.
      if ( obj instanceof ElevatorRoom ) {
        return;  // cannot disconnect from elevator room if not vertical
      } else if ( obj instanceof EgressRoom ) {
        setDisconnectedRoom( ( EgressRoom ) obj );
      }
    }
    // A door linking two elevator rooms may be disconnected from either side without restriction.
    super.disconnectFrom( obj );
  }
  
  @Override
  public boolean getModificationsAllowed() { return false; }

  @Override
  public PropertyDefs< ? extends IMerlinObj > getAllLocalProperties() {
    return PROP_TYPES;
  }
  //</editor-fold>

  /**
   * Returns the non-elevator room this elevator door was last disconnected from
   * @return the disconnected non-elevator room, null if there is none
   */
  public EgressRoom getDisconnectedRoom() {
    return d_disconnectedRoom;
  }

  private void setDisconnectedRoom( EgressRoom room ) {
    // No change event when the room is unchanged, including null to null.
    if ( Objects.equals( d_disconnectedRoom, room )) return;
    
    d_disconnectedRoom = room;
    changedEvt( DISCONNECTED_ROOM );
  }
  
}
