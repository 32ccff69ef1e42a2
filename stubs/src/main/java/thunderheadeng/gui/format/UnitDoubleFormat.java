// Replacement for the outside framework's thunderheadeng.gui.format.UnitDoubleFormat, holding only the members the program calls.
package thunderheadeng.gui.format;

import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

/**
 * Shows a value in the unit its unit source gives now (such as the unit system's length unit),
 * followed by the unit; reads a number, optionally followed by that unit, as a value in that unit.
 */
public class UnitDoubleFormat extends AFormat<UnitDouble> {
	private static final long serialVersionUID = 1L;
	private final IUnitSrc d_unitType;

	public UnitDoubleFormat(IUnitSrc unitType) {
		d_unitType = unitType;
	}

	/** The source of the unit in which values are shown and read. */
	public IUnitSrc getUnitType() {
		return d_unitType;
	}

	@Override
	protected UnitDouble parse(String text) throws ParseException {
		Unit unit = d_unitType.getUnit();
		String t = text.trim();
		String symbol = unit.toString();
		if (!symbol.isEmpty() && t.endsWith(symbol))
			t = t.substring(0, t.length() - symbol.length());
		return new UnitDouble(parseNumber(t), unit);
	}

	@Override
	protected String toString(UnitDouble val) {
		Unit unit = d_unitType.getUnit();
		String symbol = unit.toString();
		String num = formatNumber(val.getValue(unit));
		return symbol.isEmpty() ? num : num + " " + symbol;
	}
}
