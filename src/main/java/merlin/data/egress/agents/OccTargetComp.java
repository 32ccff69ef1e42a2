/*
 * Groups occupant targets into a named composite whose filter admits OccTarget and nested
 * OccTargetComp objects, and whose new subgroups are built as the same type with localized names.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

/**
 * Collection of occupant targets
 * 
 */
public class OccTargetComp extends GeomComposite<OccTarget> {
    private static final long serialVersionUID = 1L;
    
    /**
     * One filter instance is shared by all groups and accepts both the target class and this group
     * class.
     */
    private static final Predicate<IMerlinObj> s_filter = new TypeFilter(OccTarget.class, OccTargetComp.class);
    
    public OccTargetComp() {
        // The default name is localized.
        this(Intl.intl("Occupant Targets"));
    }

    public OccTargetComp(String name) {
        super(name);
    }

    @Override
    public Predicate<IMerlinObj> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new OccTargetComp(name);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Occ Target Group");
    }
}
