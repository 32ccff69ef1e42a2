/*
 * Composite holding elevators, screened by one shared TypeFilter built from the Elevator class
 * alone.
 */
package merlin.data.egress.elevators;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

public class ElevatorGroup extends GeomComposite< Elevator > {
  
  private static final long serialVersionUID = 112111235934383234L;
  
  public ElevatorGroup( String name ) { super( name ); }
  
  private static final Predicate< IMerlinObj > s_filter = 
      new TypeFilter<>( Elevator.class );
  @Override public Predicate< IMerlinObj > getFilter() { return s_filter; }

  /**
   * Returns null, so this group provides no factory for creating sub-groups of its own.
   */
  @Override public Composite<?> newGroup( String name ) { return null; }


}
