// Replacement for the outside framework's thunderheadeng.gui.framework.property.IPropComparisonEd, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import java.util.function.Predicate;

import javax.swing.JComponent;

/** An editor of a comparison on a property value (such as "contains" a text) used to search objects. */
public interface IPropComparisonEd<ObjT, T> {
	public JComponent getComponent();

	/** The test the editor describes, on property values. */
	public Predicate<T> getTest();
}
