package merlin.data.scenario;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.property.PropertyDefs.ScenarioProps;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;

/**
 * A variant of the model: the values of chosen (overridden) properties of chosen objects. The
 * default scenario overrides nothing; objects hold its values themselves.
 */
public class Scenario extends NamedMerlinObj {
	private static final long serialVersionUID = 1L;

	/** The name of the default scenario. */
	public static final String DEFAULT_NAME = Intl.intl("Default");

	public static final PropertyDefs<Scenario> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Scenario.class,
			PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()), NamedMerlinObj.PROPS);

	public static final DisplayProp<String> DESCRIPTION = DisplayProps.build("Scenario.DESCRIPTION", "", Intl.intl("Description"), "")
			.attrStoreAsPlainOldData(PROP_TYPES).attrFinish();
	public static final DisplayProp<Color> PROP_COLOR = DisplayProps.build("Scenario.COLOR", Color.class, Color.WHITE, Intl.intl("Color"),
			Intl.intl("The color that marks the scenario.")).attrStoreAsPlainOldData(PROP_TYPES).attrFinish();

	/** An overridden property of an object with its value in this scenario. */
	public static record CustomVal(IDisplayProp<?> prop, Object val) implements Serializable {
	}

	private PropertySet d_props = new PropertySet();
	private final boolean d_default;
	/** The overridden properties (by key) of each object, with their values. */
	private final Map<IMerlinObj, Map<Object, CustomVal>> d_overrides = new LinkedHashMap<>();
	/**
	 * False after the scenario is read from a file: its overrides then hold copies of the
	 * properties, which the objects' own properties replace when first used.
	 */
	private transient boolean d_propsResolved = true;

	public Scenario(String name) {
		this(name, false);
	}

	Scenario(String name, boolean isDefault) {
		super(name);
		d_default = isDefault;
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public boolean getScenariosSupported() {
		return false;
	}

	public boolean isDefault() {
		return d_default;
	}

	@Override
	public boolean isSetNameSupported() {
		return !d_default;
	}

	/** True when the scenario overrides the property of the object. */
	public boolean isOverridden(IMerlinObj obj, Object prop) {
		Map<Object, CustomVal> vals = d_overrides.get(obj);
		return vals != null && vals.containsKey(key(prop));
	}

	private static Object key(Object prop) {
		return prop instanceof TypedProp<?> p ? p.key : prop instanceof IDisplayProp<?> dp ? dp.asProp().key : prop;
	}

	/** The objects that have overridden properties. */
	public Set<IMerlinObj> getCustomizedObjects() {
		return new LinkedIdentityHashSet<>(d_overrides.keySet());
	}

	/** The overridden properties of the object. */
	public Stream<? extends IDisplayProp<?>> streamCustomProps(IMerlinObj obj) {
		return streamCustomVals(obj).map(CustomVal::prop);
	}

	public Stream<CustomVal> streamCustomVals(IMerlinObj obj) {
		resolveProps();
		Map<Object, CustomVal> vals = d_overrides.get(obj);
		return vals == null ? Stream.empty() : vals.values().stream();
	}

	/** The value of the property of the object in this scenario: its override, or its own value. */
	@SuppressWarnings("unchecked")
	public <T> PropValue<T> getObjValue(IMerlinObj obj, TypedProp<T> prop) {
		Map<Object, CustomVal> vals = d_overrides.get(obj);
		CustomVal cv = vals == null ? null : vals.get(prop.key);
		if (cv != null)
			return PropValue.of((T) cv.val());
		return ((PropertyDefs<IMerlinObj>) obj.getAllLocalProperties()).getBaseValue(obj, prop);
	}

	/** The value of the display property on the object in this scenario. */
	@SuppressWarnings("unchecked")
	public <T> PropValue<T> getObjValue(IMerlinObj obj, IDisplayProp<T> prop) {
		return getObjValue(obj, (TypedProp<T>) prop.asProp());
	}

	/** The override of the property, or unsupported when the scenario does not override it. */
	@SuppressWarnings("unchecked")
	<T> PropValue<T> getOverride(IMerlinObj obj, TypedProp<T> prop) {
		Map<Object, CustomVal> vals = d_overrides.get(obj);
		CustomVal cv = vals == null ? null : vals.get(prop.key);
		return cv == null ? PropValue.unsupported() : PropValue.of((T) cv.val());
	}

	/** Sets the value of an overridden property; false when it is not overridden. */
	<T> boolean setOverride(IMerlinObj obj, TypedProp<T> prop, T val) {
		Map<Object, CustomVal> vals = d_overrides.get(obj);
		CustomVal cv = vals == null ? null : vals.get(prop.key);
		if (cv == null)
			return false;
		if (!java.util.Objects.equals(cv.val(), val)) {
			vals.put(prop.key, new CustomVal(cv.prop(), val));
			obj.changedEvt(prop);
		}
		return true;
	}

	/** Overrides exactly these properties of the object; new overrides start from the object's own values. */
	@SuppressWarnings("unchecked")
	void setOverrides(IMerlinObj obj, Set<? extends IDisplayProp<?>> props) {
		Map<Object, CustomVal> old = d_overrides.getOrDefault(obj, Map.of());
		Map<Object, CustomVal> vals = new LinkedHashMap<>();
		for (IDisplayProp<?> p : props) {
			CustomVal cv = old.get(p.asProp().key);
			vals.put(p.asProp().key, cv != null ? cv
					: new CustomVal(p, ((PropertyDefs<IMerlinObj>) obj.getAllLocalProperties()).getBaseValue(obj, (TypedProp<Object>) p.asProp()).orElse(null)));
		}
		if (vals.isEmpty())
			d_overrides.remove(obj);
		else
			d_overrides.put(obj, vals);
	}

	/** The overrides of the object with their values, for undo. */
	Map<Object, CustomVal> getOverrides(IMerlinObj obj) {
		resolveProps();
		return new LinkedHashMap<>(d_overrides.getOrDefault(obj, Map.of()));
	}

	void putOverrides(IMerlinObj obj, Map<Object, CustomVal> vals) {
		if (vals.isEmpty())
			d_overrides.remove(obj);
		else
			d_overrides.put(obj, new LinkedHashMap<>(vals));
	}

	/** Puts the objects' own properties in place of the copies read from a file. */
	private void resolveProps() {
		if (d_propsResolved)
			return;
		d_propsResolved = true;
		for (Map.Entry<IMerlinObj, Map<Object, CustomVal>> e : d_overrides.entrySet()) {
			Map<Object, IDisplayProp<?>> own = new HashMap<>();
			for (IDisplayProp<?> p : e.getKey().getSupportedScenarioProps(ScenarioProps.STORAGE))
				own.put(p.asProp().key, p);
			e.getValue().replaceAll((key, cv) -> own.containsKey(key) ? new CustomVal(own.get(key), cv.val()) : cv);
		}
	}
}
