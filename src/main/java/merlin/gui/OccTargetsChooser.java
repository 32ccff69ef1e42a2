/*
 * Chooser for picking a set of occupant targets from the model, with each target's name resolved
 * inside the model's occupant target collection.
 */
package merlin.gui;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.Predicates;

/**
 * Chooser for occupant targets
 *
 */
public class OccTargetsChooser extends SetChooser<OccTarget> {

    private static final long serialVersionUID = 1L;

    public OccTargetsChooser(MerlinData md) {
        // With no filter given, every occupant target is offered.
        this(md, Predicates.alwaysTrue());
    }
    
    public OccTargetsChooser(MerlinData md, Predicate<? super OccTarget> filter) {
        super(md, Intl.intl("Occupant Targets"), Intl.intl("any"), 5,
                srcFromRoot(md, md.occTargets, OccTarget.class, filter));
    }
}
