package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Opacity;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Events;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * The {@code QueueObject} represents a queue in Merlin. A {@code QueueObject} consists
 * of one or more {@link QueuePath}s and one or more {@link QueueService}s.
 * <p>
 * Each {@code QueueObject} has a configuration of {@code QueuePath}s and {@code QueueService}s
 * that is used to build a queue for simulation, and validates that configuration so that
 * the simulation does not run with common problems in it.
 * <p>
 * <b>This class is NOT the queue itself, but defines a configuration used to build a queue.</b>
 */
public class QueueObject extends GeomComposite<IQueueElement> implements IGotoQueueDestination, IDirectDependent<MerlinData>, ICyclicSurrogate {
	static final long serialVersionUID = 1;

	/**
	 * Property definitions for {@code QueueObject}'s.
	 */
	public static final PropertyDefs<QueueObject> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(QueueObject.class, null, GeomComposite.PROP_TYPES);

	// Inherit the Composite defaults.
	static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;

	// Inherit the GeomComposite defaults
	static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;

	/**
	 * The accepted profiles property, shared through {@link #defineRestrictedProfiles(PropertyDefs)}.
	 * The accepted profiles are held as an {@link ObjsFilter}.
	 */
	private static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES_PROP = DisplayProps.buildGeneric("QueuePath.RESTRICTED_PROFILES",
			ObjsFilter.class,
			new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL, false, Collections.emptySet()),
			Intl.intl("Accepted Profiles"), "")
		    .attrFormatValueWithToString()
		    .attrAddMarkers(MerlinData.SCENARIO_MARKER)
		    .attrComparisonEditor(PropComparisons.factory()
		    	.objsFilter(md -> ObjSources.getProfiles(md, null, false)))
		    .attrToProp();

	/**
	 * The accepted profiles of this queue.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES = defineRestrictedProfiles(QueueObject.PROP_TYPES)

			// Call getter and setter instead directly accessing storage.
			.attrGetter((Function<QueueObject, ObjsFilter<OccProfile>>) QueueObject::getRestrictedProfiles, Stream.empty())
			.attrSetter((BiConsumer<QueueObject, ObjsFilter<OccProfile>>) QueueObject::setRestrictedProfiles,
					(BiConsumer<QueueObject, ObjsFilter<OccProfile>>) (obj, val) -> obj.d_restrictedProfiles = val)

			// Finish construction of property.
			.attrFinish();

	/**
	 * Builder method to add a restricted profiles property to a property definitions.
	 * <p>
	 * Useful to add identical restricted profiles mechanics to several property definitions.
	 *
	 * @param <ObjT>   the type the property definitions is to be defined on
	 * @param defs     the property definitions to define the property on
	 * @return         an {@link PropertyDefsFramework.AttributeBuilder} to continue adding attributes
	 */
	public static final <ObjT extends IMerlinObj> PropertyDefsFramework.AttributeBuilder defineRestrictedProfiles(PropertyDefs<ObjT> defs) {
		return defs
			.storeAsPlainOldData(RESTRICTED_PROFILES_PROP)
			.attrDependency(prop -> ObjsFilter.newDepCallback(prop, OccProfile.class));
	}

	/**
	 * Property for the opacity of this queue - which sets the same opacity for all queue members
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<IOpacity> OPACITY = QueueObject.PROP_TYPES

			// Use selection save/load (which also shares editing transactions).
			.storeAsPlainOldData(MerlinData.OPACITY)

			// Call getter and setter instead directly accessing storage.
			.attrGetter((QueueObject obj) -> new Opacity(obj.getOpacity()), Stream.empty())
			.attrSetter((QueueObject obj, IOpacity val) -> obj.setOpacity(val.getValue()), null)

			// Finish construction of property.
			.attrFinish();

	/**
	 * The GUI color assigned to this QueueObject, which specifies the default color for new Queue members and is also shown in the tree.
	 * Members may have other colors as well.
	 */
	public static final DisplayProp<Color> COLOR = QueueObject.PROP_TYPES

			// Use selection save/load (which also shares editing transactions).
			.storeAsPlainOldData(MerlinData.COLOR)

			// Call getter and setter instead directly accessing storage.
			.attrGetter((Function<QueueObject, Color>) QueueObject::getColor, Stream.empty())
			.attrSetter((BiConsumer<QueueObject, Color>) QueueObject::setColor, null)

			// Finish construction of property.
			.attrFinish();

	// get the search color directly from the COLOR prop
    public static final DisplayProp<Color> SEARCH_COLOR = QueueObject.PROP_TYPES.
            // construct
            storeAsReadOnly(MerlinData.SEARCH_COLOR).

            // Define the getter
            attrGetter(qo -> qo.get(COLOR), COLOR).

            // Finalize the property.
            attrFinish();

    
    /**
     * The Tags associated with this QueueObject.
     */
    public static final DisplayProp<Set<Tag>> TAGS = TagsUtil.buildTagsProp(PROP_TYPES)

    		// Call getter and setter instead directly accessing storage.
    		.attrGetter((Function<QueueObject, Set<Tag>>) QueueObject::getTags, Stream.empty())
    		.attrSetter((BiConsumer<QueueObject, Set<Tag>>) QueueObject::setTags, null)

    		.attrFinish();

	/**
	 * The Tags associated with this QueueObject.
	 */
	private Set<Tag> d_tags;

	/**
	 *   The GUI color assigned to this QueueObject, which specifies
	 *   the default color for new Queue members and is also shown in
	 *   the tree.  Members may have other colors.
	 */
	private Color d_color = theUtil.newRandomLightColor();

	/**
	 *   The GUI transparency of the queue and its entities, applied to all of its members.
	 */
	private float d_transparency = 0;

	//-----------------------------------------------------------------------
	/**
	 *   The accepted profiles filter of this Queue.
	 *   Stored untyped since older data may hold a plain set of profiles
	 *   (see {@link #getLegacyRestrictedProfiles()}).
	 */
	@SkipDep
	private Object d_restrictedProfiles = new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL, false, Collections.emptySet());

	/**
	 * Creates a new queue object.
	 *
	 * @param name   the name of the queue
	 */
	public QueueObject(String name) {
		// Tags start as an immutable empty set. setTags replaces the whole set rather than
		// changing it in place.
		super(name);

		// Create the tag set.
		d_tags = Collections.emptySet();

	}

	/**
	 * Reads the queue.
	 *
	 * @param in   serialized object to read from
	 * @throws IOException             if an I/O error occurs
	 * @throws ClassNotFoundException  if the class of a serialized object could not be found.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields missing from an older stream come back null, because field initializers do not
		// run on deserialization. That is why both fields are repaired after defaultReadObject.
		in.defaultReadObject();

		// Repair a missing filter from an old file.
		if (d_restrictedProfiles == null)
			d_restrictedProfiles = new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL, false, Collections.emptySet());

		// Repair a possible null tag set.
		if (d_tags == null) {
			d_tags = Collections.emptySet();
		}

	}

	@Override
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (obj == this)
			return true;

		// Exact class check, so a subclass instance never equals a QueueObject.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;

		QueueObject qo = (QueueObject) obj;
		return super.cyclicEquals(qo, comparedSet)
				// Unique equality check.
				&& theUtil.surrogateSetsEqual(getMembers(), qo.getMembers(), comparedSet);
	}

	/**
	 * Sets the color of the QueueObject.
	 *
	 * @param c   the color to set
	 */
	public void setColor(Color c) {
		// Only a real change notifies, and members are notified before the queue itself. A null
		// color is accepted by the comparison.
		if (!Objects.equals(d_color, c)) {
			d_color = c;

			// Notify the members so they can update their visuals
			for (IQueueElement elem : getMembers(IQueueElement.class))
				elem.changedEvt(COLOR);

			// Must notify the change
			changedEvt(COLOR);
		}
	}

	/**
	 * Returns the color of this QueueObject.
	 *
	 * @return  the color of this object
	 */
	public Color getColor() {
		return d_color;
	}

	/**
	 * Sets the opacity of this queue, which is shared by its members.
	 * If the opacity is not changed, nothing happens.
	 *
	 * @param opacity the new opacity
	 */
	public void setOpacity(float opacity) {
		// Stored as transparency, so the default of 0 means fully opaque. For example, opacity
		// 0.25 is stored as 0.75, and getOpacity gives 1.0 - 0.75 = 0.25.
		float trans = 1.0f - opacity;
		// With a tolerance of 0.0, any difference counts as a change.
		if (theUtil.eq(trans, d_transparency, 0.0))
			return;

		d_transparency = trans;

		// Notify the members so they can update their visuals
		for (IQueueElement elem : getMembers(IQueueElement.class))
			elem.changedEvt(OPACITY);

		// Must notify the change
		changedEvt(OPACITY);
	}

	/**
	 * Returns the queue's opacity (applied globally to all of its elements)
	 *
	 * @return the opacity
	 */
	public float getOpacity() {
		return 1.0f - d_transparency;
	}
	
	/**
	 *   Return this queue's DISPLAY color, which is the color with alpha
	 *   applied so that it is transparent.
	 */
	public Color getDisplayColor() {
		// The alpha comes from getOpacity, so it tracks setOpacity.
		return MerlinDispProps.applyAlpha(getColor(), getOpacity());
	}

	/**
	 * Sets the accepted profiles filter of this Queue.
	 *
	 * @param profs    the accepted profiles filter of this queue.
	 */
	public void setRestrictedProfiles(ObjsFilter<OccProfile> profs) {
		if (Objects.equals(d_restrictedProfiles, profs))
			return;

		d_restrictedProfiles = profs;

		changedEvt(RESTRICTED_PROFILES);
	}

	/**
	 * Profiles that can be in this queue based on ObjsFilter
	 *
	 * @return an {@code ObjsFilter}
	 */
	public ObjsFilter<OccProfile> getRestrictedProfiles() {
		// This cast throws ClassCastException while the field still holds a legacy Set.
		// getLegacyRestrictedProfiles reads that form.
		return (ObjsFilter<OccProfile>) d_restrictedProfiles;
	}

	@Deprecated
	public Set<OccProfile> getLegacyRestrictedProfiles() {
		return (Set<OccProfile>) d_restrictedProfiles;
	}

	/**
	 * Provides a user friendly summary of {@link #getRestrictedProfiles()}.
	 * Handles various flavors of the ObjsFilter internals, resulting in a
	 * list of strings representing the restricted ("NOT ACCEPTED") profiles.
	 *
	 * @return a list representing restricted profile names, which is possibly empty, but non-null.
	 */
	public List<String> getRestrictedProfiles_Strings() {
		// The domain may be null. Then the model has no profiles, and only a FROM_LIST filter that
		// lists its rejects yields names.
		return getRestrictedProfiles_Strings((MerlinData) getDomain(), getRestrictedProfiles());
	}

	/**
	 * Lists the names of the profiles the given filter does not accept.
	 *
	 * @param md           the Merlin Data model
	 * @param filterProfs  the ObjsFilter to test
	 * @return an empty or non-empty list of profile names
	 */
	protected static List<String> getRestrictedProfiles_Strings(MerlinData md, ObjsFilter<OccProfile> filterProfs) {
		List<String> profs = new ArrayList<>();

		// Determine the rejects of the filter
		Collection<OccProfile> modelProfs = (md != null) ? md.profiles.flatten(OccProfile.class)
				                                         : Collections.emptySet();

		Collection<OccProfile> rejectedProfs;
		// ALL rejects nothing and NONE rejects every model profile. Otherwise a rejecting filter
		// names its rejects directly, and an accepting filter rejects the model profiles it does
		// not list. Example: model {A, B, C} and accepted list {A} give [B, C].
		if (filterProfs.mode == ObjsFilter.Mode.ALL)
			rejectedProfs = Collections.emptySet();
		else if (filterProfs.mode == ObjsFilter.Mode.NONE)
			rejectedProfs = modelProfs;
		else {
			if (filterProfs.rejected)
				rejectedProfs = filterProfs.objects;
			else {
				// The model profiles that are not in the accepted list
				rejectedProfs = new LinkedHashSet<>(modelProfs);
				// This works on a copy, so the model's collection is untouched. LinkedHashSet
				// keeps model order in the result.
				rejectedProfs.removeAll(filterProfs.objects);
			}
		}

		for (OccProfile prof : rejectedProfs)
			profs.add(prof.getName());

		return profs;
	}

	/**
	 * Get the tags attached to this queue.
	 *
	 * @return the tags
	 */
	public Set<Tag> getTags() {
		return d_tags;
	}

	/**
	 * Sets the tags attached to this queue.
	 *
	 * @param tags    the tags
	 */
	public void setTags(Set<Tag> tags) {
		if (Objects.equals(tags, d_tags))
			return;

		d_tags = tags;
		changedEvt(TAGS);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public void add(IMerlinObj obj) {
		// Objects rejected by the filter are dropped silently, with no error.
		if(!getFilter().test(obj)) {
			return;
		}

		super.add(obj);
	}

	@Override
	public void addAll(Collection<? extends IMerlinObj> objs) {
		super.addAll(theUtil.filter(objs, IQueueElement.class));
	}

	/**
	 * Only QueuePath and QueueService members are accepted, so a queue holds no nested groups.
	 */
	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(QueuePath.class, QueueService.class);

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	@Override
	public boolean canAddGroup() {
		// canAddGroup and newGroup agree: a queue never creates subgroups.
		return false;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}

	/**
	 * Tests whether the events may affect the result of
	 * {@link #validate(MerlinData, SimError.Level, Consumer)}, so that the check can be skipped otherwise.
	 *
	 * @param events the events to test
	 * @return {@code true} if a path or profile was modified
	 */
	public static boolean testValidateDirty(Events events) {
		return EntryPointFactory.isModified(events, QueuePath.class) || EntryPointFactory.isModified(events, OccProfile.class);
	}

	/**
	 * Reports each problem to errors at errLevel, and several may be reported in one call. md must
	 * be non-null, since its profiles are the ones tested.
	 */
	public void validate(MerlinData md, SimError.Level errLevel, Consumer<? super SimError> errors) {
        QueueObject qo = this;

		// one of more services
		if (qo.flatten(QueueService.class).isEmpty())
			errors.accept(new SimError(errLevel,
					Intl.intl("A Queue must contain at least one Service."),
					Intl.intl("Delete or add a Service."),
					this));

		// There MUST be one or more paths.
		if (qo.flatten(QueuePath.class).isEmpty()) {
			errors.accept(new SimError(errLevel,
					Intl.intl("A Queue must contain at least one Path."),
					Intl.intl("Delete or add a Path."),
					qo));
			// Stops here: with no paths, every profile the queue accepts would fail the check
			// below and produce one error each.
			return;
		}

		// Every profile the queue accepts must be accepted by its paths.
		// get queue restricted profiles
		ObjsFilter<OccProfile> qFilter = qo.getRestrictedProfiles();

		// To simplify the test, create a filter
		// from the union of any child filters and test
		// those objects for acceptability in the parent filter
		ObjsFilter<OccProfile> allPathsFilter =
			new ObjsFilter<OccProfile>(ObjsFilter.Mode.FROM_LIST, false, new HashSet<OccProfile>());
		// This aliases the filter's own set, so it stays usable after allPathsFilter is replaced
		// below.
		Set<OccProfile> allAllowedProfiles = allPathsFilter.objects;
		for (QueuePath qp : qo.flatten(QueuePath.class)) {
			// Paths in NONE mode or with a reject list add nothing to the union.
			ObjsFilter<OccProfile> pathFilter = qp.getRestrictedProfiles();
			// One path accepting ALL makes the union ALL, so the remaining paths need not be read.
			if (pathFilter.mode == ObjsFilter.Mode.ALL) {
				allPathsFilter =
						new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL, false, null);
				break;
			}

			// NONE we can safely ignore so only pathFilters
			// FROM_LIST we process those that are NOT rejects
			if (pathFilter.mode == ObjsFilter.Mode.NONE ||
					pathFilter.rejected)
				continue;
			// ... the union of those "accepting" paths
			allAllowedProfiles.addAll(pathFilter.objects);
		}
		// Give the filter objects the union of paths perceived
		// collective sets (no matter what the filter type)
		allPathsFilter = new ObjsFilter<OccProfile>(allPathsFilter.mode, false, allAllowedProfiles);

		// One error per profile that the queue accepts and no path accepts. Example: queue ALL, a
		// single path listing {A}, model {A, B}: only B is reported.
		for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
			if (qFilter.test(prof) &&
					!allPathsFilter.test(prof)) {
				errors.accept(new SimError(errLevel,
						Intl.intl("A Queue allows a profile that its Path(s) cannot accept."),
						Intl.intl("Change the Accepted Profiles in the Queue or Path"),
						qo));
			}
		}
	}
}
