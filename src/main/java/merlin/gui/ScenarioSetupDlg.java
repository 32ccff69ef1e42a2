package merlin.gui;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.value.BooleanListDlg;

/**
 * Dialog to allow selecting properties to customize in a scenario
 *
 */
public class ScenarioSetupDlg extends BooleanListDlg<IDisplayProp<?>> {

    private static final long serialVersionUID = 1L;

    /**
	 * Create a new dialog to select the properties to customize
	 * 
	 * @param parent Parent for this dialog
	 * @param options option flags such as OK, Cancel, Apply, Default,
	 *                or All mask
	 */
	public ScenarioSetupDlg(Window parent, int options, boolean showSelDef) {
		// Each row is labelled with the property's display name. options and showSelDef are passed
		// through unchanged.
		super(parent,  
				Intl.intl("Scenario Setup"),
				Intl.intl("Object Properties"),
				Intl.intl("Select object properties to customize for the active scenario:"),
				options,
				showSelDef,
				(mobj, bc) -> mobj.getDisplayName(),
				true);
		
	}

	/**
	 * This only forwards to the base class and is deprecated in favour of the MixedOverrideState
	 * form.
	 */
	@Override
	@Deprecated // prefer setObjectSelectionState(MixedOverrideState)
	public void setObjectSelectionState( Set<IDisplayProp<?>> selObjs ) {
		super.setObjectSelectionState(selObjs);
	}
	
	@Override
	@Deprecated // prefer setObjectSelectionState(MixedOverrideState)
	public void setObjectSelectionState( Set<IDisplayProp<?>> selObjs, Set<IDisplayProp<?>> semiSelObjs ) {
		super.setObjectSelectionState(selObjs, semiSelObjs);
	}
	@Override
	public void setAvailObjs( List<IDisplayProp<?>> availObjs ) {
		super.setAvailObjs(availObjs);
	}

	@Override
	@Deprecated // prefer getObjectSelectionState (returning MixedOverrideState)
	public <T2> Set<T2> getSelectedObjs(Class<T2> clazz){
		return super.getSelectedObjs(clazz);
	}
	@Override
	@Deprecated
	public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz) {
		return super.getSemiSelectedObjs(clazz);
	}
	
	/**
	 * Set which overrides exist for each passed "actual value" property.
	 */
	public void setObjectSelectionState(ScenarioUtil.MixedOverrideState state) {
		// Overrides become fully selected rows and mixed properties become semi-selected rows.
		setObjectSelectionState(state.overrides(), state.mixed());
	}

	/**
	 * Get which overrides exist for each passed "actual value" property
	 */
	public ScenarioUtil.MixedOverrideState getObjectSelectionState() {
		// This reverses the setter: selected rows become overrides and semi-selected rows become
		// mixed.
		return new ScenarioUtil.MixedOverrideState((Set) getSelectedObjs(IDisplayProp.class), (Set) getSemiSelectedObjs(IDisplayProp.class));
	}
	
}
