// Replacement for the outside framework's thunderheadeng.gui.guiCheckBox, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.JCheckBox;

/** A check box; a click by the user marks the enclosing panel or dialog changed. */
public class guiCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public guiCheckBox(String text) {
		this(text, false);
	}

	public guiCheckBox(String text, boolean selected) {
		super(text, selected);
		addActionListener(e -> guiPanel.touchParent(this));
	}
}
