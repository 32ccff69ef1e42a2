package merlin.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

import merlin.Intl;

/**
 * The button action that opens the scenario setup: the choice of the properties the active
 * scenario overrides. The listener opens it for what the button edits.
 */
public class ScenarioSetupAction extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final ActionListener d_listener;

	public ScenarioSetupAction(ActionListener listener) {
		super(Intl.intl("Scenario Setup..."));
		putValue(SHORT_DESCRIPTION, Intl.intl("Choose the properties to customize in the active scenario"));
		d_listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d_listener.actionPerformed(e);
	}
}
