/*
 * Lets the user choose, from a combo box, which behavior the new action goes into. The list is
 * rebuilt from the model's behaviors each time the builder is reloaded and each time the popup
 * opens. The chosen item is written back to the builder. The builder's behavior is shown as
 * selected only while the model still has it.
 */
package merlin.mv.gui.behaviors;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

/**
 * Section that chooses the behavior the new action is added to, from the behaviors of the model.
 *
 * @param <B> the builder of the action
 */
public class BehaviorPnl<B extends ABehaviorActionBuilder> extends APropEditPanel<B> {
	private static final long serialVersionUID = 1L;

	private final guiComboBox<Behavior> d_behaviorCB = new guiComboBox<>();

	public BehaviorPnl() {
		// The key of the one builder value this section shows.
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED);

		d_behaviorCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String name = value instanceof Behavior b ? b.getName() : Intl.intl("<none>");
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		// the model's behaviors may have changed since the list was filled
		d_behaviorCB.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The list is refilled before the popup shows, so a behavior added to the model
				// after the last reload can be chosen.
				reloadFromProps();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		initComboBox(d_behaviorCB);

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(guiUtil.lbl(Intl.intl("Behavior:"), Intl.intl("The behavior the new action is added to.")), d_behaviorCB);
		gb.finalizeRows();
	}

	/**
	 * Lists the model's behaviors and selects the builder's.
	 */
	@Override
	protected void updateFromProps(B props) {
		// Collects every Behavior under the model's behaviors into a list that contains() can
		// check below.
		List<Behavior> behaviors = new ArrayList<>(props.getData().behaviors.flatten(Behavior.class));
		d_behaviorCB.removeAllItems();
		for (Behavior b : behaviors)
			d_behaviorCB.addItem(b);
		// A builder behavior that is no longer among the model's behaviors leaves nothing
		// selected, so no stale item is chosen.
		d_behaviorCB.setSelectedItem(behaviors.contains(props.getBehavior()) ? props.getBehavior() : null);
	}

	@Override
	protected void updateToProps(B props) {
		// Nothing selected gives null. With a null behavior, ActionCreatePnl disables its create
		// button.
		props.setBehavior(d_behaviorCB.getSelectedItem());
	}
}
