package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/**
 * A named group of the model's objects. Its members are objects of type ObjT, subgroups and
 * proxies, in order; properties the group does not define itself are read and set over its
 * members.
 */
public class Composite<ObjT extends IMerlinObj> extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Composite<? extends IMerlinObj>> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(theUtil.makeGeneric(Composite.class),
			PropertyDefs.legacy(null), NamedMerlinObj.PROPS);

	/** The members; restoring it (undo) puts back the members the group had. */
	public static final TypedProp<Set<IMerlinObj>> CHILDREN = TypedProps.build("Composite.CHILDREN", theUtil.<Set<IMerlinObj>>makeGeneric(Set.class))
			.attrStoreAsMutable(PROP_TYPES)
			.attrGetter((Function<Composite<?>, Set<IMerlinObj>>) obj -> new LinkedIdentityHashSet<>(obj.d_members), Stream.empty())
			.attrSetter((BiConsumer<Composite<?>, Set<IMerlinObj>>) Composite::setMembers,
					(BiConsumer<Composite<?>, Set<IMerlinObj>>) (obj, set) -> obj.d_members = new ArrayList<>(set))
			.attrCloneAndRestoreValue((obj, set) -> new LinkedIdentityHashSet<>(set))
			.attrSurrogateEquals(null)
			.attrFinish();

	private transient List<IMerlinObj> d_members = new ArrayList<>();
	private transient Set<TypedProp<?>> d_propsCache;

	public Composite(String name) {
		super(name);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return Collections.unmodifiableList(d_members);
	}

	/** Which objects may be members. */
	public Predicate<IMerlinObj> getFilter() {
		return Filters.acceptAll();
	}

	/** The name a new subgroup starts with. */
	public String getNewGroupName() {
		return Intl.intl("Group");
	}

	/** A new empty subgroup of the same kind. */
	public Composite<?> newGroup(String name) {
		return new Composite<>(name);
	}

	public boolean canAddGroup() {
		return true;
	}

	/** Called after the members change. */
	protected void doModify() {
	}

	/** False for groups whose members are not written with the model. */
	protected boolean getSerializeMembersEnabled() {
		return true;
	}

	/** Whether the group may keep the value of the property over its members. */
	protected boolean getCachingAllowed(TypedProp<?> p) {
		return true;
	}

	/** Forgets the properties supported by the members, after they change. */
	public void markPropsCacheDirty() {
		d_propsCache = null;
	}

	@Override
	public Set<TypedProp<?>> getSupportedProps(SupportMode mode) {
		if (mode != SupportMode.INTERSECTION)
			return super.getSupportedProps(mode);
		if (d_propsCache == null)
			d_propsCache = super.getSupportedProps(mode);
		return d_propsCache;
	}

	// ------------------------------------------------------------------ members

	/** The members in order. */
	public List<IMerlinObj> getMembers() {
		return Collections.unmodifiableList(d_members);
	}

	/** The members of the type, in order. */
	public <T> List<T> getMembers(Class<T> type) {
		List<T> list = new ArrayList<>();
		for (IMerlinObj m : d_members)
			if (type.isInstance(m))
				list.add(type.cast(m));
		return list;
	}

	public boolean isEmpty() {
		return d_members.isEmpty();
	}

	public int size() {
		return d_members.size();
	}

	public boolean contains(IMerlinObj obj) {
		return indexOf(obj) >= 0;
	}

	public int indexOf(Object obj) {
		for (int i = 0; i < d_members.size(); i++)
			if (d_members.get(i) == obj)
				return i;
		return -1;
	}

	public void add(IMerlinObj obj) {
		insert(List.of(obj), d_members.size());
	}

	/** Adds the object; with checkFilter, only when the group's filter accepts it. */
	public void add(IMerlinObj obj, boolean checkFilter) {
		if (!checkFilter || getFilter().test(obj))
			add(obj);
	}

	public void addAll(Collection<? extends IMerlinObj> objs) {
		insert(objs, d_members.size());
	}

	/** Inserts the objects at the index, in order; objects already members stay where they are. */
	public void insert(Collection<? extends IMerlinObj> objs, int ix) {
		try (IDomainObject.EventPause paused = openPause()) {
			int at = Math.max(0, Math.min(ix, d_members.size()));
			for (IMerlinObj obj : new ArrayList<>(objs)) {
				if (contains(obj))
					continue;
				d_members.add(at++, obj);
				addChild(obj);
			}
			membersChanged();
		}
	}

	/** Inserts each object at its index, in order (indexes ascending), so each takes its old slot. */
	public void insert(IMerlinObj[] objs, int[] ixes) {
		try (IDomainObject.EventPause paused = openPause()) {
			for (int i = 0; i < objs.length; i++)
				insert(List.of(objs[i]), ixes[i]);
		}
	}

	public boolean remove(IMerlinObj obj) {
		int ix = indexOf(obj);
		if (ix < 0)
			return false;
		try (IDomainObject.EventPause paused = openPause()) {
			d_members.remove(ix);
			removeChild(obj);
			membersChanged();
		}
		return true;
	}

	public void removeAll(Collection<? extends IMerlinObj> objs) {
		try (IDomainObject.EventPause paused = openPause()) {
			for (IMerlinObj obj : new ArrayList<>(objs))
				remove(obj);
		}
	}

	/** Puts the members in the given order; members not named keep their place after them. */
	public void reorder(Collection<? extends IMerlinObj> order) {
		List<IMerlinObj> members = new ArrayList<>();
		for (IMerlinObj o : order)
			if (contains(o))
				members.add(o);
		for (IMerlinObj o : d_members)
			if (!members.contains(o))
				members.add(o);
		d_members = members;
		if (getDomain() != null)
			for (IMerlinObj o : members)
				getDomain().hierarchy.addToHierarchy(this, o);
		changedEvt(MerlinData.CHILDREN_CHANGED);
		doModify();
	}

	/** Makes the members those of the set (the restore of {@link #CHILDREN}). */
	private void setMembers(Set<IMerlinObj> members) {
		try (IDomainObject.EventPause paused = openPause()) {
			for (IMerlinObj o : new ArrayList<>(d_members))
				if (!members.contains(o)) {
					d_members.remove(o);
					removeChild(o);
				}
			List<IMerlinObj> order = new ArrayList<>();
			for (IMerlinObj o : members) {
				order.add(o);
				if (!d_members.contains(o)) {
					d_members.add(o);
					addChild(o);
				}
			}
			d_members.sort((a, b) -> Integer.compare(order.indexOf(a), order.indexOf(b)));
			membersChanged();
		}
	}

	private void membersChanged() {
		markPropsCacheDirty();
		changedEvt(MerlinData.CHILDREN_CHANGED);
		doModify();
	}

	/** Empties the group. */
	public void reset() {
		clear();
	}

	/** Removes every member. */
	public void clear() {
		removeAll(new ArrayList<>(d_members));
	}

	/** Makes the members those of the other group (without the defaults a reset may add). */
	public void loadFrom(Composite<ObjT> other) {
		clear();
		List<IMerlinObj> members = new ArrayList<>(other.d_members);
		other.removeAll(members);
		addAll(members);
		setName(other.getName());
	}

	/** All descendants that are not groups (through subgroups and proxies). */
	public Collection<IMerlinObj> flatten() {
		return flatten(IMerlinObj.class);
	}

	/** All descendants of the type that are not groups, and the groups of a type more special than groups. */
	public <T> Collection<T> flatten(Class<T> type) {
		Collection<T> result = new LinkedIdentityHashSet<>();
		flatten(this, type, result, new LinkedIdentityHashSet<>());
		return result;
	}

	private static <T> void flatten(Composite<?> comp, Class<T> type, Collection<T> result, Set<Object> visited) {
		if (!visited.add(comp))
			return;
		for (IMerlinObj m : comp.d_members) {
			IMerlinObj obj = m instanceof Proxy<?> p ? p.getObj() : m;
			if (obj instanceof Composite<?> sub) {
				// a group of a kind asked for by name (a floor) counts, groups in general do not
				if (type.isInstance(obj) && !type.isAssignableFrom(Composite.class))
					result.add(type.cast(obj));
				flatten(sub, type, result, visited);
			}
			else if (type.isInstance(obj))
				result.add(type.cast(obj));
		}
	}

	/** The descendants of the type that the filter accepts, as {@link #flatten(Class)} gives them. */
	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		Collection<T> result = flatten(type);
		result.removeIf(filter.negate());
		return result;
	}

	/** The groups among the descendants. */
	@SuppressWarnings("rawtypes")
	public Collection<Composite> getDeepNodes() {
		return getDeepMembers(Composite.class);
	}

	/** The model the objects belong to: the domain of the first that has one. */
	public static MerlinData getDomain(Collection<? extends IMerlinObj> objs) {
		for (IMerlinObj obj : objs)
			if (obj.getDomain() != null)
				return obj.getDomain();
		return null;
	}

	/** All descendants, groups included. */
	public Set<IMerlinObj> getDeepMembers() {
		return getDeepMembers(IMerlinObj.class);
	}

	/** All descendants of the type, groups included. */
	public <T> Set<T> getDeepMembers(Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (IMerlinObj m : d_members) {
			if (type.isInstance(m))
				result.add(type.cast(m));
			if (m instanceof Composite<?> sub)
				result.addAll(sub.getDeepMembers(type));
		}
		return result;
	}

	public boolean isVisible() {
		return getWithDetails(MerlinData.VISIBILITY).orElse(true);
	}

	public void setVisible(boolean visible) {
		set(MerlinData.VISIBILITY, visible);
	}

	// ------------------------------------------------------------------ copies and files

	@Override
	@SuppressWarnings("unchecked")
	public Composite<ObjT> clone() {
		Composite<ObjT> clone = (Composite<ObjT>) super.clone();
		clone.d_members = new ArrayList<>();
		clone.d_propsCache = null;
		return clone;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(getSerializeMembersEnabled() ? new ArrayList<>(d_members) : new ArrayList<>());
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_members = (List<IMerlinObj>) in.readObject();
	}
}
