// Replacement for the outside framework's thunderheadeng.gui.Comm, holding only the members the program calls.
package thunderheadeng.gui;

import java.util.Observable;
import java.util.Observer;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The change line of a {@link guiPanel}: fields (as document listener) and components with
 * observers report their changes to it, and each change marks the panel changed.
 */
public class Comm implements DocumentListener, Observer {
	private final guiPanel d_panel;

	public Comm(guiPanel panel) {
		d_panel = panel;
	}

	/** Reports a change made by the source. */
	public void touch(Object source) {
		d_panel.setModified(true);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		touch(e);
	}

	@Override
	public void update(Observable o, Object arg) {
		touch(arg);
	}
}
