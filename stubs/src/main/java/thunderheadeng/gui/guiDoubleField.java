// Replacement for the outside framework's thunderheadeng.gui.guiDoubleField, holding only the members the program calls.
package thunderheadeng.gui;

import javax.swing.text.DefaultFormatterFactory;

/** A field of a decimal number. */
public class guiDoubleField extends ValueField<Double> {
	private static final long serialVersionUID = 1L;

	public guiDoubleField(double value) {
		super(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new ValueFields.PlainFormat<>(Double.class))), value);
	}
}
