/*
 * Builds a behavior action that sets one occupant-profile property to a chosen value, and keeps
 * that value consistent when model objects it refers to are deleted. The builder's own property
 * set holds the selected profile property under ChangeProfileProp.PROFILE_PROP and its value under
 * that property's own key; set() resets the old key when the selection changes, and create() reads
 * both keys. An observer registered in the constructor reacts to removed objects by taking a
 * dependency snapshot through RemoveValueRef, which places the value inside a temporary profile.
 * It then either clears the reference there and copies the result back, or falls back to the
 * property's default.
 */
package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

public class ChangeProfilePropActionBuilder
        extends
        ABehaviorActionBuilder
{

    private final IEventObserver d_updateRefsToRemovedListener;
    private final RemoveValueRef d_updateRefsToRemoved;
    /**
     * Reserved name for the throwaway profile built in RemoveValueRef; the removal observer
     * matches dependents on this name plus a null domain, so it acts only on links recorded for
     * this builder's value and not on those of profiles in the model.
     */
    private static final String s_tempProfName = "TempProf_23490872341";

    public ChangeProfilePropActionBuilder(
            MerlinData md
    )
    {

        super(md, Filters.accept(ChangeProfileProp.PROFILE_PROP));
        // Seeds the value for the initially selected property with that property's declared
        // default, so create() finds a value under that key from the start.
        TypedProp defProp = get(ChangeProfileProp.PROFILE_PROP).asProp();
        set(
                defProp,
                defProp.defVal
        );

        d_updateRefsToRemoved = new RemoveValueRef(this);

        // Runs on each application event batch; only removal of IMerlinObj instances leads to any
        // work.
        d_updateRefsToRemovedListener = events -> {

            IEventRecord<IMerlinObj> objEvts = events.getEvents(IMerlinObj.class);

            if (objEvts.hasRemovedObjs())
            {
                Set<IMerlinObj> removedObjs = objEvts.getRemovedObjs();

                // find any dependencies to the removed objects and see if we should update our property value

                MerlinDepSnapshot deps = new MerlinDepSnapshot(
                        md,
                        MerlinDepSnapshot.ALL_SCENARIOS,
                        removedObjs
                );

                // The snapshot calls RemoveValueRef.takeDepSnapshot, so when the stored value
                // refers to a removed object, that object's dependents include the temporary
                // profile.
                deps.takeSnapshot(d_updateRefsToRemoved);

                for (IMerlinObj removed : removedObjs)
                {

                    deps.getDependents(removed)
                        .stream()
                        .filter(dep -> {
                            IDirectDependent source = dep.source;
                            // Both checks are needed: the name alone could match a real profile,
                            // while the null domain marks a profile that is not part of the model.
                            return source instanceof OccProfile prof
                                    && (
                                            prof.getDomain() == null
                                                    && prof.getName().equals(s_tempProfName)
                                    );
                        })
                        .forEach(dep -> {

                            // A weak, replaceable link lets the callback null out the reference
                            // inside the temporary profile, and the repaired value is copied back.
                            // Any other link resets the current property's value to its default.
                            if (dep.link() == DLink.WEAK
                                    && dep.supportsReplacement())
                            {

                                OccProfile tempProf = (OccProfile) dep.source;

                                DepCallback.IReplaceDep replDep = dep.callback.replDep();
                                // Passing null as the replacement clears the reference to the
                                // removed object inside the temporary profile only; the builder's
                                // stored value changes in the next step.
                                replDep.replaceDependency(
                                        md,
                                        tempProf,
                                        removed,
                                        null
                                );

                                // update our changed value to match the temp profile's restored value

                                IProfileProp<?, ?> prop = get(ChangeProfileProp.PROFILE_PROP);
                                // d_props is this builder, so this stores the repaired value under
                                // the selected property's key, where create() reads it.
                                d_updateRefsToRemoved.d_props.set(
                                        prop.asProp(),
                                        tempProf.get(prop.asProp())
                                );

                            } else
                            {

                                // set to default value

                                IProfileProp<?, ?> curProp = get(ChangeProfileProp.PROFILE_PROP);
                                set(
                                        curProp.asProp(),
                                        curProp.getDefaultVal()
                                );
                            }
                        });
                }

            }

        };

        MerlinApp.getAppData()
                .getEvents()
                .addObserver(d_updateRefsToRemovedListener);

    }

    /**
     * Snapshot root for the removal observer: rather than tracing the value itself, it rebuilds
     * the value inside an OccProfile and lets that profile report the dependencies.
     */
    private static class RemoveValueRef
            implements
            IDirectDependent<MerlinData>
    {

        @SkipDep
        private final ChangeProfilePropActionBuilder d_props;

        private RemoveValueRef(
                ChangeProfilePropActionBuilder props
        )
        {
            d_props = props;
        }

        @Override
        public void takeDepSnapshot(
                DepList<MerlinData> deps
        )
        {
            TypedProp prop = d_props.get(ChangeProfileProp.PROFILE_PROP).asProp();

            // A fresh profile is built for each snapshot, so it carries the value stored at the
            // moment of the removal.
            OccProfile tempProf = new OccProfile();
            tempProf.setName(s_tempProfName);
            tempProf.set(
                    prop, // type
                    d_props.get(prop) // value
            );
            tempProf.takeDepSnapshot(deps);
        }

    }

    @Override
    public <T> void set(
            IPropertySet.Prop<T> prop,
            T val
    )
    {
        // Example: the selection moves from property A to B; A's stored value goes back to A's
        // default, then B is stored under PROFILE_PROP. The check compares references, so
        // reselecting A leaves its value alone, and a null previous selection has nothing to
        // reset.
        if (prop == ChangeProfileProp.PROFILE_PROP)
        {
            // when switching to a new profile, ensure that the selected value is unset

            IProfileProp<?, ?> prevProp = get(ChangeProfileProp.PROFILE_PROP);

            if (prevProp != val && prevProp != null)
            {
                set(
                        prevProp.asProp(),
                        prevProp.getDefaultVal()
                );
            }
        }

        super.set(
                prop,
                val
        );
    }

    @Override
    protected IBehaviorAction create(
            MerlinData md
    )
    {
        // Relies on a property being selected, which isValid reports; the value is read under that
        // property's own key.
        IProfileProp<?, ?> prop = get(ChangeProfileProp.PROFILE_PROP);
        return new ChangeProfileProp<>(
                prop,
                get(prop.asProp())
        );
    }

    /**
     * The selection and its value are left as they are.
     */
    @Override
    protected void reset()
    {
        // nothing!
    }

    @Override
    public boolean isValid()
    {
        return get(ChangeProfileProp.PROFILE_PROP) != null;
    }

    @Override
    protected String getName(
            MerlinData md
    )
    {
        // Builds a complete action on each call just to read its name; mustBeLast below does the
        // same.
        return create(md).getName();
    }

    @Override
    protected boolean mustBeLast(
            MerlinData md
    )
    {
        return create(md).mustBeLast();
    }

}
