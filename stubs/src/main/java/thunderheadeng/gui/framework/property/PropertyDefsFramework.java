// Replacement for the outside framework's thunderheadeng.gui.framework.property.PropertyDefsFramework, holding only the
// members the program calls.
package thunderheadeng.gui.framework.property;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * The properties of a class of domain objects: for each property how it is stored (in a property
 * set of the object, through a getter and setter, derived from other properties, ...), how it is
 * compared, restored for undo, written to files and what it depends on. Definitions inherit the
 * properties of parent definitions.
 */
public abstract class PropertyDefsFramework<MedT extends Mediator, ObjT> {

	// ------------------------------------------------------------------ storage of plain values

	/** Where the plain values of an object live. */
	public interface IStorage<ObjT> {
		/** The object's property set, or null when values live in fields only. */
		public IPropertySet getSet(ObjT obj);

		/** Gives the object a new empty property set. */
		public void init(ObjT obj);
	}

	/** The getter of an object's property set. */
	@FunctionalInterface
	public interface IPropSetGetter<O, S> extends Function<O, S> {
	}

	/** Values live in fields, reached through getters and setters. */
	public static <O> IStorage<O> none() {
		return new IStorage<>() {
			@Override
			public IPropertySet getSet(O obj) {
				return null;
			}

			@Override
			public void init(O obj) {
			}
		};
	}

	/** Plain values live in a property set of the object, which is written with it. */
	public static <O> IStorage<O> serializedOnly(Function<O, PropertySet> get, Consumer<O> init) {
		return new IStorage<>() {
			@Override
			public IPropertySet getSet(O obj) {
				return get.apply(obj);
			}

			@Override
			public void init(O obj) {
				init.accept(obj);
			}
		};
	}

	/** As {@link #serializedOnly(Function, Consumer)}, for a property set of type S. */
	@SafeVarargs
	public static <O, S extends IPropertySet> IStorage<O> serializedOnly(IPropSetGetter<O, S> get, Consumer<O>... init) {
		return new IStorage<>() {
			@Override
			public IPropertySet getSet(O obj) {
				return get.apply(obj);
			}

			@Override
			public void init(O obj) {
				for (Consumer<O> i : init)
					i.accept(obj);
			}
		};
	}

	// ------------------------------------------------------------------ attributes of a property

	/** How a property is held by its objects. */
	public enum Kind {
		/** A value of its own (in the property set, or through a getter and setter). */
		PLAIN,
		/** Computed; cannot be set. */
		READ_ONLY,
		/** Computed from other properties; setting it sets those. */
		WRAPPER,
		/** A value of its own that is a mutable object, copied for clones and undo. */
		MUTABLE,
		/** A reference to another object of the domain, written after all objects. */
		TOPOLOGY_DIRECT,
		/** A value made from references to other objects, written after all objects. */
		TOPOLOGY_INDIRECT,
		/** Several display properties shown as one. */
		COMPOSITE;
	}

	/** Compares the values of a property of two objects. */
	@FunctionalInterface
	public interface ISurrogateEquals<O, T> {
		public boolean test(O obj1, T val1, O obj2, T val2, HashSet<UnorderedPair<Object, Object>> comparedSet);
	}

	/** A setter that is also told the property. */
	@FunctionalInterface
	public interface ITriSetter<P, O, T> {
		public void set(P prop, O obj, T val);
	}

	/** A getter given with the object type named. */
	@FunctionalInterface
	public interface IGetter<O, R> {
		public R get(O obj);
	}

	/** Makes the undo operation that restores a property of an object. */
	@FunctionalInterface
	public interface IUndoPropRestore {
		public Optional<UndoFramework.UndoOp> get(Mediator md, Object obj, TypedProp<?> prop);
	}

	/** Everything the definitions know of one property. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final class Attr {
		public final TypedProp prop;
		/** The prop handed to the callbacks. */
		public final TypedProp priv;
		public final Kind kind;
		BiFunction getter;
		/** The keys of the properties its getter reads. */
		public final Set<Object> deps = new LinkedHashSet<>();
		ITriSetter setter, restoreSetter;
		boolean surrogateExcluded;
		ISurrogateEquals surrogate;
		Function dependency;
		IUndoPropRestore undoFn;
		List<TypedProp<?>> undoProps;
		boolean undoSelf = true, undoAll;
		BiConsumer fireEvents;
		BiFunction cloneValue, restoreValue;
		Set<Object> markersOverride;
		boolean readOnly;
		IPropComparisonEditorSupplier comparison;
		Function topologyInit;

		Attr(TypedProp prop, TypedProp priv, Kind kind) {
			this.prop = prop;
			this.priv = priv;
			this.kind = kind;
			readOnly = kind == Kind.READ_ONLY;
			if (prop instanceof IDisplayProp<?> dp)
				comparison = dp.getComparisonEditorSupplier();
		}

		/** The markers of the property in these definitions. */
		public Set<Object> markers() {
			return markersOverride != null ? markersOverride : prop.markers;
		}

		/** True when the property's value belongs to the object (not computed from others). */
		boolean isStored() {
			return kind != Kind.READ_ONLY && kind != Kind.WRAPPER && kind != Kind.COMPOSITE;
		}
	}

	// ------------------------------------------------------------------ the definitions

	private static int s_version;

	private final Class<?> d_class;
	private final IStorage<ObjT> d_storage;
	private final List<PropertyDefsFramework<MedT, ? super ObjT>> d_parents;
	@SuppressWarnings("rawtypes")
	private final Predicate d_filter;
	private final LinkedHashMap<Object, Attr> d_own = new LinkedHashMap<>();
	private LinkedHashMap<Object, Attr> d_all;
	private Map<Object, Set<Attr>> d_dependents;
	private int d_allVersion = -1;

	protected PropertyDefsFramework(Class<?> cls, IStorage<ObjT> storage, Collection<? extends PropertyDefsFramework<MedT, ? super ObjT>> parents,
			Predicate<? super TypedProp<?>> filter) {
		d_class = cls;
		d_parents = new ArrayList<>(parents);
		d_filter = filter == null ? p -> true : filter;
		d_storage = storage != null ? storage : parents.isEmpty() ? none() : inheritStorage(parents.iterator().next());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <O> IStorage<O> inheritStorage(PropertyDefsFramework parent) {
		return parent.d_storage;
	}

	/** The class the definitions are for. */
	public Class<?> getDefinedClass() {
		return d_class;
	}

	/** Makes the prop handed to callbacks of an existing property stored in these definitions. */
	protected <T> TypedProp<T> newPrivateProp(TypedProp<T> prop) {
		return prop;
	}

	/** Registers a property; the builder sets its attributes. */
	protected Attr register(TypedProp<?> prop, TypedProp<?> priv, Kind kind) {
		Attr a = new Attr(prop, priv, kind);
		d_own.put(prop.key, a);
		s_version++;
		return a;
	}

	private LinkedHashMap<Object, Attr> all() {
		if (d_all == null || d_allVersion != s_version) {
			LinkedHashMap<Object, Attr> map = new LinkedHashMap<>();
			for (PropertyDefsFramework<MedT, ? super ObjT> p : d_parents)
				for (Attr a : p.all().values())
					if (d_filter.test(a.prop) && !d_own.containsKey(a.prop.key))
						map.put(a.prop.key, a);
			map.putAll(d_own);
			Map<Object, Set<Attr>> dependents = new LinkedHashMap<>();
			for (Attr a : map.values())
				for (Object dep : a.deps)
					dependents.computeIfAbsent(dep, k -> new LinkedHashSet<>()).add(a);
			d_all = map;
			d_dependents = dependents;
			d_allVersion = s_version;
		}
		return d_all;
	}

	/** The attributes of the property in these definitions, or null. */
	public Attr getAttr(Object prop) {
		Object key = prop instanceof IPropertySet.Prop<?> p ? p.key : prop;
		return all().get(key);
	}

	/** The properties of these definitions, parents' first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SequencedSet<TypedProp<?>> props() {
		LinkedHashSet set = new LinkedHashSet<>();
		for (Attr a : all().values())
			set.add(a.prop);
		return set;
	}

	/** The property of these definitions that has the key of the given prop, or null. */
	public TypedProp<?> getProp(Object prop) {
		Attr a = getAttr(prop);
		return a == null ? null : a.prop;
	}

	public boolean has(TypedProp<?> prop) {
		return getAttr(prop) != null;
	}

	public boolean contains(TypedProp<?> prop) {
		return has(prop);
	}

	/** True when the property of these definitions cannot be set (it is computed, or marked read-only). */
	public boolean isReadOnly(TypedProp<?> prop) {
		Attr a = getAttr(prop);
		return a != null && a.readOnly;
	}

	/** The comparison editor of the property for searches, or null. */
	@SuppressWarnings("unchecked")
	public <T> IPropComparisonEditorSupplier<MedT, ObjT, T> getAttrComparisonEditor(TypedProp<T> prop) {
		Attr a = getAttr(prop);
		return a == null ? null : a.comparison;
	}

	/** The markers of the property here (they may differ from the prop's own). */
	public Set<Object> getMarkers(TypedProp<?> prop) {
		Attr a = getAttr(prop);
		return a == null ? Set.of() : a.markers();
	}

	// ------------------------------------------------------------------ values

	/** The value of the property of the object; unsupported when these definitions lack it. */
	@SuppressWarnings("unchecked")
	public <T> PropValue<T> getValue(ObjT obj, TypedProp<T> prop) {
		Attr a = getAttr(prop);
		if (a == null)
			return PropValue.unsupported();
		return PropValue.of((T) read(a, obj));
	}

	@SuppressWarnings("unchecked")
	private Object read(Attr a, Object obj) {
		if (a.getter != null)
			return a.getter.apply(a.priv, obj);
		if (a.kind == Kind.COMPOSITE && a.prop instanceof CompositeProp cp) {
			List<Object> vals = new ArrayList<>();
			for (IDisplayProp<?> p : cp.props)
				vals.add(getValue((ObjT) obj, (TypedProp<Object>) p.asProp()).orElse(null));
			return vals;
		}
		return getDirect((ObjT) obj, (TypedProp<Object>) a.prop);
	}

	/** The value in the object's property set, or the default. */
	@SuppressWarnings("unchecked")
	public <T> T getDirect(ObjT obj, TypedProp<T> prop) {
		IPropertySet set = d_storage.getSet(obj);
		return set == null ? prop.defVal : set.get(prop);
	}

	/** Sets the value in the object's property set; true (and an event) when it changed. */
	@SuppressWarnings("unchecked")
	public <T> boolean compareAndSetDirect(ObjT obj, TypedProp<T> prop, T val) {
		IPropertySet set = d_storage.getSet(obj);
		if (set == null)
			return false;
		if (Objects.equals(set.get(prop), val))
			return false;
		set.set(prop, val);
		Attr a = getAttr(prop);
		fire(a, obj, a != null ? a.priv : prop);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void fire(Attr a, Object obj, Object priv) {
		if (a != null && a.fireEvents != null)
			a.fireEvents.accept(priv, obj);
		else if (obj instanceof IDomainObject<?> dobj)
			dobj.changedEvt(priv);
	}

	/** Sets the value of the property of the object. Read-only properties are not set. */
	@SuppressWarnings("unchecked")
	public <T> void setValue(ObjT obj, TypedProp<T> prop, T val) {
		Attr a = getAttr(prop);
		if (a == null || a.readOnly)
			return;
		write(a, obj, val, false);
	}

	@SuppressWarnings("unchecked")
	private void write(Attr a, Object obj, Object val, boolean copy) {
		// the restore setter sets the value of a copy (a clone or an undo memento) without side effects
		ITriSetter setter = copy && a.restoreSetter != null ? a.restoreSetter : a.setter;
		if (setter != null)
			setter.set(a.priv, obj, val);
		else if (a.kind == Kind.COMPOSITE && a.prop instanceof CompositeProp cp) {
			List<Object> vals = (List<Object>) val;
			int i = 0;
			for (IDisplayProp<?> p : cp.props)
				setValue((ObjT) obj, (TypedProp<Object>) p.asProp(), vals.get(i++));
		}
		else
			compareAndSetDirect((ObjT) obj, (TypedProp<Object>) a.prop, val);
	}

	/**
	 * Tells what follows from the changes: properties computed from a changed property change
	 * too, and their change is recorded on the object.
	 */
	public void changedEvt(ObjT obj, Object... changes) {
		all();
		Set<Object> extra = new LinkedHashSet<>();
		for (Object c : changes) {
			Object key = c instanceof IPropertySet.Prop<?> p ? p.key : c;
			Set<Attr> deps = d_dependents.get(key);
			if (deps != null)
				for (Attr a : deps)
					if (!theUtil.contains(a.prop, changes))
						extra.add(a.priv);
		}
		if (!extra.isEmpty() && obj instanceof IDomainObject<?> dobj)
			dobj.changedEvt(extra.toArray());
	}

	// ------------------------------------------------------------------ copies, undo and comparison

	/** Makes the clone's values independent of the source's (a new property set, copied mutable values). */
	@SuppressWarnings("unchecked")
	public void cloneValues(ObjT src, ObjT clone) {
		IPropertySet srcSet = d_storage.getSet(src);
		if (srcSet != null) {
			d_storage.init(clone);
			IPropertySet set = d_storage.getSet(clone);
			if (srcSet instanceof PropertySet ps && set instanceof PropertySet cs)
				cs.getMap().putAll(ps.getMap());
		}
		for (Attr a : all().values()) {
			BiFunction fn = a.cloneValue != null ? a.cloneValue : a.kind == Kind.MUTABLE ? a.restoreValue : null;
			if (fn != null) {
				Object v = read(a, src);
				write(a, clone, v == null ? null : fn.apply(src, v), true);
			}
		}
	}

	/** A copy of the object's state for undo: copy is a shallow clone that becomes the memento. */
	@SuppressWarnings("unchecked")
	public Object getRestoreObj(ObjT obj, ObjT copy) {
		IPropertySet set = d_storage.getSet(obj);
		if (set != null) {
			d_storage.init(copy);
			if (set instanceof PropertySet ps && d_storage.getSet(copy) instanceof PropertySet cs)
				cs.getMap().putAll(ps.getMap());
		}
		for (Attr a : all().values()) {
			BiFunction fn = a.cloneValue != null ? a.cloneValue : a.restoreValue;
			if (a.kind == Kind.MUTABLE && fn != null) {
				Object v = read(a, obj);
				write(a, copy, v == null ? null : fn.apply(obj, v), true);
			}
		}
		return copy;
	}

	/** Sets the stored values of dst to those of src, firing events for what changes. */
	@SuppressWarnings("unchecked")
	public void restoreFrom(ObjT src, ObjT dst) {
		for (Attr a : all().values()) {
			if (!a.isStored() || a.readOnly)
				continue;
			Object v = read(a, src);
			if (!Objects.equals(v, read(a, dst))) {
				BiFunction fn = a.restoreValue != null ? a.restoreValue : a.cloneValue;
				write(a, dst, v != null && fn != null ? fn.apply(src, v) : v, false);
			}
		}
	}

	/** True when the two objects hold equal values of the properties that take part in comparisons. */
	@SuppressWarnings("unchecked")
	public boolean surrogateEquals(ObjT o1, ObjT o2, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		HashSet<UnorderedPair<Object, Object>> compared = comparedSet != null ? comparedSet : new HashSet<>();
		for (Attr a : all().values()) {
			if (a.surrogateExcluded || a.kind == Kind.COMPOSITE)
				continue;
			Object v1 = read(a, o1), v2 = read(a, o2);
			boolean eq = a.surrogate != null ? a.surrogate.test(o1, v1, o2, v2, compared) : defaultSurrogateEquals(o1, v1, o2, v2, compared);
			if (!eq)
				return false;
		}
		return true;
	}

	/** Values are equal by their contents (surrogates), else by equals. */
	public static boolean defaultSurrogateEquals(Object o1, Object v1, Object o2, Object v2, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (v1 instanceof Collection<?> c1 && v2 instanceof Collection<?> c2)
			return c1 instanceof Set<?> ? theUtil.surrogateSetsEqual(c1, c2, comparedSet) : theUtil.surrogateListsEqual(c1, c2, comparedSet);
		return theUtil.surrogateEquals(v1, v2, comparedSet);
	}

	/** The operation that restores the properties of the object to their values now. */
	@SuppressWarnings("unchecked")
	public <O> Optional<UndoFramework.UndoOp> getUndoOpPropRestore(MedT md, O obj, Collection<? extends TypedProp<?>> props) {
		List<UndoFramework.UndoOp> ops = new ArrayList<>();
		boolean all = false;
		Set<Object> done = new HashSet<>();
		for (TypedProp<?> p : props) {
			Attr a = getAttr(p);
			if (a == null)
				continue;
			if (a.undoFn != null) {
				a.undoFn.get(md, obj, a.priv).ifPresent(ops::add);
				continue;
			}
			all |= a.undoAll;
			List<TypedProp<?>> targets = new ArrayList<>();
			if (a.undoProps != null) {
				targets.addAll(a.undoProps);
				if (a.undoSelf)
					targets.add(a.prop);
			}
			else if (a.kind == Kind.COMPOSITE && a.prop instanceof CompositeProp cp)
				cp.props.forEach(dp -> targets.add(dp.asProp()));
			else
				targets.add(a.prop);
			for (TypedProp<?> t : targets) {
				Attr ta = getAttr(t);
				if (ta != null && done.add(ta.prop.key))
					ops.add(new PropRestoreOp(ta, obj, getValue((ObjT) obj, (TypedProp<Object>) ta.prop).orElse(null)));
			}
		}
		if (all && obj instanceof IDomainObject<?>)
			ops.add(restoreAllOp(obj));
		if (ops.isEmpty())
			return Optional.empty();
		if (ops.size() == 1)
			return Optional.of(ops.get(0));
		return Optional.of(new ListOp(ops));
	}

	/** An operation restoring all stored values of obj to those it has now. */
	@SuppressWarnings("unchecked")
	private UndoFramework.UndoOp restoreAllOp(Object obj) {
		try {
			Object copy = obj.getClass().getMethod("clone").invoke(obj);
			Object memento = getRestoreObj((ObjT) obj, (ObjT) copy);
			return () -> {
				Object now = getRestoreObj((ObjT) obj, (ObjT) cloneOf(obj));
				restoreFrom((ObjT) memento, (ObjT) obj);
				return restoreAllOpFrom(obj, now);
			};
		}
		catch (ReflectiveOperationException e) {
			return UndoFramework.MINOR_EMPTY_OP;
		}
	}

	@SuppressWarnings("unchecked")
	private UndoFramework.UndoOp restoreAllOpFrom(Object obj, Object memento) {
		return () -> {
			Object now = getRestoreObj((ObjT) obj, (ObjT) cloneOf(obj));
			restoreFrom((ObjT) memento, (ObjT) obj);
			return restoreAllOpFrom(obj, now);
		};
	}

	private static Object cloneOf(Object obj) {
		try {
			return obj.getClass().getMethod("clone").invoke(obj);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Restores one property to a value; performing it answers the operation that restores the value before. */
	private final class PropRestoreOp implements UndoFramework.UndoOp {
		private final Attr d_attr;
		private final Object d_obj, d_value;

		PropRestoreOp(Attr attr, Object obj, Object value) {
			d_attr = attr;
			d_obj = obj;
			d_value = value;
		}

		@Override
		@SuppressWarnings("unchecked")
		public UndoFramework.UndoOp perform() {
			// through getValue and setValue, so that a subclass's routing of values (such as to
			// the active scenario's overrides) applies to undo too
			Object now = getValue((ObjT) d_obj, (TypedProp<Object>) d_attr.prop).orElse(null);
			if (d_attr.readOnly)
				return this;
			setValue((ObjT) d_obj, (TypedProp<Object>) d_attr.prop, d_value);
			return new PropRestoreOp(d_attr, d_obj, now);
		}
	}

	/** Several operations done in reverse order, their inverses in order. */
	private static final class ListOp implements UndoFramework.UndoOp {
		private final List<UndoFramework.UndoOp> d_ops;

		ListOp(List<UndoFramework.UndoOp> ops) {
			d_ops = ops;
		}

		@Override
		public UndoFramework.UndoOp perform() {
			List<UndoFramework.UndoOp> inv = new ArrayList<>();
			for (int i = d_ops.size() - 1; i >= 0; --i)
				inv.add(d_ops.get(i).perform());
			return new ListOp(inv);
		}
	}

	// ------------------------------------------------------------------ dependencies and topology

	/** Records the references the object's values make to other objects. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void takeDepSnapshot(ObjT obj, DepList deps) {
		if (!(obj instanceof IDirectDependent<?> src))
			return;
		for (Attr a : all().values()) {
			if (a.dependency == null)
				continue;
			DepCallback cb = (DepCallback) a.dependency.apply(a.priv);
			if (cb != null)
				deps.add(src, cb, read(a, obj));
		}
	}

	/** Writes the object's references to other objects, after all objects are written. */
	@SuppressWarnings("unchecked")
	public void delayWriteObj(ObjectOutputStream oos, ObjT obj) throws IOException {
		for (Attr a : all().values())
			if (a.kind == Kind.TOPOLOGY_DIRECT || a.kind == Kind.TOPOLOGY_INDIRECT)
				oos.writeObject(read(a, obj));
	}

	/** Reads what {@link #delayWriteObj} wrote, in the same order. */
	@SuppressWarnings("unchecked")
	public void delayReadObj(ObjectInputStream ois, ObjT obj) throws IOException, ClassNotFoundException {
		for (Attr a : all().values())
			if (a.kind == Kind.TOPOLOGY_DIRECT || a.kind == Kind.TOPOLOGY_INDIRECT) {
				Object v = ois.readObject();
				if (v == null && a.topologyInit != null)
					v = a.topologyInit.apply(obj);
				write(a, obj, v, true);
			}
	}

	/** The properties whose markers hold the marker. */
	public Set<TypedProp<?>> propsWithMarker(Object marker) {
		return all().values().stream().filter(a -> a.markers().contains(marker)).map(a -> (TypedProp<?>) a.prop)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	// ------------------------------------------------------------------ builders

	/**
	 * Sets the attributes of a property stored in definitions. This builder is for typed
	 * properties and for properties built with a prop builder; its finish answers the prop in
	 * whatever prop type the caller holds it.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static class TypedAttributeBuilder<ObjT, T, PropT extends TypedProp<T>> {
		final PropertyDefsFramework d_defs;
		final Attr d_attr;

		public TypedAttributeBuilder(PropertyDefsFramework<?, ?> defs, Attr attr) {
			d_defs = defs;
			d_attr = attr;
		}

		public <O2 extends ObjT> TypedAttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super O2, ?> getter, @SuppressWarnings("rawtypes") Stream<? extends TypedProp> deps) {
			setGetter(d_attr, (p, o) -> ((Function) getter).apply(o), deps);
			return this;
		}

		public <O2 extends ObjT> TypedAttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super O2, ?> getter, TypedProp<?> dep) {
			return attrGetter(getter, Stream.of(dep));
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrGetter(BiFunction<? super PropT, ? super ObjT, ?> getter, @SuppressWarnings("rawtypes") Stream<? extends TypedProp> deps) {
			setGetter(d_attr, getter, deps);
			return this;
		}

		public <V> TypedAttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super ObjT, ? extends V> getter) {
			return attrGetter(getter, Stream.empty());
		}

		public <O, V, R extends V> TypedAttributeBuilder<ObjT, T, PropT> attrGetter(IGetter<O, R> getter) {
			setGetter(d_attr, (p, o) -> getter.get((O) o), Stream.empty());
			return this;
		}

		public <V> TypedAttributeBuilder<ObjT, T, PropT> attrSetter(BiConsumer<? super ObjT, ? super V> setter, BiConsumer<? super ObjT, ? super V> restore) {
			setSetter(d_attr, setter, restore);
			return this;
		}

		public <V> TypedAttributeBuilder<ObjT, T, PropT> attrSetter(BiConsumer<? super ObjT, ? super V> setter) {
			return attrSetter(setter, null);
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrSetter(ITriSetter<? super PropT, ? super ObjT, ? super T> setter,
				ITriSetter<? super PropT, ? super ObjT, ? super T> restore) {
			d_attr.setter = setter;
			d_attr.restoreSetter = restore;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrSetter(ITriSetter<? super PropT, ? super ObjT, ? super T> setter) {
			return attrSetter(setter, null);
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrSurrogateEquals(ISurrogateEquals<? super ObjT, ? super T> eq) {
			setSurrogate(d_attr, eq);
			return this;
		}

		public <P extends TypedProp> TypedAttributeBuilder<ObjT, T, PropT> attrDependency(Function<P, ? extends DepCallback<?, ?, ?, ?>> dep) {
			d_attr.dependency = dep;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrUndoPropRestore(boolean self, TypedProp<?>... props) {
			d_attr.undoSelf = self;
			d_attr.undoProps = Arrays.asList(props);
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrUndoPropRestore(IUndoPropRestore restore) {
			d_attr.undoFn = restore;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrUndoPropRestoreAll() {
			d_attr.undoAll = true;
			return this;
		}

		public <P> TypedAttributeBuilder<ObjT, T, PropT> attrFireEvents(BiConsumer<P, ? super ObjT> fire) {
			d_attr.fireEvents = fire;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrCloneAndRestoreValue(BiFunction<? super ObjT, ? super T, ?> fn) {
			d_attr.cloneValue = fn;
			d_attr.restoreValue = fn;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrCloneValue(BiFunction<? super ObjT, ? super T, ?> fn) {
			d_attr.cloneValue = fn;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrRestoreValue(BiFunction<? super ObjT, ? super T, ?> fn) {
			d_attr.restoreValue = fn;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrMarkersOverride(Set<Object> markers) {
			d_attr.markersOverride = markers;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrMarkReadOnly() {
			d_attr.readOnly = true;
			return this;
		}

		public <X> TypedAttributeBuilder<ObjT, T, PropT> attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor) {
			d_attr.comparison = editor;
			return this;
		}

		/** Ends the property; answers the prop. */
		public <R extends TypedProp<?>> R attrFinish() {
			return (R) d_attr.prop;
		}
	}

	/**
	 * Sets the attributes of a display property stored in definitions, such as a shared property
	 * of the program stored by one class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static class AttributeBuilder<ObjT, T, PropT extends DisplayProp<T>> {
		final Attr d_attr;

		public AttributeBuilder(Attr attr) {
			d_attr = attr;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super ObjT, ?> getter, @SuppressWarnings("rawtypes") Stream<? extends TypedProp> deps) {
			setGetter(d_attr, (p, o) -> ((Function) getter).apply(o), deps);
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super ObjT, ?> getter, TypedProp<?> dep) {
			return attrGetter(getter, Stream.of(dep));
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrGetter(BiFunction<? super PropT, ? super ObjT, ?> getter, @SuppressWarnings("rawtypes") Stream<? extends TypedProp> deps) {
			setGetter(d_attr, getter, deps);
			return this;
		}

		public <V> AttributeBuilder<ObjT, T, PropT> attrGetter(Function<? super ObjT, ? extends V> getter) {
			return attrGetter(getter, Stream.empty());
		}

		public <P> AttributeBuilder<ObjT, T, PropT> attrSetter(BiConsumer<? super ObjT, ? super T> setter, BiConsumer<? super ObjT, ? super T> restore) {
			setSetter(d_attr, setter, restore);
			return this;
		}

		public <P> AttributeBuilder<ObjT, T, PropT> attrSetter(BiConsumer<? super ObjT, ? super T> setter) {
			return attrSetter(setter, null);
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrSetter(ITriSetter<? super PropT, ? super ObjT, ? super T> setter,
				ITriSetter<? super PropT, ? super ObjT, ? super T> restore) {
			d_attr.setter = setter;
			d_attr.restoreSetter = restore;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrSetter(ITriSetter<? super PropT, ? super ObjT, ? super T> setter) {
			return attrSetter(setter, null);
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrSurrogateEquals(ISurrogateEquals<? super ObjT, ? super T> eq) {
			setSurrogate(d_attr, eq);
			return this;
		}

		public <P extends TypedProp> AttributeBuilder<ObjT, T, PropT> attrDependency(Function<P, ? extends DepCallback<?, ?, ?, ?>> dep) {
			d_attr.dependency = dep;
			return this;
		}

		/** Undo of the property restores the given properties (and itself when self is set). */
		public <O> AttributeBuilder<O, T, PropT> attrUndoPropRestore(boolean self, TypedProp<?>... props) {
			d_attr.undoSelf = self;
			d_attr.undoProps = Arrays.asList(props);
			return (AttributeBuilder<O, T, PropT>) this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrUndoPropRestore(IUndoPropRestore restore) {
			d_attr.undoFn = restore;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrUndoPropRestoreAll() {
			d_attr.undoAll = true;
			return this;
		}

		public <P> AttributeBuilder<ObjT, T, PropT> attrFireEvents(BiConsumer<P, ? super ObjT> fire) {
			d_attr.fireEvents = fire;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrCloneAndRestoreValue(BiFunction<? super ObjT, ? super T, ?> fn) {
			d_attr.cloneValue = fn;
			d_attr.restoreValue = fn;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrMarkersOverride(Set<Object> markers) {
			d_attr.markersOverride = markers;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrMarkReadOnly() {
			d_attr.readOnly = true;
			return this;
		}

		public <X> AttributeBuilder<ObjT, T, PropT> attrComparisonEditor(IPropComparisonEditorSupplier<?, ?, ? super T> editor) {
			d_attr.comparison = editor;
			return this;
		}

		/** Ends the property; answers the prop. */
		public <R extends PropT> R attrFinish() {
			return (R) d_attr.prop;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void setGetter(Attr a, BiFunction getter, @SuppressWarnings("rawtypes") Stream<? extends TypedProp> deps) {
		a.getter = getter;
		a.deps.clear();
		deps.forEach(d -> a.deps.add(d.key));
		s_version++;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void setSetter(Attr a, BiConsumer setter, BiConsumer restore) {
		a.setter = setter == null ? null : (p, o, v) -> setter.accept(o, v);
		a.restoreSetter = restore == null ? null : (p, o, v) -> restore.accept(o, v);
	}

	@SuppressWarnings("rawtypes")
	static void setSurrogate(Attr a, ISurrogateEquals eq) {
		a.surrogateExcluded = eq == null;
		a.surrogate = eq;
	}

	/** Registers a property built by a prop builder. */
	static Attr registerBuilt(PropertyDefsFramework<?, ?> defs, TypedProp<?> prop, Kind kind) {
		return defs.register(prop, prop, kind);
	}

	/** Registers a property built by a typed prop builder. */
	public static Attr registerBuiltProp(PropertyDefsFramework<?, ?> defs, TypedProp<?> prop, Kind kind) {
		return defs.register(prop, prop, kind);
	}

	/** Sets the maker of the empty value of a property made from references. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setTopologyInit(TypedAttributeBuilder<?, ?, ?> builder, Function init) {
		builder.d_attr.topologyInit = init;
	}

	/** Registers an existing property in the definitions; callbacks get the definitions' private prop. */
	protected Attr registerExisting(TypedProp<?> prop, Kind kind) {
		return register(prop, newPrivateProp(prop), kind);
	}

	/** Copies a property with its attributes from other definitions; answers the prop. */
	@SuppressWarnings("unchecked")
	public <T> TypedProp<T> copyFrom(PropertyDefsFramework<?, ?> other, TypedProp<T> prop) {
		Attr a = other.getAttr(prop);
		d_own.put(prop.key, a);
		s_version++;
		return (TypedProp<T>) a.prop;
	}
}
