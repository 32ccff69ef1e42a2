package merlin.mv.gui.behaviors;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * Section that names the action the builder's values make and holds the button that makes it
 * (the panel's {@link ANewBehaviorActionPnl#activate()}). The button needs a behavior to add the
 * action to.
 *
 * @param <B> the builder of the action
 */
public class ActionCreatePnl<B extends ABehaviorActionBuilder> extends APropEditPanel<B> {
	private static final long serialVersionUID = 1L;

	private final guiLabel d_nameLbl = new guiLabel("");
	private final JButton d_createBtn = new JButton(ANewBehaviorActionPnl.CREATE);

	public ActionCreatePnl() {
		d_createBtn.setToolTipText(Intl.intl("Adds the new action to the end of the behavior."));
		d_createBtn.addActionListener(e -> {
			ANewBehaviorActionPnl<?> owner = (ANewBehaviorActionPnl<?>) SwingUtilities.getAncestorOfClass(ANewBehaviorActionPnl.class, this);
			if (owner != null)
				owner.activate();
		});

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(guiUtil.lbl(Intl.intl("Action:"), Intl.intl("The name of the new action.")), d_nameLbl);
		gb.addRow(d_createBtn);
		gb.finalizeRows();
	}

	@Override
	protected void updateFromProps(B props) {
		d_nameLbl.setText(props.getActionName().orElse(""));
		d_createBtn.setEnabled(props.getBehavior() != null);
	}
}
