// Replacement for the outside framework's thunderheadeng.gui.guiPanel, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * A panel that validates and tracks changes of the editors inside it. A change is reported
 * through {@link #setModified(boolean)} (or the panel's {@link Comm}): it marks the enclosing panel
 * or dialog too and tells the panel's observers.
 */
public class guiPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private boolean d_modified;

	/** Tells the observers of this panel; java.util.Observable only tells after setChanged. */
	private final class Observers extends Observable {
		void tell() {
			setChanged();
			notifyObservers(guiPanel.this);
		}
	}

	private final Observers d_observers = new Observers();
	/** Listens to the fields of this panel and reports their changes as changes of the panel. */
	protected final Comm d_comm = new Comm(this);

	public guiPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	public Comm getComm() {
		return d_comm;
	}

	/** The observer is told (with this panel as argument) each time the panel is marked changed or unchanged. */
	public void addObserver(Observer o) {
		d_observers.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_observers.deleteObserver(o);
	}

	public boolean isModified() {
		return d_modified;
	}

	/** Marks this panel changed or not; a change also marks the enclosing panel or dialog changed. */
	public void setModified(boolean modified) {
		d_modified = modified;
		if (modified)
			touchParent(this);
		d_observers.tell();
	}

	/** Marks the panel or dialog that holds the component changed. */
	static void touchParent(Component c) {
		for (Container p = c.getParent(); p != null; p = p.getParent()) {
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

	/**
	 * Checks the entries of the panels inside this one. showWarn shows a message for a bad entry;
	 * allowModify lets an entry be corrected in place.
	 */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return validateChildren(this, showWarn, allowModify);
	}

	/** Checks the entries inside the container; a hidden or disabled (not in use) panel is not checked. */
	static boolean validateChildren(Container c, boolean showWarn, boolean allowModify) {
		for (Component child : c.getComponents()) {
			if (child instanceof guiPanel gp) {
				if (gp.isVisible() && gp.isEnabled() && !gp.validateData(showWarn, allowModify))
					return false;
			}
			else if (child instanceof guiFormattedFld fld) {
				if (!fld.validateData(showWarn, allowModify))
					return false;
			}
			else if (child instanceof Container cc && !validateChildren(cc, showWarn, allowModify))
				return false;
		}
		return true;
	}
}
