// Replacement for the outside framework's thunderheadeng.gui.MultiLineLabel, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/** A label whose text wraps at word breaks to the width it is given (and at line breaks in the text). */
public class MultiLineLabel extends JTextArea {
	private static final long serialVersionUID = 1L;

	public MultiLineLabel(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}
}
