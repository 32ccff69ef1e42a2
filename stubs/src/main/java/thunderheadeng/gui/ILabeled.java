// Replacement for the outside framework's thunderheadeng.gui.ILabeled, holding only the members the program calls.
package thunderheadeng.gui;

/** Something with a display name and a description, such as a choice in a combo box. */
public interface ILabeled {
	public String getName();

	public String getDescription();
}
