package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

/**
 * This class defines a group container for profiles.
 * It also holds a {@link #NO_CHANGE} profile that is not
 * a member of the group.
 */
public class OccProfileComp extends Composite<OccProfile> {
    static final long serialVersionUID = 1L;

    @SkipDep
    public OccProfile NO_CHANGE;

    @SkipDep
    public OccProfile DEFAULT;

    /**
     * Only this constructor adds the Default member and builds NO_CHANGE. The named constructor,
     * used by newGroup, leaves both null.
     */
    public OccProfileComp() {
        this(Intl.intl("Profiles"));
        addDefault();
        initNoChangeProfile();
    }

    public OccProfileComp(String name) {
        super(name);
    }

    private static final Predicate<IMerlinObj> s_filter
            = new TypeFilter(OccProfile.class, OccProfileComp.class);
    @Override
    public Predicate<IMerlinObj> getFilter() { return s_filter; }

    @Override
    public Composite<?> newGroup(String newName) { return new OccProfileComp(newName); }
    
    public void addDefault() {
        // Each call replaces DEFAULT. An earlier default stays in the group unless removed.
        DEFAULT = new OccProfile();
        DEFAULT.set(OccProfile.PROP_NAME, Intl.intl("Default"));
        add(DEFAULT);
    }
    
    /**
     * Creates the {@link #NO_CHANGE} profile. It is not added to this group.
     */
    private void initNoChangeProfile() {
        NO_CHANGE = new OccProfile();
        NO_CHANGE.setName(Intl.intl("No Change"));
        NO_CHANGE.set(OccProfile.PROP_NO_CHANGE, true);
    }

    public void loadFrom(OccProfileComp profComp) {
        // Updates are paused so listeners never see the half-loaded state; every path must reach
        // resumeUpdates.
        pauseUpdates();
        super.loadFrom(profComp);
        // A loaded group is never left empty.
        if (isEmpty()) addDefault();
        // Take the no change profile from the source group.
        NO_CHANGE = profComp.NO_CHANGE;
        // Sources made by the named constructor have no NO_CHANGE, so one is built here.
        if (NO_CHANGE == null) {
            initNoChangeProfile();
        }
        resumeUpdates();
    }
    @Override
    public void loadFrom(Composite<OccProfile> obj) {
        // The assert only runs with -ea. Otherwise a wrong type fails at the cast with
        // ClassCastException.
        assert (obj instanceof OccProfileComp);
        loadFrom((OccProfileComp) obj);
    }

    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        // Reset always restores a Default profile, and NO_CHANGE is kept.
        addDefault();
        resumeUpdates();
    }

    @Override
    public String getNewGroupName() { return Intl.intl("Profile Group"); }
}
