// Replacement for the outside framework's thunderheadeng.gui.guiRadioButton, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.JRadioButton;

/** A radio button; a click by the user marks the enclosing panel or dialog changed. */
public class guiRadioButton extends JRadioButton {
	private static final long serialVersionUID = 1L;

	public guiRadioButton(String text) {
		super(text);
		addActionListener(e -> guiPanel.touchParent(this));
	}
}
