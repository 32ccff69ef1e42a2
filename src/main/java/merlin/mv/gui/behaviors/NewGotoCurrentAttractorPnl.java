/*
 * Creates a Goto Current Trigger action through a modal dialog with three editors: tracking mode,
 * arrival radius and the response when the target is unreachable. Each editor is seeded from the
 * builder's current value, so reopening shows what is already stored. Confirming writes all three
 * values between pause and resume, then calls create(); any other dialog result cancels.
 */
package merlin.mv.gui.behaviors;

import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/*
 * A panel for creating a new Goto Current Trigger action
 */

public class NewGotoCurrentAttractorPnl extends ANewBehaviorActionPnl<GotoCurrentAttractorActionBuilder>
{
	private static final long serialVersionUID = 1L;

	/*
	 * Instantiates a new {@link NewGotoCurrentAttractorPnl} instance
	 */

	public NewGotoCurrentAttractorPnl()
	{
		super();

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new ActionCreatePnl<>());
	}

	@Override public void activate()
	{
		guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Goto Current Trigger"), 9);

		dlg.getButton(1).setText(CREATE);

		// Builds each row label as the property's display name plus a colon, with its description
		// as an HTML tooltip.
		Function<IDisplayProp<?>, guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

		// Editors
		guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
		// The arrival radius is edited in meters, starts at 0.0 and is bounded below at zero.
		ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, 0);
		guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);

		// The editors start from the values already held by the builder.
		trackingCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_TRACKING));
		arrivalRadiusFld.setTypedValue(props().get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS));
		unreachableCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_UNREACHABLE));

		// Add them all
		guiPanel mainPnl = dlg.getDialogPane();
		GridBagHelper gb = new GridBagHelper(mainPnl);
		gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_TRACKING), trackingCombo, 1.0);
		gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.0);
		gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo, 1.0);

		gb.finalizeRows();

		// Any result other than button 1 cancels without touching the builder.
		if(dlg.doModal() != 1)
		{
			cancel();
			return;
		}

		// Set all the values inside a pause
		props().pause();

		props().set(GotoCurrentAttractor.PROP_TRACKING, (GotoCurrentAttractor.Tracking)trackingCombo.getSelectedItem());
		props().set(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS, (UnitDouble)arrivalRadiusFld.getValue());
		props().set(GotoCurrentAttractor.PROP_UNREACHABLE, (GotoCurrentAttractor.TargetUnreachable)unreachableCombo.getSelectedItem());

		// resume comes before create() so that the action is built from all three new values.
		props().resume();
		create();
	}
}
