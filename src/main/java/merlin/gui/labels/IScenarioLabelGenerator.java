package merlin.gui.labels;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Makes labels and check boxes marked with the active scenario's override of the properties they
 * name, for the objects being edited; a right click on them overrides the properties or makes
 * them use the default values.
 */
public interface IScenarioLabelGenerator extends ILabelGenerator {
	/** The objects being edited. */
	public Collection<? extends IMerlinObj> getSelection();

	/** True when the active scenario overrides all the properties, false when none, null when mixed. */
	public Boolean getState(Collection<Object> props);

	/** Overrides the properties in the active scenario (setCustomized) or makes them use the default values. */
	public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized);

	@Override
	public default WrappedComp<guiLabel> lbl(IDisplayProp<?> prop, String text, String tooltip) {
		return new WrappedComp<>(ILabelGenerator.newLabel(text, tooltip), override(List.of(prop)));
	}

	@Override
	public default WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop, String text, String tooltip) {
		return new WrappedComp<>(ILabelGenerator.newCheckbox(text, tooltip), override(List.of(prop)));
	}

	/** The scenario override of the properties, for the objects being edited. */
	public default WrappedComp.IOverride override(Collection<? extends IDisplayProp<?>> props) {
		return new WrappedComp.IOverride() {
			@Override
			public boolean isAvailable() {
				MerlinData md = MerlinApp.getAppOpt().map(MerlinApp::getData).orElse(null);
				if (md == null || md.scenarios.getActive().isDefault())
					return false;
				for (IDisplayProp<?> p : props)
					if (!p.testMarker(MerlinData.SCENARIO_MARKER))
						return false;
				return !getSelection().isEmpty();
			}

			@Override
			public Boolean getState() {
				return IScenarioLabelGenerator.this.getState(new ArrayList<>(props));
			}

			@Override
			public void setCustomized(boolean customized) {
				applyOverride(props, customized);
			}

			@Override
			public Color getColor() {
				Scenario active = MerlinApp.getAppData().scenarios.getActive();
				return active.get(Scenario.PROP_COLOR);
			}
		};
	}

	/** Labels for the objects the supplier gives, whose overrides are those of the active scenario. */
	public static IScenarioLabelGenerator forObjects(java.util.function.Supplier<? extends Collection<? extends IMerlinObj>> objs) {
		return new IScenarioLabelGenerator() {
			@Override
			public Collection<? extends IMerlinObj> getSelection() {
				Collection<? extends IMerlinObj> sel = objs.get();
				return sel == null ? List.of() : sel;
			}

			@Override
			public Boolean getState(Collection<Object> props) {
				MerlinData md = MerlinApp.getAppData();
				Collection<? extends IMerlinObj> sel = getSelection();
				ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(md.scenarios.getActive(), sel);
				if (ScenarioUtil.isMixedOverrides(state, props))
					return null;
				return ScenarioUtil.isLabelActiveOverride(md, sel, props);
			}

			@Override
			public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
				MerlinData md = MerlinApp.getAppData();
				Scenario active = md.scenarios.getActive();
				Collection<? extends IMerlinObj> sel = getSelection();
				ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(active, sel).toStorage();
				LinkedIdentityHashSet<IDisplayProp<?>> overrides = new LinkedIdentityHashSet<>(state.overrides());
				LinkedIdentityHashSet<IDisplayProp<?>> mixed = new LinkedIdentityHashSet<>(state.mixed());
				for (IDisplayProp<?> p : ScenarioUtil.toStorage(props)) {
					mixed.remove(p);
					if (setCustomized)
						overrides.add(p);
					else
						overrides.remove(p);
				}
				ScenarioUtil.applyScenarioOverrideState(md, active, sel, new ScenarioUtil.MixedOverrideState(overrides, mixed));
			}
		};
	}
}
