/*
 * Groups blockage objects into a named composite. Additions are screened by one shared static
 * filter, which is built from this class and EgressBlockage, before they reach the parent
 * composite. newGroup creates sub-groups of this same class, so they apply the same screen. The
 * no-arg constructor and getNewGroupName supply localized default names.
 */
package merlin.data.egress.blockages;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;

import thunderheadeng.util.TypeFilter;

public class EgressBlockageComp extends GeomComposite<EgressBlockage> {

    private static final long serialVersionUID = 1L;

    private static final Predicate<IMerlinObj> s_filter = new TypeFilter<>(EgressBlockageComp.class, EgressBlockage.class);

    public EgressBlockageComp() {
        this(Intl.intl("Obstacles"));
    }

    public EgressBlockageComp(String name) {
        super(name);
    }

    @Override
    public Predicate<IMerlinObj> getFilter() {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name) {
        return new EgressBlockageComp(name);
    }

    @Override
    public void add(final IMerlinObj obj) {
        // Any object the filter rejects is dropped silently, with no error or event, instead of
        // being passed to super.add.
        if (!getFilter().test(obj)) {
            return;
        }
        super.add(obj);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("Obstacle Group");
    }

}
