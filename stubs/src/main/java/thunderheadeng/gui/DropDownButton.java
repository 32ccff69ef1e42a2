// Replacement for the outside framework's thunderheadeng.gui.DropDownButton, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A button that performs the first of its actions; its arrow lists all of them to choose one.
 */
public class DropDownButton extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JButton d_main = new JButton();
	private final JButton d_arrow = new JButton("\u25be");
	private List<? extends Action> d_actions = new ArrayList<>();

	/** style is kept for callers that pass one; the button looks the same. */
	public DropDownButton(Collection<? extends Action> actions, int style) {
		super(new BorderLayout());
		d_main.setHideActionText(true);
		d_arrow.setMargin(new java.awt.Insets(0, 1, 0, 1));
		add(d_main, BorderLayout.CENTER);
		add(d_arrow, BorderLayout.EAST);
		d_arrow.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			for (Action a : d_actions)
				menu.add(a);
			menu.show(d_arrow, 0, d_arrow.getHeight());
		});
		setAvailableActions(new ArrayList<>(actions));
	}

	/** The actions the button offers; the first is the button's own. */
	public void setAvailableActions(List<? extends Action> actions) {
		d_actions = actions;
		d_main.setAction(actions.isEmpty() ? null : actions.get(0));
		d_main.setHideActionText(true);
		d_arrow.setEnabled(!actions.isEmpty() && actions.get(0).isEnabled());
	}
}
