// Replacement for the outside framework's thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

import thunderheadeng.gui.guiPanel;

/** Makes the comparison editor of a property for a search panel. */
@FunctionalInterface
public interface IPropComparisonEditorSupplier<MedT, ObjT, T> {
	public IPropComparisonEd<ObjT, T> get(guiPanel panel, MedT md);
}
