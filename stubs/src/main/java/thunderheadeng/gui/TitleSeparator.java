// Replacement for the outside framework's thunderheadeng.gui.TitleSeparator, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/** A section title: a bold title followed by a line to the right edge. */
public class TitleSeparator extends JPanel {
	private static final long serialVersionUID = 1L;

	public TitleSeparator(String title) {
		this(boldLabel(title));
	}

	/** A title given as a component, such as a label that carries its own decorations. */
	public TitleSeparator(Component title) {
		super(new GridBagLayout());
		add(title, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 4), 0, 0));
		add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	private static JLabel boldLabel(String title) {
		JLabel lbl = new JLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		return lbl;
	}
}
