// Replacement for the outside framework's thunderheadeng.gui.DropDownButton, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A button that runs the first of its actions, with an arrow beside it that drops down a menu of
 * all of them (such as the undo button with the older undo steps in its menu).
 */
public class DropDownButton extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JButton d_main = new JButton();
	private final BasicArrowButton d_arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
	private final List<Action> d_actions = new ArrayList<>();

	/** gap: the space in pixels between the button and its arrow. */
	public DropDownButton(Collection<? extends Action> actions, int gap) {
		super(new BorderLayout(gap, 0));
		setOpaque(false);
		d_main.setMargin(new Insets(2, 2, 2, 2));
		d_main.setFocusable(false);
		d_arrow.setFocusable(false);
		d_arrow.setBorder(BorderFactory.createEmptyBorder());
		d_arrow.addActionListener(e -> showMenu());
		add(d_main, BorderLayout.CENTER);
		add(d_arrow, BorderLayout.EAST);
		setAvailableActions(actions);
	}

	/** Replaces the actions: the first runs from the button, all are listed in the menu. */
	public void setAvailableActions(Collection<? extends Action> actions) {
		d_actions.clear();
		d_actions.addAll(actions);
		Action first = d_actions.isEmpty() ? null : d_actions.get(0);
		d_main.setAction(first);
		d_arrow.setEnabled(d_actions.stream().anyMatch(Action::isEnabled));
	}

	/** As wide as its button and arrow, also in a tool bar. */
	@Override
	public java.awt.Dimension getMaximumSize() {
		return getPreferredSize();
	}

	private void showMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (Action a : d_actions)
			menu.add(a);
		menu.show(this, 0, getHeight());
	}
}
