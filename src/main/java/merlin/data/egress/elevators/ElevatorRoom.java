/*
 * Elevator room at one level of an elevator. It forbids occupants and edits, and treats its
 * elevator doors as its children. Its property table inherits EgressRoom's entries except ENABLED
 * and NAME, and NAME is redefined here with a derived fallback label. The DOORS property keeps the
 * room's topology, its child list and d_doors in step. getConnections adds every level room of the
 * parent Elevator to the stored connections.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

public class ElevatorRoom extends EgressRoom implements IElevatorComp {
  
  //<editor-fold defaultstate="collapsed" desc="statics">  
  static final long serialVersionUID = 723492347132409L;
  
  /**
   * ENABLED and NAME are excluded so that they are not inherited. NAME is stored again below as a
   * wrapper with its own getter.
   */
  public static final PropertyDefs< ElevatorRoom > PROP_TYPES = 
    PropertyDefs.defsInheritStorageAndProps( ElevatorRoom.class, null, EgressRoom.PROP_TYPES,
      Filters.< TypedProp<?> >reject( MerlinData.ENABLED, NamedMerlinObj.NAME ));
  
  static final TypedProp< AABox > GEOM_BOUNDS = 
      EgressRoom.GEOM_BOUNDS;
  static final TypedProp< Map< Class< ? extends IEgressObj >, Set< IEgressObj >> >
      PROP_TOPOLOGY = EgressRoom.PROP_TOPOLOGY;
  static final CompositeProp CAPACITY_PROPS = EgressRoom.CAPACITY_PROPS;
  
  // override name with different getter / setter behavior
  public static final DisplayProp< String > NAME = 
    ElevatorRoom.PROP_TYPES.storeAsWrapper( NamedMerlinObj.NAME )
    .attrGetter( obj -> {
      // A stored name always wins. Only when it is null is a "Level" label built from the floor's
      // working Z, converted to the model's length unit.
      String name = obj.getStoredName();
      if ( name == null ) {
        final MerlinData md = ( MerlinData ) obj.getDomain();
        if ( md != null ) {
          final Floor floor = ElevatorUtil.getFloor( ( MerlinData ) obj.getDomain(), obj );
          if ( floor != null ) {
            Unit lu = md != null ? 
                md.getUnitSystem().getLength() : 
                SI.METER;
            return String.format( 
                Intl.intl( "Level %s" ), 
                Global.format( floor.getWorkingZ().convert( lu )));
          }
        }
        // Reached when the room has no domain or ElevatorUtil finds no floor for it.
        return Intl.intl( "<Disconnected Level>" );
      }
      return name;
    }, Stream.of( STORED_NAME ))
    .attrSetter( NamedMerlinObj::setStoredName, null )
    .attrFinish();
  
  static final TypedProp< List< ElevatorDoor >> DOORS = 
      TypedProps.< ElevatorRoom, List< ElevatorDoor >>
          build( "ElevatorRoom.DOORS", theUtil.makeGeneric( List.class ), new ArrayList<>() )
      .attrStoreAsMutable( PROP_TYPES )
      .attrCloneValue(( room, doors ) -> {
        // Each door is cloned, so the copied list shares no door objects with the original room.
        List<ElevatorDoor> newDoors = new ArrayList<>( doors.size());
        for ( ElevatorDoor door : doors ) {
          ElevatorDoor newDoor = ( ElevatorDoor ) door.clone();
          newDoors.add( newDoor );
        }
        return newDoors;
      })
      .attrRestoreValue(( room, doors ) -> 
          new ArrayList< ElevatorDoor >( doors ))
      .attrGetter( obj -> obj.getElevatorDoors(), Stream.empty() )
      .attrSetter(
          ( prop, room, doors ) -> {
            // The pause is held by try-with-resources, so it is closed even if a disconnect or
            // connect throws partway through.
            try ( IDomainObject.EventPause paused = room.openPause() ) {
              // disconnect all current doors
              for ( ElevatorDoor oldDoor : room.getElevatorDoors() ) {
                // All old doors are detached and removed as children before any new door is added.
                // A door that appears in both lists is therefore disconnected and then
                // reconnected.
                room.disconnectFrom( oldDoor );
                room.removeChild( oldDoor );
              }
              
              // connect new doors
              for ( ElevatorDoor door : doors ) {
                room.connectTo( door );
                room.addChild( door );
              }
              
              // The field is replaced only after the loops, because the loop above iterates over a
              // view of the old d_doors. A copy is stored so that later changes to the caller's
              // list do not reach the room.
              room.d_doors = new ArrayList<>( doors );
              room.changedEvt( prop );
            }
          },
          ( prop, room, doors ) -> room.d_doors =
          new ArrayList< ElevatorDoor >( doors )
      )
      .attrSurrogateEquals( null )
      .attrFinish();
  //</editor-fold>
  
  /** elevator doors connected to this room */
  @SkipDep // handled manually
  private List< ElevatorDoor >	d_doors; // OWN / SER
  
  //<editor-fold defaultstate="collapsed" desc="constructors">
  public ElevatorRoom( EgressRoom room, Collection<ElevatorDoor> connectedDoors ) {
    // Only the name and model are taken from the source room. Its existing connections are not
    // carried over.
    this( room.getName(), room.getModel(), connectedDoors );
  }
  
  public ElevatorRoom(
      String name, 
      Model geometry,
      Collection<ElevatorDoor> connectedDoors
      ) {
    super( name, geometry );
    
    // d_doors is filled before connecting, so it holds exactly the doors passed in, as a copy of
    // that collection.
    d_doors = new ArrayList<>( connectedDoors );
    
    for ( ElevatorDoor door : connectedDoors ) {
      // Calls EgressRoom's connectTo directly, so no subclass override runs while the object is
      // still being constructed.
      super.connectTo( door ); // connect through the superclass only
    }
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="serialization">  
   
  private void readObject( ObjectInputStream in ) 
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
  }
  
  @Override
  public void readTopology( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
    // The inherited topology must be read first, because getDoors below depends on it.
    super.readTopology( ois );
    
    if ( d_doors.isEmpty() ) { // recover the elevator doors from the topology
      // An empty door list after reading is rebuilt from the ElevatorDoor instances found among
      // getDoors. A room that really has no doors stays empty.
      d_doors = new ArrayList<>( MerlinUtil.filter( getDoors(), ElevatorDoor.class ));
    }
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="api">
  public List< ElevatorDoor > getElevatorDoors() { 
    // This is a read-only view; callers change the doors through the DOORS property setter.
    return Collections.unmodifiableList( d_doors ); 
  }
  //</editor-fold>
  
  //<editor-fold defaultstate="collapsed" desc="overrides">
  @Override public boolean getOccupantsAllowed() { return false; }
  @Override public boolean getModificationsAllowed() { return false; }
  
  /**
   * Reporting itself as composite, with getChildren returning the doors, makes tree traversal
   * visit the elevator doors under this room.
   */
  @Override public boolean isComposite() { return true; } // iterate doors
  
  @Override // doors
  public Collection< ? extends IMerlinObj > getChildren() {
    return getElevatorDoors();
  }
  
  @Override public PropertyDefs< ? extends IMerlinObj > getAllLocalProperties() {
    return PROP_TYPES;
  }
  
  /** returns stored connections plus all level rooms of the parent elevator */
  @Override public Collection< ? extends IEgressObj > getConnections() { 
    // A fresh list is built on each call, so adding the level rooms never alters the stored
    // connections.
    List< IEgressObj > erTop = new ArrayList<>();
    erTop.addAll( super.getConnections());
    
    // return all levels of the elevator also as "connected"
    if ( getParent() instanceof Elevator parent ) {
      // When the parent is not an Elevator, only the stored connections are returned. The level
      // rooms are appended without removing duplicates.
      for ( ElevatorRoom elevatorRoom : 
          parent.getFloorLevelMap().values()) { // level mapping
        erTop.add( elevatorRoom );
      }
    }
    return erTop;
  }
  //</editor-fold>
  
}
