package merlin.gui;

import java.awt.Window;

import merlin.data.MerlinData;

/** A dialog that asks for the name of a new object and what it is based on. */
public interface INewDlg<T> {
	/** Makes the dialog for a new object of the type. */
	@FunctionalInterface
	public interface Factory<T, D> {
		/** suggestedBasedOn: the object the new one is first proposed to copy, or null. */
		public D create(Window owner, MerlinData md, Class<T> type, String title, String suggestedName, T suggestedBasedOn);
	}

	/** Shows the dialog and waits; answers the flag of the button that closed it (guiDialog.IDOK to make the object). */
	public int doModal();

	/** The name of the new object. */
	public String getName();

	/** The object the new one copies, or null for a new object with default values. */
	public T getBaseObject();
}
