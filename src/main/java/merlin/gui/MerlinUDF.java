package merlin.gui;

import javax.swing.text.DefaultFormatterFactory;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/**
 * A field of a value with a unit, shown in a display unit that can change with the unit system. A
 * value is valid when the range accepts it expressed in the field's base unit (the SI unit of its
 * unit type, or the unit it is given).
 */
public class MerlinUDF extends guiUnitDoubleField implements UnitUpdatableComponent {
	private static final long serialVersionUID = 1L;
	private Unit<?> d_displayUnit;

	/** Shown in the display unit of the unit type; the range is in the type's SI unit. */
	public MerlinUDF(int unitType, DoubleVR range) {
		this(MerlinUtil.getDisplayUnitSupplier().apply(unitType), SIUS.unit(unitType), range);
	}

	/** Shown in the unit; the range is in it. */
	public MerlinUDF(Unit<?> unit, DoubleVR range) {
		this(unit, unit, range);
	}

	/** Shown in the unit, starting at value (in the unit); the range is in it. */
	public MerlinUDF(double value, DoubleVR range, Unit<?> unit) {
		this(unit, range);
		setValue(new UnitDouble(value, unit));
	}

	private MerlinUDF(Unit<?> displayUnit, Unit<?> baseUnit, DoubleVR range) {
		super(displayUnit);
		d_displayUnit = displayUnit;
		setFormatterFactory(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(() -> d_displayUnit))));
		setFilter(v -> v != null && range.test(v.getValue(baseUnit)));
	}

	/** Shows the value in the new display unit. */
	@Override
	public void update(Unit<?> displayUnit) {
		UnitDouble val = getValue();
		d_displayUnit = displayUnit;
		setValue(null);
		setValue(val == null ? null : val.convert(displayUnit));
	}

	@Override
	public Unit<?> getDisplayUnit() {
		return d_displayUnit;
	}
}
