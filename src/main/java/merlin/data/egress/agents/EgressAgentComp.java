/*
 * Group type for occupants (EgressAgent) that can nest further EgressAgentComp groups. Its filter
 * accepts only those two types, and new subgroups are created as the same class. Occupant profile
 * properties are never cached on the group. getGroupPath gives a slash-joined name path, and
 * cyclicEquals adds member-by-member comparison to the superclass check.
 */
package merlin.data.egress.agents;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class EgressAgentComp extends GeomComposite<EgressAgent> implements ICyclicSurrogate {
    static final long serialVersionUID = 1;

    /**
     * Package-visible aliases of the GeomComposite property keys.
     */
    static final TypedProp<Set<IMerlinObj>> CHILDREN = GeomComposite.CHILDREN;
    static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;

    public EgressAgentComp(String name) { super(name); }

    @Override
    public Composite<?> newGroup(String newName) { return new EgressAgentComp(newName); }

    /**
     * One shared filter instance serves every group.
     */
    private static final Predicate<IMerlinObj> s_filter = new TypeFilter(EgressAgent.class, EgressAgentComp.class);
    @Override public Predicate<IMerlinObj> getFilter() { return s_filter; }

    @Override
    protected boolean getCachingAllowed(TypedProp<?> p) {
        // Profile properties are never cached on the group.
        if (OccProfile.ALL_PROPS.contains(p)) return false;
        // Every non-profile property follows the GeomComposite caching rule.
        return super.getCachingAllowed(p);
    }

    @Override
    public String getNewGroupName() { return Intl.intl("Occupant Group"); }

    public String getGroupPath() {
        MerlinData md = (MerlinData)getDomain();
        if (md != null) {
            // Each element of the hierarchy path is cast to IMerlinObj and contributes its name. A
            // path of Root, Floor 1 and Group A yields "Root/Floor 1/Group A".
            Object[] objPath = md.hierarchy.getPath(this, md, false);
            return Arrays.stream(objPath).map(obj -> ((IMerlinObj)obj).getName()).collect(Collectors.joining("/"));
        }
        // Without a domain there is no hierarchy to walk, so the path is only this group's name.
        return getName();
    }

    @Override
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (comparable == this) return true;
        // The superclass test runs first. Children are compared only when it passes, and the same
        // comparedSet is passed on to the member comparison.
        if (!super.cyclicEquals(comparable, comparedSet)) return false;
        else if (comparable instanceof EgressAgentComp) {
            EgressAgentComp other = (EgressAgentComp) comparable;
            // Compare members.
            return theUtil.surrogateListsEqual(getChildren(), other.getChildren(), comparedSet);
        }
        else return false;
    }
}
