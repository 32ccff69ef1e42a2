package merlin.data.scenario;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypeFilter;

/** The scenarios of the model, the default one first, and which one is active. */
public class ScenarioRoot extends Composite<Scenario> {
	private static final long serialVersionUID = 1L;

	/** A change of the active scenario. */
	public static final Object ACTIVE_CHANGED = "ScenarioRoot.ACTIVE_CHANGED";

	/** The value of a property in a scenario, and whether the scenario overrides it. */
	public static record ScenarioValue<T>(boolean overridden, T value) {
	}

	private static final Predicate<IMerlinObj> FILTER = new TypeFilter<>(Scenario.class);

	private Scenario d_default = new Scenario(Scenario.DEFAULT_NAME, true);
	private Scenario d_active = d_default;

	public ScenarioRoot() {
		super(Intl.intl("Scenarios"));
		add(d_default);
	}

	/** Takes the other root's scenarios, its default and its active one. */
	@Override
	public void loadFrom(Composite<Scenario> other) {
		ScenarioRoot o = (ScenarioRoot) other;
		Scenario def = o.d_default, active = o.d_active;
		super.loadFrom(other);
		d_default = def;
		d_active = active;
		changedEvt(ACTIVE_CHANGED);
	}

	@Override
	public Predicate<IMerlinObj> getFilter() {
		return FILTER;
	}

	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public boolean getScenariosSupported() {
		return false;
	}

	public Scenario getDefault() {
		return d_default;
	}

	public Scenario getActive() {
		return d_active;
	}

	/** Makes the scenario active; the values of the objects its overrides touch change. */
	public void setActive(Scenario scenario) {
		if (scenario == null || scenario == d_active)
			return;
		Scenario old = d_active;
		try (var paused = openPause()) {
			d_active = scenario;
			for (Scenario s : new Scenario[] { old, scenario })
				for (IMerlinObj obj : s.getCustomizedObjects())
					obj.changedEvt(s.streamCustomProps(obj).map(IDisplayProp::asProp).toArray());
			changedEvt(ACTIVE_CHANGED);
		}
	}

	/** The active scenario's override of the property, or unsupported (in the default scenario, always). */
	public <T> PropValue<T> getOverride(IMerlinObj obj, TypedProp<T> prop) {
		return d_active.isDefault() ? PropValue.unsupported() : d_active.getOverride(obj, prop);
	}

	/** Sets the active scenario's override; false when it does not override the property. */
	public <T> boolean setOverride(IMerlinObj obj, TypedProp<T> prop, T val) {
		return !d_active.isDefault() && d_active.setOverride(obj, prop, val);
	}

	/** The properties of the object the active scenario overrides. */
	public Stream<? extends IDisplayProp<?>> streamActiveOverrides(IMerlinObj obj) {
		return d_active.streamCustomProps(obj);
	}

	/** Sets which properties of the object each scenario overrides, as an undoable step entry. */
	public void setOverrides(MerlinData md, IMerlinObj obj, Map<Scenario, Set<IDisplayProp<?>>> overrides) {
		for (Map.Entry<Scenario, Set<IDisplayProp<?>>> e : overrides.entrySet()) {
			Scenario s = e.getKey();
			Map<Object, Scenario.CustomVal> before = s.getOverrides(obj);
			s.setOverrides(obj, e.getValue());
			Map<Object, Scenario.CustomVal> after = s.getOverrides(obj);
			Undo.insertEntry(md, new Undo.CustomOp(() -> restoreOverrides(s, obj, before), () -> restoreOverrides(s, obj, after)));
			if (s == d_active)
				obj.changedEvt(changedProps(before, after));
			s.changedEvt(ACTIVE_CHANGED);
		}
	}

	private void restoreOverrides(Scenario s, IMerlinObj obj, Map<Object, Scenario.CustomVal> vals) {
		Map<Object, Scenario.CustomVal> old = s.getOverrides(obj);
		s.putOverrides(obj, vals);
		obj.changedEvt(changedProps(old, vals));
	}

	/** The properties overridden before or after a change of the overrides: their values may change. */
	private static Object[] changedProps(Map<Object, Scenario.CustomVal> before, Map<Object, Scenario.CustomVal> after) {
		return Stream.concat(before.values().stream(), after.values().stream()).map(cv -> cv.prop().asProp()).distinct().toArray();
	}

	/** The value of the property of the object in the scenario; empty when the object lacks it. */
	public <T> Optional<ScenarioValue<T>> getScenarioValue(Scenario scenario, IMerlinObj obj, TypedProp<T> prop) {
		if (!obj.isSupportedLocallyEver(prop))
			return Optional.empty();
		PropValue<T> v = scenario.getObjValue(obj, prop);
		return v.isSupported() ? Optional.of(new ScenarioValue<>(scenario.isOverridden(obj, prop), v.orElse(null))) : Optional.empty();
	}

	/** The object's own value of the property (its value in the default scenario). */
	@SuppressWarnings("unchecked")
	public <T> Optional<T> getDefaultScenarioValue(IMerlinObj obj, IDisplayProp<T> prop) {
		return ((PropertyDefs<IMerlinObj>) obj.getAllLocalProperties()).getBaseValue(obj, prop.asProp()).asOption();
	}

	/** Told of every change of an object that supports scenarios. */
	public void notifyObjModified(IMerlinObj obj, Object... changes) {
		// Overrides are kept with the scenario and are read through the property definitions, so
		// a change of the object needs no bookkeeping here.
	}
}
