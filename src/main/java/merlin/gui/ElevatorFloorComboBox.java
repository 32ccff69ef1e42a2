/*
 * Combo box of floors served by elevators, headed by a null entry labelled "Discharge Floor". The
 * supplier rebuilds the floor list each time it is invoked, from the given elevators or, when that
 * collection is null, from all elevators in the model. setElevators swaps in a new source for a
 * different elevator set.
 */
package merlin.gui;

import java.util.Collection;
import java.util.function.Supplier;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;

public class ElevatorFloorComboBox extends MerlinComboBox<Floor> {
    private static final long serialVersionUID = 1L;

    public ElevatorFloorComboBox( MerlinData md) {
        super( md, getFloorSource( md, md.elevators.flatten( Elevator.class) ) );
    }

    private static ObjSource<Floor> getFloorSource(MerlinData md, Collection<Elevator> elevators) {
        final Supplier<? extends Stream<? extends Floor>> getFloors = () -> {
            final Collection<Elevator> finalElevators
              = elevators == null ? md.elevators.flatten( Elevator.class) : elevators;
            // Only elevators with a domain count; their floors are deduplicated and sorted by
            // working Z, compared with a 1e-6 tolerance.
            final Stream<Floor> sortedFloors
               = finalElevators.stream()
                               .filter( e -> e.getDomain() != null ) // Ignore elevators that are not in a domain
                               .flatMap( e -> e.getFloorLevelMap().keySet().stream() )
                               .distinct()
                               .sorted( ( f1, f2 ) -> f1.getWorkingZ().compareTo( f2.getWorkingZ(), 1e-6 ));
            // The null entry is prepended so it is always the first option.
            return  Stream.concat( Stream.of((Floor) null ) ,sortedFloors);
        };

		return new ObjSource<>(
        				Floor.class,
        				(o, bc) -> {
        					// A null floor is labelled "Discharge Floor"; any other floor is named
        					// through MerlinUtil.getName.
        					if (o == null) return Intl.intl( "Discharge Floor" );

        					return MerlinUtil.getName(md.floors, o, bc);
        				},
        				o -> 0,
        				getFloors,
        				true
        		);
    }

   public void setElevators( MerlinData md, Collection<Elevator> elevators) {
       setSource( getFloorSource( md, elevators));
    }
}
