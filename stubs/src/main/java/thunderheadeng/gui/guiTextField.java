// Replacement for the outside framework's thunderheadeng.gui.guiTextField, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.JTextField;

/** A plain text field; its changes are reported where the program listens to its document. */
public class guiTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public guiTextField() {
		super();
	}

	public guiTextField(String text) {
		super(text);
	}
}
