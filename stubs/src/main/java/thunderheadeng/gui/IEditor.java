// Replacement for the outside framework's thunderheadeng.gui.IEditor, holding only the members the program calls.
package thunderheadeng.gui;

import java.util.Observer;

/**
 * The editor of one object, such as the right side of a manager dialog: it loads an object, shows
 * it in a panel and writes the edits back.
 */
public interface IEditor<T> {
	/** Loads the object (null for none) into the editor. */
	public void init(T dataObj);

	/** Writes the edits into the object and answers it. */
	public T commit(T dataObj);

	public guiPanel getEditorPanel();

	public boolean isModified();

	/** The observer is told when the editor's changed state changes. */
	public void addObserver(Observer o);

	public void removeObserver(Observer o);
}
