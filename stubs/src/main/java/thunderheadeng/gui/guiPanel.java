// Replacement for the outside framework's thunderheadeng.gui.guiPanel, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** A panel that validates and tracks changes of the editors inside it. */
public class guiPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	public guiPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	public boolean isModified() {
		return d_modified;
	}

	/** Marks this panel changed or not; a change also marks the enclosing panel or dialog changed. */
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified) {
			for (Container p = getParent(); p != null; p = p.getParent()) {
				if (p instanceof guiPanel gp) {
					gp.setModified(true);
					break;
				}
				if (p instanceof guiDialog dlg) {
					dlg.setModified(true);
					break;
				}
			}
		}
	}

	/**
	 * Checks the entries of the panels inside this one. showWarn shows a message for a bad entry;
	 * allowModify lets an entry be corrected in place.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return validateChildren(this, showWarn, allowModify);
	}

	static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
		for (Component child : c.getComponents()) {
			if (child instanceof guiPanel gp) {
				if (gp.isVisible() && !gp.validateData(showWarn, allowModify))
					return false;
			}
			else if (child instanceof Container cc && !validateChildren(cc, showWarn, allowModify))
				return false;
		}
		return true;
	}
}
