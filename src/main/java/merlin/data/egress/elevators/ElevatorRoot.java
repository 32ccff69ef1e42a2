/*
 * Root composite for elevators. It accepts only Elevator or ElevatorGroup objects and creates
 * ElevatorGroup instances as its groups. It owns the sequential generator used for elevator names.
 * readObject recreates the generator when a stream leaves it null, restoreFrom takes the generator
 * from another root while updates are paused, and clear resets the generator before removing
 * children.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.SequentialNameGen;

import thunderheadeng.util.TypeFilter;

public class ElevatorRoot extends GeomComposite< Elevator > {
  
  private static final long serialVersionUID = 342354923948723948L;
  
  /** the elevator name generator */
  private INameGenerator d_nameGen = new SequentialNameGen( Intl.intl( "Elevator" ), 2 );
  
  public ElevatorRoot() {
    super( Intl.intl( "Elevators" ));
  }
  
  private void readObject( ObjectInputStream in ) 
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // A stream written without this field leaves it null, so a fresh generator is made with the
    // same settings as the field initializer.
    if ( null == d_nameGen ) {
      d_nameGen = new SequentialNameGen( Intl.intl( "Elevator" ), 2 );
    }
  }
  
  public INameGenerator getNameGen() { return d_nameGen; }
  
  @Override public void restoreFrom( Object obj ) {
    // Objects that are not an ElevatorRoot are ignored entirely, and no updates are paused for
    // them.
    if ( obj instanceof ElevatorRoot er ) {
      pauseUpdates();
      super.restoreFrom( obj );
      
      // The other root's generator instance is shared, not copied, so both roots continue the same
      // sequence.
      d_nameGen = er.d_nameGen;
      resumeUpdates();
    }
  }
  
  @Override public void clear() {
    d_nameGen.reset();
    super.clear();
  }
  @Override public void add( final IMerlinObj obj ) {
  	// This explicit type check runs before super.add and drops any other object without error.
  	if ( !( obj instanceof Elevator ) && !( obj instanceof ElevatorGroup ) ) {
  		return;
  	}
  	super.add( obj );
  }
  
  private static final Predicate< IMerlinObj > s_filter = 
      new TypeFilter<>( Elevator.class, ElevatorGroup.class );
  @Override public Predicate< IMerlinObj > getFilter() { return s_filter; }

  @Override public Composite<?> newGroup( String name ) { 
    return new ElevatorGroup( name );
  }

	@Override
	public String getNewGroupName() {
		return Intl.intl( "Elevator Group" );
	}

}
