package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.material.Material;
import merlin.data.tag.Tag;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * Static utility class for creating ObjSource instances
 *
 */
public class ObjSources {
    
    /**
     * Get a way to fetch the names for objects of the given type even in the
     * absence of any context. i.e. in the Object Browser's selection tree.
     * 
     * @param <T> the object type
     * @param md the model
     * @param type the type
     * @param nullName name representing the null object. Null indicates that
     * a null object will never be passed to the returned ObjSource's getName function.
     * @return the ObjSource
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(MerlinData md, Class<T> type, String nullName) {
        // Defaults the filter so that every non-null object is available.
        return fromModelRobust(md, type, nullName, Predicates.alwaysTrue());
    }
    
    /**
     * Get a way to fetch the names for objects of the given type even in the
     * absence of any context. i.e. in the Object Browser's selection tree.
     * 
     * @param <T> the object type
     * @param md the model
     * @param type the type
     * @param nullName name representing the null object. Null indicates that
     * a null object will never be passed to the returned ObjSource's getName function.
     * @param filter the availability filter for the non-null objects
     * @return the ObjSource
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(MerlinData md, Class<T> type,
            String nullName, Predicate<? super T> filter) {
        // Every object gets font style 0, a null sorter selects model-tree name order, and the
        // list has no special values.
        return fromModelRobust(md, type, nullName, filter, obj -> 0,
                null, x -> List.of());
    }
    
    /**
     * Get a way to fetch the names for objects of the given type even in the
     * absence of any context. i.e. in the Object Browser's selection tree.
     * 
     * @param <T> the object type
     * @param md the model
     * @param type the type
     * @param nullName name representing the null object. Null indicates that
     * a null object will never be passed to the returned ObjSource's getName function.
     * @param filter the availability filter. For non-null objects.
     * @param getFontStyle function deciding whether to display in italics for
     * non-null objects
     * @param nonNullSorter explicit sorter for non-null objects, or null to sort using the
     * default assumption of name like the model tree
     * @param getSpecialValues supplies special values (not including the null object)
     * @param <T> the type of node
     * @return the ObjSource
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(MerlinData md, Class<T> type,
            String nullName,
            Predicate<? super T> filter,
            ToIntFunction<T> getFontStyle,
            Comparator<T> nonNullSorter,
            Function<MerlinData, ? extends Collection<? extends T>> getSpecialValues) {
        // Names are resolved inside the object's own root composite when its entry point reports
        // one, and otherwise against the whole model, so the same object can read differently here
        // than in a composite-scoped source.
        ObjSource.IFormat<T> nonNullFormat = (obj, brief) -> {
            Composite<?> root = obj != null ? EntryPointFactory.get(obj).getRootComposite(md) : null;
            if (root != null) {
                return MerlinUtil.getName(root, obj, brief);
            } else {
                return MerlinUtil.getName(md, obj, brief);
            }
        };
        ObjSource.IFormat<T> format;
        Function<MerlinData, ? extends Collection<? extends T>> finalGetSpecialValues;
        // Without a nullName, no null entry is added and the special values pass through as
        // supplied.
        if (nullName == null) {
            format = nonNullFormat;
            finalGetSpecialValues = getSpecialValues;
        } else {
            // The null object shows nullName as-is, with no formatting and no brief form.
            format = (obj, brief) -> obj == null ? nullName : nonNullFormat.apply(obj, brief);
            // A null entry is added only when nullName is given, and at most once: a collection
            // that already holds null is returned unchanged.
            finalGetSpecialValues = data -> {
                Collection<? extends T> baseVals = getSpecialValues.apply(data);
                assert baseVals != null;
                try {
                    // The default special-values function returns List.of(), whose contains(null)
                    // throws NullPointerException, so even the default path relies on the catch
                    // below.
                    if (baseVals.contains(null)) {
                        //assume it doesn't have duplicates if List
                        return baseVals;
                    }
                } catch (NullPointerException npe) {
                    //for special value collections that allow non-null
                    //while prohibiting null. Assume here
                    //that the null special value is represented as a key and not a
                    //value.
                }
                // The null entry always comes first. For example, two special values a and b give
                // [null, a, b], and the capacity of 3 fits exactly.
                List<T> items = new ArrayList<>(1 + baseVals.size());
                items.add(null);
                items.addAll(baseVals);
                return items;
            };
        }
        return fromModelRobust(md, type, filter, getFontStyle, nonNullSorter,
                format, finalGetSpecialValues);
    }
    
    /**
     * General case for fetching names for objects of the given type even in the
     * absence of any context. i.e. in the Object Browser's selection tree
     * 
     * @param <T> the object type
     * @param md
     * @param type
     * @param filter the availability filter for the non-null objects
     * @param getFontStyle function deciding whether to display in italics for
     * non-null objects
     * @param nonNullSorter explicit sorter for non-null objects, or null to sort using the
     * default assumption of name like the model tree
     * @param nonNullFormat formatter for the non-null objects
     * @param getSpecialValues supplies special values (not including the null object)
     * @return 
     */
    public static <T extends IMerlinObj> ObjSource<T> fromModelRobust(MerlinData md, Class<T> type,
            Predicate<? super T> filter, ToIntFunction<T> getFontStyle,
            Comparator<T> nonNullSorter, ObjSource.IFormat<T> nonNullFormat,
            Function<MerlinData, ? extends Collection<? extends T>> getSpecialValues) {
        // The model is walked again on each call, so the list follows later edits instead of a
        // snapshot.
        Supplier<Stream<? extends T>> getBaseObjs = () -> {
            Stream<? extends T> stream;
            // Materials are gathered from md.materials alone. Every other type is gathered from
            // each Composite child of the model root, and non-Composite children are skipped.
            if (type.equals(Material.class)) {
                //Material is really the only exception: not contained in a floor,
                //contained in the root directly
                stream = md.materials.flatten(type, filter).stream();
            } else {
                stream = md.getChildren().stream() //model root (not tree root)
                        .filter(member -> member instanceof Composite)
                        .map(member -> (Composite<?>)member)
                        .flatMap(comp -> comp.flatten(type, filter).stream());
            }
            // The values are collected into a list first because MerlinUtil.getSorter builds its
            // comparator from the values it will sort.
            if (nonNullSorter == null) {
                //sort into name order like the model tree
                ArrayList<? extends T> values = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                Comparator<T> sort = MerlinUtil.getSorter(md, values);
                Collections.sort(values, sort);
                return values.stream();
            } else {
                return stream
                        .sorted(nonNullSorter);
            }
        };
        // Special values are listed ahead of the model objects. They bypass both the filter and
        // the sort, so their supplied order is kept.
        Supplier<Stream<? extends T>> getObjs = () -> {
            Collection<? extends T> specialValues = getSpecialValues.apply(md);
            return Stream.concat(specialValues.stream(), getBaseObjs.get());
        };
        return new ObjSource<>(type, nonNullFormat, getFontStyle, getObjs, true);
    }
    
    /**
     * Create an ObjSource for objects contained within the given composit.
     * The name is resolved within the composite
     * @param md
     * @param root
     * @param clazz
     * @param availFilter the availability filter
     * @return 
     */
    public static <T extends IMerlinObj> ObjSource<T> fromRoot(MerlinData md,
            Composite<? extends IMerlinObj> root, Class<T> clazz,
            Predicate<? super T> availFilter) {
        return fromRoot(md, root, clazz, availFilter, null);
    }
    
    /**
     * Create an ObjSource for objects contained within the given composit.
     * The name is resolved within the composite
     * 
     * @param md
     * @param root
     * @param clazz
     * @param availFilter the availability filter
     * @param sorter explicit sorter for the objects or null to sort by name
     * just like the model tree
     * @return 
     */
    public static <T extends IMerlinObj> ObjSource<T> fromRoot(MerlinData md,
            Composite<? extends IMerlinObj> root, Class<T> clazz,
            Predicate<? super T> availFilter, Comparator<T> sorter) {
        // A null availFilter means every object of clazz is accepted.
        Predicate<? super T> filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
        // Names are resolved within root, not within the whole model.
        return new ObjSource<>(clazz, (obj, brief) -> MerlinUtil.getName(root, obj, brief), obj -> 0,
                () -> {
                    // Only objects under root are listed, and they are re-read on each call.
                    Stream<T> stream = root.flatten(clazz, filter).stream();
                    // Model-tree order is used only when no explicit sorter is given.
                    if (sorter == null) {
                        //sorting by name, just like the model tree
                        ArrayList<T> objs = stream.collect(Collectors.toCollection(() -> new ArrayList<>()));
                        Comparator<T> sort = MerlinUtil.getSorter(md, objs);
                        Collections.sort(objs, sort);
                        return objs.stream();
                    }
                    return stream.sorted(sorter);
                }, true);
    }
    
    public static ObjSource<Floor> getFloors(MerlinData md, String nullName) {
        // Floors are ordered by ascending working Z rather than by name.
        return ObjSource.includeNull(Floor.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.floors, obj, brief), obj -> 0,
                (f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()),
                () -> md.floors.flatten(Floor.class).stream(), true);
    }
    
    public static ObjSource<IEgressOccupiable> getRooms(MerlinData md, String nullName) {
        return includeNull(IEgressOccupiable.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.floors, obj, brief),
                obj -> 0,
                () -> md.floors.flatten(IEgressOccupiable.class).stream());
    }
    
    public static ObjSource<Material> getMaterials(MerlinData md, String nullName) {
        return includeNull(Material.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.materials, obj, brief), obj -> 0,
                () -> md.materials.flatten(Material.class).stream());
    }
    
    public static ObjSource<IAvatar> getAvatars(ResourceAvatar.Type type, String nullName) {
        // Avatar names come from the avatar itself rather than a model composite. Because the
        // comparator treats all avatars as equal, the supplied order is not rearranged.
        return ObjSource.includeNull(IAvatar.class, nullName, (obj, brief) -> obj.getName(),
                obj -> 0, (obj1, obj2) -> {
                    //don't sort because already sorted
                    return 0;
                }, () -> AvatarChooser.getSortedAvailableAvatars(type, false).stream(), false);
    }
    
    public static ObjSource<Tag> getTags(MerlinData md, String nullName) {
        return includeNull(Tag.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.tags, obj, brief), obj -> 0,
                () -> md.tags.flatten(Tag.class).stream());
    }
    
    /**
     * The NO_CHANGE profile is offered only when includeNoChangeProf is true.
     */
    public static ObjSource<OccProfile> getProfiles(MerlinData md, String nullName, boolean includeNoChangeProf) {
        return getSourceWithSpecialVal(md, OccProfile.class, nullName, includeNoChangeProf ? md.profiles.NO_CHANGE : null, () -> md.profiles);
    }

    private static <T extends IMerlinObj> ObjSource<T> getSourceWithSpecialVal(MerlinData md, Class<T> type, String nullName,
            T specialVal, Supplier<Composite<? super T>> getRoot) {
        // getRoot is evaluated on every call, so names and contents come from whatever composite
        // it returns at that moment.
        ObjSource.IFormat<T> getName = (obj, brief) -> MerlinUtil.getName(getRoot.get(), obj, brief);
        Comparator<T> sortByName = MerlinUtil.sortByName(obj -> getName.apply(obj, false));
        return ObjSource.includeNull(type, nullName, getName, obj -> 0,
                (obj1, obj2) -> {
                    if (obj1 == obj2) {
                        return 0;
                    } else if (obj1 == specialVal) {
                        return -1;
                    } else if (obj2 == specialVal) {
                        return 1;
                    } else {
                        return sortByName.compare(obj1, obj2);
                    }
        }, specialVal == null ? () -> getRoot.get().flatten(type).stream() :
                () -> Stream.concat(Stream.of(specialVal), getRoot.get().flatten(type).stream()), true);
    }
    
    public static ObjSource<Behavior> getBehaviors(MerlinData md, String nullName, boolean includeNoChangeBehavior) {
        // The NO_CHANGE behavior is offered only when includeNoChangeBehavior is true.
        return getSourceWithSpecialVal(md, Behavior.class, nullName, includeNoChangeBehavior ? md.behaviors.NO_CHANGE : null, () -> md.behaviors);
    }
    
    public static ObjSource<EgressAgent> getEgressAgents(MerlinData md, String nullName) {
        return includeNull(EgressAgent.class, nullName, (obj, brief) -> MerlinUtil.getName(md.agents, obj, brief),
                obj -> 0,
                () -> md.agents.flatten(EgressAgent.class).stream());
    }
    
    public static ObjSource<OccGroupTypeObj> getGroupTypes(MerlinData md, String nullName, boolean includeUngrouped) {
        // The NO_GROUP_TYPE entry is offered only when includeUngrouped is true.
        return getSourceWithSpecialVal(md, OccGroupTypeObj.class, nullName, includeUngrouped ? md.occGroupTypes.NO_GROUP_TYPE : null, () -> md.occGroupTypes);
    }
    
    public static ObjSource<EgressDoor> getDoors(MerlinData md, String nullName) {
        return includeNull(EgressDoor.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.floors, obj, brief), obj -> 0,
                () -> md.floors.flatten(EgressDoor.class).stream());
    }
    
    public static ObjSource<Elevator> getElevators(MerlinData md, String nullName) {
        return includeNull(Elevator.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.elevators, obj, brief), obj -> 0,
                () -> md.elevators.flatten(Elevator.class).stream());
    }
    
    public static ObjSource<OccTarget> getOccTargets(MerlinData md, String nullName) {
        return includeNull(OccTarget.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.occTargets, obj, brief), obj -> 0,
                () -> md.occTargets.flatten(OccTarget.class).stream());
    }
    
    public static ObjSource<IGotoQueueDestination> getQueueDestinations(MerlinData md, String nullName) {
        return includeNull(IGotoQueueDestination.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.queues, obj, brief),
                obj -> 0,
                () -> md.queues.flatten(IGotoQueueDestination.class).stream());
    }
    
    public static ObjSource<AssistedEvacTeam> getEvacTeams(MerlinData md, String nullName) {
        return includeNull(AssistedEvacTeam.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.assistedEvacTeams, obj, brief),
                obj -> 0,
                () -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).stream());
    }
	
	public static ObjSource<Attractor> getAttractors(MerlinData md, String nullName) {
		return includeNull(Attractor.class, nullName,
				(obj, brief) -> MerlinUtil.getName(md.attractors, obj, brief),
				obj -> 0,
				() -> md.attractors.flatten(Attractor.class).stream());
	}
				
	public static ObjSource<Attractor> getAttractorTemplates(MerlinData md, String nullName) {
		return includeNull(Attractor.class, nullName,
				(obj, brief) -> MerlinUtil.getName(md.attractorTemplates, obj, brief),
				obj -> 0,
				() -> md.attractorTemplates.flatten(Attractor.class).stream());
	}
    
    public static ObjSource<VehicleShape> getVehicleShapes(MerlinData md, String nullName) {
        return includeNull(VehicleShape.class, nullName,
                (obj, brief) -> MerlinUtil.getName(md.vehicleShapes, obj, brief),
                obj -> 0,
                () -> md.vehicleShapes.flatten(VehicleShape.class).stream());
    }
    
    /**
     *
     * @param <ObjT> type of non-null objects
     * @param type type of non-null objects
     * @param nullName Name for null objects (displayed as-is without formatting). null to indicate
     * that there are no null objects
     * @param nonNullFormat nonNullFormatter for non-null objects
     * @param getFontStyle formatter deciding whether to display in italics for non-null objects
     * @param getNonNullObjs supplies non-null objects
     * @return A complete ObjSource
     */
    public static <ObjT extends IMerlinObj> ObjSource<ObjT> includeNull(Class<ObjT> type, String nullName,
            ObjSource.IFormat<ObjT> nonNullFormat, ToIntFunction<ObjT> getFontStyle,
            Supplier<? extends Stream<? extends ObjT>> getNonNullObjs) {
        // Non-null objects are sorted by their full (non-brief) formatted name.
        return ObjSource.includeNull(type, nullName, nonNullFormat, getFontStyle, MerlinUtil.sortByName(obj -> nonNullFormat.apply(obj, false)),
                getNonNullObjs, true);
    }
}
