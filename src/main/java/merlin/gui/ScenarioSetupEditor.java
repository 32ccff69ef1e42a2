package merlin.gui;

import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JEditorPane;

import merlin.Intl;
import merlin.data.scenario.ScenarioUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * An {@link guiPanel} to view/edit the set of object properties not inherited in a {@link Scenario}
 */
public class ScenarioSetupEditor extends AValEditor<ScenarioUtil.MixedOverrideState> {
	private static final long serialVersionUID = 1L;
	
	private final JEditorPane d_editor; // label to show current selections
	private final String d_emptyDesc = Intl.intl("[none]");
	
	private final Supplier<Set<IDisplayProp<?>>> d_propSupplier;
	protected List<IDisplayProp<?>> d_availProps;

	/**
	 * Create a new scenario property editor. This is an HTML label whose link opens the selection dialog.
	 * 
	 * @param propSupplier Supplier to return the set of object properties on which you want to allow a user to select.
	 */
	public ScenarioSetupEditor(Supplier<Set<IDisplayProp<?>>> propSupplier) {
		super(Set.class);

		d_propSupplier = propSupplier;

		// Clicking the label's link opens edit().
		d_editor = guiUtil.getHtmlLabel("", e -> edit() );
		
		GridBagHelper gb = new GridBagHelper(this);
		
		gb.addRow(d_editor, 1d);
		gb.finalizeRows();
		
		// load initial options
		updateAvailable();
		// updateAvailable must run first because it assigns d_availProps, which updateDesc
		// dereferences.
		setValue(ScenarioUtil.MixedOverrideState.EMPTY);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1d);
	}

	/**
	 * Show the ScenarioSetupDlg to change selected properties
	 * 
	 * @see #setObjs(ScenarioUtil.MixedOverrideState)
	 * @return true if successful (clicked "Ok")
	 */
	public boolean edit() {

		// create a new selection dialog, copy things, and show it
		Window parent = guiUtil.getWindow(this);
		
		// refresh the available properties before showing
		updateAvailable();
			
		ScenarioSetupDlg dlg = new ScenarioSetupDlg(parent, 0, false);
		dlg.setAvailObjs(d_availProps);
		// The stored state is mapped to display form against the refreshed list and is mapped back
		// with toStorage after OK.
		dlg.setObjectSelectionState(((ScenarioUtil.MixedOverrideState) getValue()).toDisplay(d_availProps));
		// Any result other than 1 counts as cancel. The value stays unchanged and "edit" fires
		// from true to false.
		if( dlg.doModal() != 1) {
			firePropertyChange("edit", true, false);
			return false;
		}

		// save value and done
		ScenarioUtil.MixedOverrideState newState = dlg.getObjectSelectionState().toStorage();
		setValue(newState);
		// Success fires "edit" from false to true, so listeners can read the outcome from the new
		// value.
		firePropertyChange("edit", false, true);
		return true;
	}

	/**
	 * Update list of available properties.
	 */
	public void updateAvailable() {
		d_availProps = ScenarioUtil.sortAvailableDisplayProps(d_propSupplier.get());

		// update the available objects
		ScenarioUtil.MixedOverrideState state = (ScenarioUtil.MixedOverrideState) getValue();
		// Overrides and mixed properties that are no longer available are dropped, matched against
		// the flattened storage form. Copies are filtered so the previous state object is not
		// altered.
		if (state != null) {
			// filter selected/mixed to exclude things that are no longer available
			Set<IDisplayProp<?>> flattenedAvail = ScenarioUtil.toStorage(d_availProps);
			Set<IDisplayProp<?>> overridenProps = new LinkedIdentityHashSet<>(state.overrides());
			Set<IDisplayProp<?>> mixedProps = new LinkedIdentityHashSet<>(state.mixed());
			overridenProps.retainAll(flattenedAvail);
			mixedProps.retainAll(flattenedAvail);
			setValue(new ScenarioUtil.MixedOverrideState(overridenProps, mixedProps));
		}
		
		// finally, update the displayed value
		updateDesc();
	}

	/** Set a custom object value */
	public void setObjs(ScenarioUtil.MixedOverrideState state) {
		setValue(state);
		setModified(false);
	}

	@Override
	protected void loadValue(ScenarioUtil.MixedOverrideState value) {
		updateDesc();
	}

	@Override
	protected ScenarioUtil.MixedOverrideState saveValue(Mediator mediator) {
		return (ScenarioUtil.MixedOverrideState)getValue();
	}

	protected void updateDesc() {
		String desc = null;
		ScenarioUtil.MixedOverrideState val = (ScenarioUtil.MixedOverrideState)getValue();
		// Any mixed entry shows [mixed] whatever the overrides are, and a null value also shows
		// [mixed].
		if ( val != null && val.mixed().isEmpty()) {
			
			// nothing selected? "none". Otherwise, list
			if ( val.overrides().isEmpty() ) { 
				desc = d_emptyDesc; 
			} else {
				List<IDisplayProp<?>> props = new ArrayList<>(val.toDisplay(d_availProps).overrides()); // use toDisplay so hidden overrides are not included in sort order
				props.sort(ScenarioUtil.PROP_SORTER);
				StringBuilder descBuffer = new StringBuilder();
				for (IDisplayProp<?> prop : props) {
					if (!descBuffer.isEmpty()) descBuffer.append("; ");
					descBuffer.append(prop.getDisplayName());
				}
				desc = descBuffer.toString();
			}
		} else {
			desc = Intl.intl("[mixed]");
		}
		
		// limit length, set text
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// Text is shortened to a limit of 150 measured with the label's font metrics. The full
		// text becomes the tooltip only when it was cut.
		String displayDesc = guiUtil.shorten(desc, 150, fm);
		final boolean isShortened = !displayDesc.equals(desc); 
		// The link is added only when there are properties to choose; otherwise there is nothing
		// to click.
		if (!d_availProps.isEmpty()) {
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		}
		
		d_editor.setText(displayDesc);
		
		// set tooltip if shortened
		if (isShortened) d_editor.setToolTipText(desc);
		else d_editor.setToolTipText(null);
	}
}
