// Replacement for the outside framework's thunderheadeng.gui.framework.property.IFormatValue, holding only the members the program calls.
package thunderheadeng.gui.framework.property;

/** Formats a property value of an object for display. */
@FunctionalInterface
public interface IFormatValue<SrcT, T> {
	public String formatValue(SrcT src, T value);
}
