/*
 * Collects the scenario helpers used around model objects and their properties. They sort display
 * props and scenarios, and test whether the active scenario overrides a property. They also
 * compute and apply per-selection override state, and convert between display props, where a
 * CompositeProp stands for its wrapped props, and storage props, which are the leaves. Override
 * state is built in storage form by getScenarioOverrideState, collapsed for display by toDisplay,
 * expanded back by toStorage, and written by applyScenarioOverrideState under a write lock as one
 * undo step. Other helpers switch the active scenario for a callback and then restore it, and name
 * outputs and Monte Carlo variations.
 */
package merlin.data.scenario;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinData.ReadLock;
import merlin.data.MerlinData.WriteLock;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.property.PropertyDefs.ScenarioProps;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ScenarioUtil {
    /**
     * Compares display names ignoring case, so two props whose names differ only in case compare
     * as equal.
     */
    public static final Comparator<IDisplayProp<?>> PROP_SORTER = (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());

    /**
     * Copies the set into a new list before sorting, so the caller's set is left untouched.
     */
    public static List<IDisplayProp<?>> sortAvailableDisplayProps(Set<IDisplayProp<?>> props) {
        List<IDisplayProp<?>> allProps = new ArrayList<>(props);
        allProps.sort(PROP_SORTER);
        return allProps;
    }

    public static List<IDisplayProp<?>> getSortedAvailableDisplayProps(IMerlinObj obj) {
        return sortAvailableDisplayProps(getSupportedScenarioProps(obj, ScenarioProps.DISPLAY));
    }

    /**
     * Puts the default scenario first and orders the rest by name, ignoring case. For example,
     * default, "beta", "Alpha" sorts to default, "Alpha", "beta".
     */
    public static final Comparator<Scenario> SCENARIO_SORTER = (o1, o2) -> {
        if (o1.isDefault()) return o2.isDefault() ? 0 : -1;
        else if (o2.isDefault()) return 1;
        else {
            final String n1 = o1.get(Scenario.NAME), n2 = o2.get(Scenario.NAME);
            return n1.compareToIgnoreCase(n2);
        }
    };

    /**
     * Returns false when the active scenario is the default or obj is null. Otherwise it returns
     * true if the active scenario overrides prop on obj, or overrides any prop wrapped by a
     * composite prop, or, for a composite object, overrides prop on any child, checked
     * recursively.
     */
    public static boolean isLabelActiveOverride(MerlinData md, IMerlinObj obj, Object prop) {
        final Scenario active = md.scenarios.getActive();
        if (active.isDefault() || obj == null) {
            return false;
        }
        // Recursing through CompositeProp.props means nested composites count as overridden when
        // any of their leaves is.
        boolean locallyOverriden = active.isOverridden(obj, prop) || (prop instanceof CompositeProp cprop && cprop.props.stream().anyMatch(wrappedProp -> isLabelActiveOverride(md, obj, wrappedProp)));
        if (locallyOverriden) return true;
        if (obj.isComposite()) {
            for (IMerlinObj child : obj.getChildren()) {
                if (isLabelActiveOverride(md, child, prop)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flattens the selection, skips objects without scenario support and stops at the first
     * object/prop pair that is overridden.
     */
    public static boolean isLabelActiveOverride(MerlinData md, Collection<? extends IMerlinObj> objs, Collection<?> props) {
        if (md.scenarios.getActive().isDefault()) return false;
        for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
            if (getScenariosSupported(obj)) {
                for (Object prop : props) {
                    if (isLabelActiveOverride(md, obj, prop)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Expands composite props to their leaves before testing membership, so state must be in
     * storage form. Entries that are not IDisplayProp are ignored.
     */
    public static boolean isMixedOverrides(MixedOverrideState state, Collection<Object> props) {
        if (props == null) return false;
        return !state.mixed().isEmpty() &&
                toStorage(props.stream().filter(p -> p instanceof IDisplayProp<?>).map(p -> (IDisplayProp<?>) p)).anyMatch(p -> state.mixed().contains(p));
    }

    /**
     * Maps each wrapped prop to the composite directly containing it, walking nested composites
     * level by level. Unwrapped props get no entry, and a prop wrapped by two composites keeps the
     * later one.
     */
    private static Map<Object, CompositeProp> getWrappedProps(Collection<? extends IDisplayProp<?>> supportedDisplayProps) {
        Map<Object, CompositeProp> wrappedProps = new LinkedHashMap<>();
        Deque<Object> propStack = new ArrayDeque<>(supportedDisplayProps);
        while (!propStack.isEmpty()) {
            Object prop = propStack.removeFirst();
            if (prop instanceof CompositeProp cprop) {
                cprop.props.forEach(wrapped -> wrappedProps.put(wrapped, cprop));
                propStack.addAll(cprop.props);
            }
        }
        return wrappedProps;
    }

    /**
     * overrides holds props overridden on every selected object, and mixed holds props overridden
     * on some objects but not others. Both sets must keep insertion order.
     */
    public static record MixedOverrideState(Set<IDisplayProp<?>> overrides, Set<IDisplayProp<?>> mixed) {
        public static final MixedOverrideState EMPTY = new MixedOverrideState(Collections.emptySet(), Collections.emptySet());

        public MixedOverrideState {
            assert isSequenced(overrides);
            assert isSequenced(mixed);
        }

        private static boolean isSequenced(Set<IDisplayProp<?>> set) {
            // Empty sets pass whatever their type, which lets EMPTY use Collections.emptySet().
            return set.isEmpty() || set instanceof SequencedSet || set instanceof LinkedIdentityHashSet;
        }

        /**
         * Replaces each wrapped prop with its immediate composite; the identity-based set then
         * merges the duplicates. For example, {a, b, c} with composite C wrapping a and b becomes
         * {C, c}. Returns this unchanged when there are no composites.
         */
        public MixedOverrideState toDisplay(Collection<? extends IDisplayProp<?>> supportedDisplayProps) {
            final Map<Object, CompositeProp> wrappedProps = getWrappedProps(supportedDisplayProps);
            if (wrappedProps.isEmpty()) return this;
            final Function<Set<IDisplayProp<?>>, Set<IDisplayProp<?>>> toDisplay = (Set<IDisplayProp<?>> set) -> {
                // Requires that when one member of a composite is in the set, all of its members
                // are, so a composite is never shown as covering a partial set.
                assert set.stream().filter(prop -> wrappedProps.containsKey(prop)).map(prop -> wrappedProps.get(prop)).allMatch(cprop -> set.containsAll(cprop.props));

                return set.stream()
                        .map(prop -> {
                            final CompositeProp cprop = wrappedProps.get(prop);
                            return cprop != null ? (IDisplayProp<?>) cprop : prop;
                        })
                        .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
            };
            return new MixedOverrideState(toDisplay.apply(overrides), toDisplay.apply(mixed));
        }

        /**
         * Expands every composite back to its leaf props. This is the inverse of toDisplay.
         */
        public MixedOverrideState toStorage() {
            return new MixedOverrideState(ScenarioUtil.toStorage(overrides), ScenarioUtil.toStorage(mixed));
        }
    }

    @FunctionalInterface
    public interface ScenarioConsumer<TError extends Throwable, TError2 extends Throwable> {
        public boolean accept(final Scenario scenario, final int scenarioIndex, final int scenarioCount, final boolean wasPreviouslyActive) throws TError, TError2;
    }

    /**
     * Recurses so that composites nested at any depth expand fully to leaves, while non-composites
     * pass through unchanged.
     */
    public static Stream<? extends IDisplayProp<?>> toStorage(Stream<? extends IDisplayProp<?>> stream) {
        return stream.flatMap(prop -> prop instanceof CompositeProp cprop ? toStorage(cprop.props.stream()) : Stream.of(prop));
    }

    /**
     * The LinkedHashSet drops equal duplicates, keeps first-seen order and so satisfies
     * MixedOverrideState's ordering assertion.
     */
    public static Set<IDisplayProp<?>> toStorage(Collection<? extends IDisplayProp<?>> objs) {
        return toStorage(objs.stream()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static Set<IDisplayProp<?>> getSupportedScenarioProps(IMerlinObj _obj, ScenarioProps filter) {
        return _obj.getSupportedScenarioProps(filter);
    }

    /**
     * Anything that is not an IMerlinObj, including null, yields false.
     */
    public static boolean getScenariosSupported(Object obj) {
        return (obj instanceof IMerlinObj celem && getScenariosSupported(celem));
    }

    public static boolean getScenariosSupported(IMerlinObj obj) {
        return obj.getScenariosSupported();
    }

    /**
     * Empty unless prop is an IDisplayProp carrying the scenario marker.
     */
    public static Optional<IDisplayProp<?>> asScenarioProp(Object prop) {
        return Optional.ofNullable(prop instanceof IDisplayProp<?> nprop && nprop.testMarker(MerlinData.SCENARIO_MARKER) ? nprop : null);
    }

    /**
     * Takes the union over the flattened objects. Collectors.toSet gives no order, so callers that
     * need one sort the result, as sortAvailableDisplayProps does.
     */
    public static Set<IDisplayProp<?>> getSupportedScenarioProps(Collection<? extends IMerlinObj> objs, ScenarioProps filter) {
        final Collection<IMerlinObj> flattenedObjs = MerlinUtil.flatten(objs, IMerlinObj.class);
        return flattenedObjs.stream().flatMap(obj -> getSupportedScenarioProps(obj, filter).stream()).collect(Collectors.toSet());
    }

    /**
     * Classifies each storage prop across the flattened selection. With objects A and B, prop p
     * overridden only on A is mixed, q overridden on both goes to overrides, and r overridden on
     * neither appears in neither set. The default scenario yields EMPTY.
     */
    public static MixedOverrideState getScenarioOverrideState(Scenario scenario, Collection<? extends IMerlinObj> objs) {
        if (scenario.isDefault()) return MixedOverrideState.EMPTY;
        final LinkedIdentityHashSet<IDisplayProp<?>> overriddenProps = new LinkedIdentityHashSet<>();
        final LinkedIdentityHashSet<IDisplayProp<?>> nonOverriddenProps = new LinkedIdentityHashSet<>();
        for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
            for (IDisplayProp<?> prop : getSupportedScenarioProps(obj, ScenarioProps.STORAGE)) {
                if (scenario.isOverridden(obj, prop)) {
                    overriddenProps.add(prop);
                } else {
                    nonOverriddenProps.add(prop);
                }
            }
        }
        // Props that were never left un-overridden on any object.
        final LinkedIdentityHashSet<IDisplayProp<?>> alwaysOverriddenProps = new LinkedIdentityHashSet<>(overriddenProps);
        alwaysOverriddenProps.removeAll(nonOverriddenProps);
        // The intersection of both sets: props found both overridden and not overridden.
        final LinkedIdentityHashSet<IDisplayProp<?>> mixedProps = new LinkedIdentityHashSet<>(nonOverriddenProps);
        mixedProps.retainAll(overriddenProps);
        return new MixedOverrideState(alwaysOverriddenProps, mixedProps);
    }

    /**
     * Widens each requested storage prop to every leaf of its outermost composite(s), so related
     * props are edited together. Unwrapped props are returned as-is. For example, with C wrapping
     * a and b, asking for {a} returns {a, b}.
     */
    public static Set<? extends IDisplayProp<?>> getRelatedStorageProps(Collection<? extends IMerlinObj> objs, Collection<? extends IDisplayProp<?>> storageProps) {
        // Keyed by identity, with a list because different objects' display props can place the
        // same prop under different composites.
        final Map<Object, List<CompositeProp>> allWrappedProps = new IdentityHashMap<>();
        for (IMerlinObj obj : MerlinUtil.flatten(objs, IMerlinObj.class)) {
            final Set<IDisplayProp<?>> dispProps = getSupportedScenarioProps(obj, ScenarioProps.DISPLAY);
            final Map<Object, CompositeProp> wrappedProps = getWrappedProps(dispProps);
            for (Map.Entry<Object, CompositeProp> entry : wrappedProps.entrySet()) {
                allWrappedProps.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(entry.getValue());
            }
        }
        final Set<IDisplayProp<?>> result = new LinkedIdentityHashSet<>();
        final Set<CompositeProp> visitedComposites = new IdentityHashSet<>();
        for (IDisplayProp<?> prop : storageProps) {
            final List<CompositeProp> wrappers = allWrappedProps.get(prop);
            if (wrappers == null) {
                result.add(prop);
            } else {
                final Deque<CompositeProp> open = new ArrayDeque<>(wrappers);
                while (!open.isEmpty()) {
                    final CompositeProp cprop = open.removeFirst();
                    // Walks upward until a composite has no parent. This terminates only if
                    // composite nesting has no cycles.
                    final List<CompositeProp> parents = allWrappedProps.getOrDefault(cprop, List.of());
                    if (parents.isEmpty()) {
                        // visitedComposites stops the same top-level composite's leaves from being
                        // added once per requested prop.
                        if (visitedComposites.add(cprop)) {
                            toStorage(Stream.of(cprop)).forEach(result::add);
                        }
                    } else {
                        open.addAll(parents);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Does nothing for the default scenario. For each flattened object it builds the new override
     * set from two sources: the active scenario's current overrides of that object that are listed
     * in mixed, and the supported props listed in overrides. storageState must be in storage form
     * because it is matched against STORAGE props.
     */
    public static void applyScenarioOverrideState(MerlinData md, Scenario scenario, Collection<? extends IMerlinObj> objs, MixedOverrideState storageState) {
        if (scenario.isDefault()) return;
        try (WriteLock lock = md.lockWrite()) {
            final Collection<IMerlinObj> modObjs = MerlinUtil.flatten(objs, IMerlinObj.class);
            final List<Pair<IMerlinObj, Set<IDisplayProp<?>>>> modVals = new ArrayList<>(modObjs.size());
            for (IMerlinObj obj : modObjs) {
                final Set<IDisplayProp<?>> supportedOverrides = getSupportedScenarioProps(obj, ScenarioProps.STORAGE);
                final Set<IDisplayProp<?>> newScenarioOverrides = Stream.concat(
                                md.scenarios.streamActiveOverrides(obj).filter(prop -> storageState.mixed().contains(prop)),
                                storageState.overrides().stream().filter(supportedOverrides::contains))
                        .collect(Collectors.toCollection(LinkedIdentityHashSet::new));
                final LinkedIdentityHashSet<? extends IDisplayProp<?>> existingOverrides = scenario.streamCustomProps(obj).collect(Collectors.toCollection(LinkedIdentityHashSet::new));
                // Objects whose overrides already match are skipped, so only real changes reach
                // the undo step.
                if (!existingOverrides.equals(newScenarioOverrides)) {
                    modVals.add(new Pair<>(obj, newScenarioOverrides));
                }
            }

            // Returning here, before Undo.begin, avoids an empty undo action; the write lock is
            // still released by try-with-resources.
            if (modVals.isEmpty()) return;

            final List<String> categoryNames = theUtil.map(modVals, p -> EntryPointFactory.get(p.v1).getCategoryName(md, p.v1));
            final String actionName;
            // The action name names the category only when every modified object shares the same
            // one.
            if (theUtil.isUniform(categoryNames)) {
                actionName = String.format(Intl.intl("Edit Scenario Setup for %s"), categoryNames.iterator().next());
            } else {
                actionName = Intl.intl("Edit Scenario Setup");
            }

            // Bracketing with Undo.begin and Undo.end groups every setOverrides call into a single
            // undo action.
            Undo.begin(actionName);
            modVals.stream().forEach(p -> md.scenarios.setOverrides(md, p.v1, Map.of(scenario, p.v2)));
            Undo.end(md);
        }
    }

    /**
     * Reads the active scenario under a read lock, then activates each scenario in turn on the UI
     * thread under a write lock, optionally updating topology, before calling consumer. The index
     * counts the scenarios visited so far. A false return stops the loop.
     */
    public static final <TError extends Throwable, TError2 extends Throwable> void forEachScenarioActivated(MerlinData md, Collection<Scenario> scenarios, boolean updateTopology, final ScenarioConsumer<TError, TError2> consumer) throws TError, TError2 {
        final Scenario previouslyActive;
        try (ReadLock lock = md.lockRead()) {
            previouslyActive = md.scenarios.getActive();
        }
        try {
            int i = 0;
            for (Scenario scenario : scenarios) {
                md.ui(() -> {
                    try (WriteLock lock = md.lockWrite()) {
                        md.scenarios.setActive(scenario);
                        if (updateTopology)
                            md.updateTopology();
                    }
                });
                // The count is always scenarios.size(), even when the loop stops early.
                // wasPreviouslyActive compares by identity.
                if (!consumer.accept(scenario, i, scenarios.size(), scenario == previouslyActive)) {
                    break;
                }
                ++i;
            }
        } finally {
            // Runs even when consumer throws, so the originally active scenario is always
            // restored.
            md.ui(() -> {
                try (WriteLock lock = md.lockWrite()) {
                    md.scenarios.setActive(previouslyActive);
                    if (updateTopology)
                        md.updateTopology();
                }
            });
        }
    }

    /**
     * The directory name is the scenario name passed through FilenameManager's filename
     * formatting.
     */
    public static String scenarioDirectoryName(String scenarioName) {
        return FilenameManager.formatFilename(scenarioName);
    }

    /**
     * A name is valid only if formatting leaves it unchanged and it does not equal the default
     * scenario's formatted name.
     */
    public static Predicate<String> getValidScenarioNamePredicate() {
        return name -> FilenameManager.formatFilename(name).equals(name)
                && !name.equals(FilenameManager.formatFilename(Scenario.DEFAULT_NAME));
    }

    /**
     * Trims the scenario name before building the output description.
     */
    public static SimOutputDir getOutputDir(String pthFileName, String scenarioName, int scenariosInModel,
                                            int variationIndex, int variationCount) throws IOException {
        return new SimOutputDir(pthFileName, scenarioName.trim(),
                scenariosInModel, variationIndex, variationCount);
    }

    /**
     * The scenario count covers every scenario in the flattened tree, and the variation count is
     * this scenario's own setting.
     */
    public static SimOutputDir getOutputDir(MerlinData md, Scenario scenario, int variationIndex) throws IOException {
        return new SimOutputDir(md.filename, scenario.getName().trim(),
                md.scenarios.flatten(Scenario.class).size(), variationIndex,
                getVariationCount(md, scenario));
    }

    /**
     * Equality uses scenario identity and variationIndex but ignores variationCount. hashCode uses
     * the scenario's name, which is consistent because equal keys share one scenario instance.
     */
    public static record ScenarioVariationKey(Scenario scenario, int variationIndex, int variationCount) {
        @Override
        public int hashCode() {
            return Objects.hash(scenario.getName(), variationIndex);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ScenarioVariationKey key) {
                return this.scenario == key.scenario && this.variationIndex == key.variationIndex;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return formatScenarioAndVariation(scenario.getName(), variationIndex, variationCount);
        }
    }

    /**
     * A count of 1 or less returns the bare name. Otherwise the index is shown 1-based, for
     * example ("Base", 0, 3) gives "Base - Variation 1".
     */
    public static String formatScenarioAndVariation(String scenario, int variationIndex, int variationCount) {
        if (variationCount <= 1) return scenario;
        else return String.format(Intl.intl("%1$s - Variation %2$d"), scenario, variationIndex + 1);
    }

    /**
     * Uses the scenario's VARIATION_COUNT value from the Monte Carlo settings, falling back to
     * that property's default when the scenario has none.
     */
    public static int getVariationCount(MerlinData md, Scenario scenario) {
        return md.scenarios.getScenarioValue(scenario, md.monteCarlo, MonteCarlo.VARIATION_COUNT)
                .orElseGet(() -> new ScenarioRoot.ScenarioValue<>(false, MonteCarlo.VARIATION_COUNT.defVal))
                .value();
    }

    public static Stream<ScenarioVariationKey> streamVariations(MerlinData md) {
        return streamVariations(md, md.scenarios.flatten(Scenario.class));
    }

    /**
     * Orders scenarios with SCENARIO_SORTER, then emits one key per index from 0 to count-1. A
     * count of 0 or less emits no keys for that scenario.
     */
    public static Stream<ScenarioVariationKey> streamVariations(MerlinData md, Collection<Scenario> scenarios) {
        return scenarios.stream().sorted(SCENARIO_SORTER)
                .flatMap(scenario -> {
                    int variationCount = getVariationCount(md, scenario);
                    return IntStream.range(0, variationCount)
                            .mapToObj(variationIndex -> new ScenarioVariationKey(scenario, variationIndex, variationCount));
                });
    }
}
