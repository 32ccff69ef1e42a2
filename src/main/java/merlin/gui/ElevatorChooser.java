/*
 * Lets the user pick a set of elevators, offering only enabled elevators from md.elevators. When
 * an update event affects elevators, the current selection is passed to the callback.
 */
package merlin.gui;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

import thunderheadeng.util.Events;

/**
 * An ElevatorChooser undertakes to prompt the user to select one or more
 * elevators.
 */
public class ElevatorChooser extends SetChooser<Elevator> {
    private static final long serialVersionUID = 1L;

    private Consumer<Collection<Elevator>> d_onEventUpdate;

    public ElevatorChooser( MerlinData md, Consumer<Collection<Elevator>> onEventUpdate ) {
        super( md, Intl.intl( "Elevators" ), "any", 5, srcFromRoot( md, md.elevators, Elevator.class, el -> el.isEnabled() ));
        d_onEventUpdate = onEventUpdate;
    }

    public void setElevators( Set<Elevator> elevators ) { setObjs( elevators ); }

    public Set<Elevator> getElevators() { return getObjs(); }

   @Override
    public void update( Events events ) {
       super.update( events );
       // The callback receives getObjs() after the base class has processed the same events.
       if (events.isAffected( Elevator.class )) d_onEventUpdate.accept( getObjs() );
    }

}
