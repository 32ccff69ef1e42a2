// Replacement for the outside framework's thunderheadeng.gui.guiIntField, holding only the members the program calls.
package thunderheadeng.gui;

import java.util.function.Predicate;

import javax.swing.text.DefaultFormatterFactory;

/** A field of an integer that the filter (such as a range) accepts. */
public class guiIntField extends ValueField<Integer> {
	private static final long serialVersionUID = 1L;

	public guiIntField(int value, Predicate<? super Integer> filter) {
		super(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new ValueFields.PlainFormat<>(Integer.class))), value);
		setFilter(filter);
		setColumns(6);
	}
}
