package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.data.property.PropertyDefs;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SetMetrics;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * Maintains sets of selections of Merlin objects.
 */
public class MerlinSelectionModel extends AMerlinObj implements Serializable {

	public static final long serialVersionUID = 1L;

	public static final PropertyDefs<MerlinSelectionModel> PROP_TYPES = PropertyDefs.defsRoot(MerlinSelectionModel.class, PropertyDefs.legacy(MerlinSelectionModel::initData));
	/**
	 * The restore value is a clone of the set rather than the live instance. The first setter
	 * fires selection events when a domain is attached; the second only swaps the field.
	 */
	static final TypedProp<SetMetrics> SELECTION = TypedProps.build("SelectionModel.SELECTION", SetMetrics.class).attrStoreAsMutable(PROP_TYPES)
			.attrCloneAndRestoreValue((obj, sel) -> {
				return ((SetMetrics) sel).clone();
			}).attrSetter((BiConsumer<MerlinSelectionModel, SetMetrics>) (obj, sel) -> {
				if (obj.getDomain() == null) {
					obj.d_selectionSet = sel;
				} else {
					// The difference must be taken before the field is replaced, because the old
					// set is no longer reachable afterwards. Events are fired only for the objects
					// it returns.
					Set<Object> diff = obj.d_selectionSet.difference(sel);
					obj.d_selectionSet = sel;
					obj.pauseUpdates();
					for (Object changedObj : diff) {
						obj.fireHierarchySelEvt(changedObj);
					}
					obj.resumeUpdates();
				}
			}, (BiConsumer<MerlinSelectionModel, SetMetrics>) (obj, sel) -> {
				obj.d_selectionSet = sel;
			}).attrGetter(obj -> {
				return ((MerlinSelectionModel) obj).d_selectionSet;
			}, Stream.empty()).attrFinish();

	@SkipDep
	private SetMetrics d_selectionSet; // selection set

	public MerlinSelectionModel() {
		initData();
	}

	/**
	 * Shared by the constructor and by the legacy property definitions, so both start from an
	 * empty set.
	 */
	private void initData() {
		d_selectionSet = new SetMetrics();
	}

	@Override
	public String getName() {
		// Not expected to be called. With assertions disabled it returns the simple class name.
		assert false;
		return MerlinSelectionModel.class.getSimpleName();
	}

	@Override
	public void setName(String name) {
		assert false;
	}

	@Override
	public boolean isSetNameSupported() {
		assert false;
		return false;
	}

	// ===================================
	// important IMerlinObj concept methods
	// ===================================

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	/**
	 * loads up all the properties from the passed in data
	 * <p>
	 *
	 * @param model
	 */
	public void loadFrom(MerlinSelectionModel model) {
		// Updates are paused so the restore and the results id change are batched together.
		pauseUpdates();
		restoreFrom(model.getRestoreObj());
		setResultsId(model.getResultsId());
		resumeUpdates();
	}

	// ===================================
	// Public selection methods
	// ===================================

	/**
	 * Sets what is selected to be the following objects.
	 * <p>
	 * <b>WARNING:</b> Changing the selection directly can lead to inconsistent
	 * states. For now, it clears the selection then selects the objects, which
	 * disregards whether or not the object can be legally selected. However,
	 * new circular dependencies may be added and/or object swaps may occur,
	 * resulting in an invalid state that could crash the GUI or even Merlin.
	 * @param objs the objects to select.
	 */
	public void set(Object... objs) {
		set(Arrays.asList(objs));
	}

	/**
	 * Sets what is selected to be the following objects.
	 * <p>
	 * <b>WARNING:</b> Changing the selection directly can lead to inconsistent
	 * states. For now, it clears the selection then selects the objects, which
	 * disregards whether or not the object can be legally selected. However,
	 * new circular dependencies may be added and/or object swaps may occur,
	 * resulting in an invalid state that could crash the GUI or even Merlin.
	 * @param objs the objects to select.
	 */
	public void set(Collection<?> objs) {
		// The selection is cleared first, then each object goes through select(). Objects whose
		// hierarchy parent is in the list may therefore be skipped or removed, depending on order.
		pauseUpdates();
		clear();
		selectAll(objs);
		resumeUpdates();
	}

	/**
	 * Fires for the object, then recurses into its hierarchy children, whose isSelected result
	 * depends on their ancestors. A Proxy also fires for the object it wraps. The domain comes
	 * from the object itself when it is an IDomainObject, otherwise from this model. With no
	 * domain, no event is sent, but the Proxy step still runs.
	 */
	private <T> void fireHierarchySelEvt(T obj) {
		MerlinData md;
		if (obj instanceof IDomainObject) {
			md = (MerlinData) ((IDomainObject) obj).getDomain();
		} else {
			md = getDomain();
		}
		if (md != null) {
			md.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
			for (Object child : md.hierarchy.getChildren(obj)) {
				fireHierarchySelEvt(child);
			}
		}
		if (obj instanceof Proxy) {
			fireHierarchySelEvt(((Proxy) obj).getObj());
		}
	}

	/**
	 * Requires a domain. Descendants are removed from the direct set without their own events; the
	 * caller's fireHierarchySelEvt(obj) covers them by recursion.
	 */
	private <T> void deselectChildren(T obj) {
		for (Object child : getDomain().hierarchy.getChildren(obj)) {
			d_selectionSet.remove(child);
			deselectChildren(child);
		}
	}

	/**
	 * Select a single object.
	 */
	public <T> void select(T obj) {
		pauseUpdates();
		// isSelected also counts a selected ancestor, so a child of a selected object is never
		// added. A duplicate add returns false and fires nothing.
		if ((!isSelected(obj)) && d_selectionSet.add(obj)) {
			if (getDomain() != null) {
				deselectChildren(obj);
			}
			fireHierarchySelEvt(obj);
		}
		resumeUpdates();
	}

	/** Select the list of objects. */
	public <T> void select(T... objs) {
		selectAll(Arrays.asList(objs));
	}

	/** Select the list of objects. */
	public <T> void selectAll(Collection<? extends T> objs) {
		pauseUpdates();
		for (Object o : objs) {
			select(o);
		}
		resumeUpdates();
	}

	/** Deselect an object. */
	public <T> void deselect(T obj) {
		pauseUpdates();
		// Only direct selection is removed. A child whose parent stays selected still reports
		// isSelected() true.
		if (d_selectionSet.remove(obj)) {
			fireHierarchySelEvt(obj);
		}
		resumeUpdates();
	}

	/** Deselect all objects in the list. */
	@SuppressWarnings("unchecked")
	public <T> void deselect(T... objs) {
		deselectAll(Arrays.asList(objs));
	}

	/** Deselect all objects in the list. */
	public <T> void deselectAll(Collection<? extends T> objs) {
		pauseUpdates();
		for (Object o : objs) {
			deselect(o);
		}
		resumeUpdates();
	}

	/**
	 * Return the total number of objects of any type currently in the
	 * selection.
	 */
	public int getSelectionCount() {
		return getSelectionCount(Object.class);
	}

	/**
	 * Returns the number of the specified class of objects in the selection.
	 */
	@SuppressWarnings("unchecked")
	public int getSelectionCount(Class<?>... types) {
		return d_selectionSet.getNum(types);
	}

	/** Clear the selection set. */
	public void clear() {
		// deselectAll removes from d_selectionSet, so the objects are gathered through filter
		// first.
		Collection<Object> objs = d_selectionSet.filter(Object.class);
		deselectAll(objs);
	}

	/** Reset the selection model, clearing out all selected objects. */
	public void reset() {
		pauseUpdates();
		clear();
		// Unlike clear(), this also generates new results ids.
		generateResultsIds();
		resumeUpdates();
	}

	/**
	 * Checks only the direct parent. isSelected(parent) recurses upward, so any selected ancestor
	 * counts. Without a domain this returns false.
	 */
	private boolean isHierarchySelected(Object o) {
		MerlinData md = getDomain();
		if (md == null) {
			return false;
		}
		Object parent = md.hierarchy.getParent(o);
		return (parent != null) ? isSelected(parent) : false;
	}

	/**
	 * Determines if any proxies of the given object are selected in this model.
	 *
	 * @param o the object.
	 * @return true if at least one of the object's proxies are selected, false otherwise.
	 */
	public boolean isProxySelected(Object o) {
		if (!(o instanceof IMerlinObj)) {
			return false;
		}
		MerlinData md = getDomain();
		if (md == null) {
			return false;
		}
		return md.proxies.findFirstProxy((IMerlinObj) o, p -> isSelected(p)) != null;
	}

	/** Asks if the given object is selected. */
	public boolean isSelected(Object o) {
		// A null argument means "nothing": true only when the selection is empty.
		if (o == null) {
			return isEmpty();
		} else {
			return d_selectionSet.contains(o) || isHierarchySelected(o);
		}
	}

	/** Returns true if the object is directly selected, and false if it is not selected
	    or only selected via a hierarchy parent. */
	public boolean isDirectlySelected(Object o) {
		if (o == null) {
			return isEmpty();
		} else {
			return d_selectionSet.contains(o);
		}
	}

	/**
	 * Adds obj, then descends only through children of the given type. A child of another type
	 * ends that branch together with its descendants. Requires a domain.
	 */
	private <T> void collectChildren(Collection<T> coll, T obj, Class<T> type) {
		coll.add(obj);
		for (Object child : getDomain().hierarchy.getChildren(obj)) {
			if (type.isInstance(child)) {
				@SuppressWarnings("unchecked")
				T childObj = (T) child;
				collectChildren(coll, childObj, type);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> getSelectedWithChildren(Class<T> clazz) {
		Set<T> selObjs = d_selectionSet.filter(clazz);
		// Identity-based and insertion-ordered, so equal but distinct objects are kept apart.
		Set<T> newSel = new LinkedIdentityHashSet<>();
		for (T obj : selObjs) {
			collectChildren(newSel, obj, clazz);
		}
		return newSel;
	}

	/**
	 * This method converts the selection model of the necessical details into a
	 * single set.
	 *
	 * @param clazzes The classes are provided to filter the selected objects
	 * @return The necessical {@link Set} of type T.
	 *
	 * @see merlin.data.MerlinSelectionModel#flatten(java.lang.Class, java.util.function.Predicate)
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getSelected(Class<? extends T>... clazzes) {
		return d_selectionSet.filter(clazzes);
	}

	/** Return set of selected objects accepted by the filter passed in. */
	public <T> Set<T> getSelected(SetMetrics.IFilter<T> c) {
		return d_selectionSet.filter(c);
	}

	/**
	 * This method converts the selection model of details into a single collection.
	 * <p>
	 *
	 * @param clazz the class type of details to filter.
	 * @return The filtered {@link IFilteredCollection} of type T.
	 *
	 * @see merlin.data.MerlinSelectionModel#flatten(java.lang.Class, java.util.function.Predicate)
	 */
	public <T> IFilteredCollection<T> get(Class<T> clazz, Predicate<? super T> filter) {
		return theUtil.filter(d_selectionSet.flatten(), clazz, filter);
	}

	/** Get all classes of objects, and, additionally, get the members of any
	    groups or any lower-level members of those objects by traversing the
	    hierarchy of those objects. */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getDeepSelected(Class<? extends T>... clazzes) {
		// Group members of each requested class are added to the set returned by getSelected. For
		// example, a selected Composite holding two matching members adds those two.
		Set<T> objs = getSelected(clazzes);

		Set<Composite> groups = getSelected(Composite.class);
		for (Composite<?> comp : groups) {
			for (Class<? extends T> clazz : clazzes) {
				objs.addAll(comp.getDeepMembers(clazz));
			}
		}

		return objs;
	}

	/** Return true if there are no objects of the given type, or group members, in the selection. */
	public boolean isDeepEmpty(Class<?> clazz) {
		// Directly selected objects of the type are checked first, then the deep members of every
		// selected Composite.
		if (!isEmpty(new SetMetrics.DefFilter<>(clazz))) {
			return false;
		}

		Set<Composite> groups = getSelected(Composite.class);
		for (Composite<?> comp : groups) {
			if (!comp.getDeepMembers(clazz).isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This method flattens the selection of objects in the selection model.
	 * The necessical {@link Collection} of objects, free of sets and arrays, was the return value.
	 * This method filtered the selection with an accept-all filter by default.
	 * <p>
	 *
	 * @return The necessical {@link Collection} of type T.
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type) {
		return flatten(type, Predicates.alwaysTrue());
	}

	/**
	 * This method flattens the selection of objects in the selection model.
	 * The necessical {@link Collection} of objects, free of sets and arrays, was the return value.
	 * <p>
	 *
	 * @param filter The filter to use for filtering the selection.
	 *
	 * @return The necessical {@link Collection} of type T.
	 */
	public <T> IFilteredCollection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		// Only IMerlinObj entries reach MerlinUtil.flatten. The result is then filtered by type
		// and predicate.
		return theUtil.filter(MerlinUtil.flatten(theUtil.filter((Collection) d_selectionSet.flatten(), IMerlinObj.class), Object.class), type, filter);
	}

	/**
	 * Returns true if the selection model only has objects of types listed in
	 * 'clazz' selected.
	 */
	public boolean isExclusive(Class<?>... clazzes) {
		return d_selectionSet.isExclusive(clazzes);
	}

	/** Returns true if the selection model only has a single object of types listed in
	 * 'clazz' selected. */
	public boolean isSingleExclusive(Class<?>... clazzes) {
		// True only when every selected object matches and exactly one matching object is
		// selected.
		return isExclusive(clazzes) && getSelected(clazzes).size() == 1;
	}

	/**
	 * Returns true is there are no objects in the selection model.
	 */
	public boolean isEmpty() {
		return d_selectionSet.isEmpty();
	}

	public <T> boolean isEmpty(SetMetrics.IFilter<T> c) {
		return d_selectionSet.isEmpty(c);
	}

	/** Returns whether the selection contains zero objects of the given type. */
	public boolean isEmpty(Class<?> clazz) {
		return d_selectionSet.isEmpty(new SetMetrics.DefFilter<Object>(clazz));
	}

	/**
	 * Returns true is there is at least one instance of one the specified
	 * classes in the selection.
	 */
	public boolean contains(Class<?>... clazzes) {
		// With no classes given, this returns false.
		for (Class clazz : clazzes) {
			if (d_selectionSet.containsAny(clazz, Predicates.alwaysTrue())) {
				return true;
			}
		}
		return false;
	}

	@Override
        public String toString() {
			return "MerlinSelectionModel[d_selectionSet=%s]".formatted(d_selectionSet.toString());
		}

}
