package merlin.data.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinProp;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.scenario.ScenarioRoot;

import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.framework.UndoFramework;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;

/**
 * The property definitions of a class of the model's objects. Values of properties that the
 * active scenario overrides on an object are read from and written to the scenario.
 */
public class PropertyDefs<ObjT> extends PropertyDefsFramework<MerlinData, ObjT> {

	/** Which scenario properties to list: as shown (composites in place of their members) or as stored. */
	public enum ScenarioProps {
		DISPLAY, STORAGE
	}

	private PropertyDefs(Class<?> cls, IStorage<ObjT> storage, Collection<? extends PropertyDefsFramework<MerlinData, ? super ObjT>> parents,
			Predicate<? super TypedProp<?>> filter) {
		super(cls, storage, parents, filter);
	}

	public static <ObjT> PropertyDefs<ObjT> defsRoot(Class<ObjT> cls, IStorage<ObjT> storage) {
		return new PropertyDefs<>(cls, storage, List.of(), null);
	}

	/** Definitions with the parent's properties (those the filter passes) and their own storage. */
	public static <ObjT> PropertyDefs<ObjT> defsInheritPropsOnly(Class<ObjT> cls, IStorage<ObjT> storage, PropertyDefs<? super ObjT> parent) {
		return defsInheritPropsOnly(cls, storage, parent, null);
	}

	public static <ObjT> PropertyDefs<ObjT> defsInheritPropsOnly(Class<ObjT> cls, IStorage<ObjT> storage, PropertyDefs<? super ObjT> parent,
			Predicate<? super TypedProp<?>> filter) {
		return new PropertyDefs<>(cls, storage == null ? none() : storage, List.of(parent), filter);
	}

	/** Definitions with the parent's properties and, when storage is null, the parent's storage. */
	public static <ObjT> PropertyDefs<ObjT> defsInheritStorageAndProps(Class<ObjT> cls, IStorage<ObjT> storage, PropertyDefs<? super ObjT> parent) {
		return defsInheritStorageAndProps(cls, storage, parent, null);
	}

	public static <ObjT> PropertyDefs<ObjT> defsInheritStorageAndProps(Class<ObjT> cls, IStorage<ObjT> storage, PropertyDefs<? super ObjT> parent,
			Predicate<? super TypedProp<?>> filter) {
		return new PropertyDefs<>(cls, storage, List.of(parent), filter);
	}

	/** Definitions with the properties of several parents. */
	public static <ObjT> PropertyDefs<ObjT> defsInheritPropsOnlyMultiple(Class<ObjT> cls, IStorage<ObjT> storage,
			Collection<? extends PropertyDefs<? super ObjT>> parents, Predicate<? super TypedProp<?>> filter) {
		return new PropertyDefs<>(cls, storage == null ? none() : storage, parents, filter);
	}

	/** Values live in fields written by the object's own serialization; init sets up the fields. */
	public static <ObjT> IStorage<ObjT> legacy(Consumer<ObjT> init) {
		return new IStorage<>() {
			@Override
			public IPropertySet getSet(ObjT obj) {
				return null;
			}

			@Override
			public void init(ObjT obj) {
				if (init != null)
					init.accept(obj);
			}
		};
	}

	@Override
	protected <T> TypedProp<T> newPrivateProp(TypedProp<T> prop) {
		return new MerlinProp.PrivateProp<>(prop);
	}

	// ------------------------------------------------------------------ storing shared properties

	public <T> AttributeBuilder<ObjT, T, DisplayProp<T>> storeAsPlainOldData(DisplayProp<T> prop) {
		return new AttributeBuilder<>(registerExisting(prop, Kind.PLAIN));
	}

	public <T> AttributeBuilder<ObjT, T, DisplayProp<T>> storeAsReadOnly(DisplayProp<T> prop) {
		return new AttributeBuilder<>(registerExisting(prop, Kind.READ_ONLY));
	}

	public <T> AttributeBuilder<ObjT, T, DisplayProp<T>> storeAsWrapper(DisplayProp<T> prop) {
		return new AttributeBuilder<>(registerExisting(prop, Kind.WRAPPER));
	}

	public <T> TypedAttributeBuilder<ObjT, T, TypedProp<T>> storeAsPlainOldData(TypedProp<T> prop) {
		return new TypedAttributeBuilder<>(this, registerExisting(prop, Kind.PLAIN));
	}

	public <T> TypedAttributeBuilder<ObjT, T, TypedProp<T>> storeAsReadOnly(TypedProp<T> prop) {
		return new TypedAttributeBuilder<>(this, registerExisting(prop, Kind.READ_ONLY));
	}

	public <T> TypedAttributeBuilder<ObjT, T, TypedProp<T>> storeAsWrapper(TypedProp<T> prop) {
		return new TypedAttributeBuilder<>(this, registerExisting(prop, Kind.WRAPPER));
	}

	/**
	 * Stores objects' own values of a profile property (see {@link EgressAgent#asAgentProfProp});
	 * the callbacks are handed the agent property itself.
	 */
	public <OccT, ProfT, PropT extends IProfileProp<OccT, ProfT>> TypedAttributeBuilder<ObjT, EgressAgent.AgentValue<ProfT>, EgressAgent.AgentProfProp<OccT, ProfT, PropT>> storeAsPlainOldData(
			EgressAgent.AgentProfProp<OccT, ProfT, PropT> prop) {
		return new TypedAttributeBuilder<>(this, registerBuiltProp(this, prop, Kind.PLAIN));
	}

	/** Whether the values of a property are written with its objects. */
	public static final class AttrSerialize {
		/** True for a property whose values are computed (read-only, wrapper or composite), so not written. */
		public final boolean isTransient;

		private AttrSerialize(boolean isTransient) {
			this.isTransient = isTransient;
		}
	}

	private static final AttrSerialize SERIALIZED = new AttrSerialize(false), TRANSIENT = new AttrSerialize(true);

	/** How the property's values are written, or empty when these definitions lack it. */
	public Optional<AttrSerialize> getAttrSerialize(TypedProp<?> prop) {
		Attr a = getAttr(prop);
		if (a == null)
			return Optional.empty();
		boolean computed = a.kind == Kind.READ_ONLY || a.kind == Kind.WRAPPER || a.kind == Kind.COMPOSITE;
		return Optional.of(computed ? TRANSIENT : SERIALIZED);
	}

	/** The attributes of shared properties, which definitions store from elsewhere. */
	private static final Set<Attr> s_shared = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	protected Attr registerExisting(TypedProp<?> prop, Kind kind) {
		Attr a = super.registerExisting(prop, kind);
		s_shared.add(a);
		return a;
	}

	/** Stores the shared property as a wrapper that reads and writes the local one. */
	@SuppressWarnings("unchecked")
	public <T> AttributeBuilder<ObjT, T, DisplayProp<T>> storeDirectWrapper(DisplayProp<T> shared, DisplayProp<T> local) {
		return storeAsWrapper(shared).attrGetter(obj -> ((IMerlinObj) obj).get(local), local)
				.attrSetter((obj, val) -> ((IMerlinObj) obj).set(local, val), null).attrUndoPropRestore(false, local);
	}

	/**
	 * True when these definitions store the shared property as a wrapper whose getter reads just a
	 * local property that the property panel shows, which has the row in its place.
	 */
	public boolean isWrapperOfShownProp(TypedProp<?> prop) {
		Attr a = getAttr(prop);
		return a != null && a.kind == Kind.WRAPPER && s_shared.contains(a) && a.deps.size() == 1 && a.deps.stream().map(this::getAttr)
				.allMatch(d -> d != null && !s_shared.contains(d) && d.prop instanceof IDisplayProp<?> dp && dp.getDisplayName() != null
						&& !dp.getDisplayName().isEmpty());
	}

	// ------------------------------------------------------------------ scenarios

	/** The scenario properties of these definitions. */
	public Set<IDisplayProp<?>> getScenarioProps(ScenarioProps forWhat) {
		Set<IDisplayProp<?>> result = new LinkedHashSet<>();
		Set<Object> inComposites = new LinkedHashSet<>();
		for (TypedProp<?> p : props())
			if (p instanceof CompositeProp cp && getMarkers(cp).contains(MerlinData.SCENARIO_MARKER))
				cp.props.forEach(m -> inComposites.add(m.asProp().key));
		for (TypedProp<?> p : props()) {
			if (!(p instanceof IDisplayProp<?> dp) || !getMarkers(p).contains(MerlinData.SCENARIO_MARKER))
				continue;
			if (forWhat == ScenarioProps.STORAGE) {
				if (!(p instanceof CompositeProp))
					result.add(dp);
			}
			else if (!inComposites.contains(p.key))
				result.add(dp);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> PropValue<T> getValue(ObjT obj, TypedProp<T> prop) {
		ScenarioRoot scenarios = scenarios(obj);
		if (scenarios != null) {
			PropValue<T> v = scenarios.getOverride((IMerlinObj) obj, prop);
			if (v.isSupported())
				return v;
		}
		return super.getValue(obj, prop);
	}

	/** For a group that does not hold the property itself, the restore of its members' values. */
	@Override
	public <O> Optional<UndoFramework.UndoOp> getUndoOpPropRestore(MerlinData md, O obj, Collection<? extends TypedProp<?>> props) {
		Optional<UndoFramework.UndoOp> own = super.getUndoOpPropRestore(md, obj, props);
		if (own.isPresent() || !(obj instanceof IMerlinObj mobj) || !mobj.isComposite())
			return own;
		List<UndoFramework.UndoOp> ops = new ArrayList<>();
		for (IMerlinObj child : mobj.getChildren())
			child.getUndoOpPropRestore(props).ifPresent(ops::add);
		return ops.isEmpty() ? Optional.empty() : Optional.of(listOp(ops));
	}

	/** Performs the operations in reverse order; answers the list of their inverses. */
	private static UndoFramework.UndoOp listOp(List<UndoFramework.UndoOp> ops) {
		return () -> {
			List<UndoFramework.UndoOp> inv = new ArrayList<>();
			for (int i = ops.size() - 1; i >= 0; --i)
				inv.add(ops.get(i).perform());
			return listOp(inv);
		};
	}

	/** The object's own value, whatever the active scenario overrides. */
	public <T> PropValue<T> getBaseValue(ObjT obj, TypedProp<T> prop) {
		return super.getValue(obj, prop);
	}

	@Override
	public <T> void setValue(ObjT obj, TypedProp<T> prop, T val) {
		ScenarioRoot scenarios = scenarios(obj);
		if (scenarios != null && scenarios.setOverride((IMerlinObj) obj, prop, val))
			return;
		super.setValue(obj, prop, val);
	}

	private static ScenarioRoot scenarios(Object obj) {
		if (obj instanceof IMerlinObj mobj && mobj.getDomain() != null)
			return mobj.getDomain().scenarios;
		return null;
	}
}
