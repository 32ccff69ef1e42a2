// Replacement for the outside framework's thunderheadeng.gui.guiUnitDoubleField, holding only the members the program calls.
package thunderheadeng.gui;

import java.util.function.Predicate;

import javax.swing.text.DefaultFormatterFactory;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;

/** A field of a value with a unit: it shows and reads values in the given unit. */
public class guiUnitDoubleField extends ValueField<UnitDouble> {
	private static final long serialVersionUID = 1L;

	public guiUnitDoubleField(Unit unit) {
		this(unit, null);
	}

	/** filter: the values the field accepts (such as a UnitDoubleVR), or null for all. */
	public guiUnitDoubleField(Unit unit, Predicate<? super UnitDouble> filter) {
		super(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(() -> unit))), null);
		if (filter != null)
			setFilter(filter);
		setColumns(8);
	}
}
