// Replacement for the outside framework's thunderheadeng.gui.guiLabel, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** A label showing text, or an icon when given one. */
public class guiLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
