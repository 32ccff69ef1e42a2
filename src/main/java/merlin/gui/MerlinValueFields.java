package merlin.gui;

import javax.swing.text.DefaultFormatterFactory;

import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Makes the program's value fields. */
public final class MerlinValueFields {
	private MerlinValueFields() {
	}

	/**
	 * A field of values of the unit type (see {@link merlin.unitsystem.UnitSystem}), shown and read in
	 * the display unit the application's unit system gives the type at the time.
	 */
	public static ValueField<UnitDouble> udFld(int unitType) {
		ValueField<UnitDouble> fld = new ValueField<>(
				new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(() -> MerlinUtil.getDisplayUnitSupplier().apply(unitType)))), null);
		fld.setColumns(8);
		return fld;
	}

	/**
	 * As {@link #udFld(int)}, starting at value (in unit); a value is valid when range accepts it
	 * expressed in unit.
	 */
	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit<?> unit, int unitType) {
		ValueField<UnitDouble> fld = udFld(unitType);
		fld.setFilter(v -> v != null && range.test(v.getValue(unit)));
		fld.setValue(new UnitDouble(value, unit));
		return fld;
	}
}
