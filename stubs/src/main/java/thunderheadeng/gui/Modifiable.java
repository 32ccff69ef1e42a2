// Replacement for the outside framework's thunderheadeng.gui.Modifiable, holding only the members the program calls.
package thunderheadeng.gui;

/** Something edited by the user that knows whether it holds unsaved changes. */
public interface Modifiable {
	public boolean isModified();

	public void setModified(boolean modified);
}
