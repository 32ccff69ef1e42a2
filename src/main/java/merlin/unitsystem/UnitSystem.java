package merlin.unitsystem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

/**
 * The units values are shown in. Values have a unit type (an index): 0 length, 1 time, 4 area,
 * 5 speed, 6 small length (widths, diameters), 7 angle, 8 acceleration, 9 persons, 10 percentage,
 * 11 unitless; further types are made for other units by {@link #getType(Unit)}.
 */
public class UnitSystem implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final List<Unit<?>> s_siUnits = new ArrayList<>();

	static {
		Unit<?> m = SI.METER, s = SI.SECOND;
		s_siUnits.add(m); // 0 length
		s_siUnits.add(s); // 1 time
		s_siUnits.add(m.divide(s.pow(2))); // 2 acceleration
		s_siUnits.add(Unit.ONE); // 3 dimensionless
		s_siUnits.add(m.pow(2)); // 4 area
		s_siUnits.add(m.divide(s)); // 5 speed
		s_siUnits.add(m); // 6 small length
		s_siUnits.add(SI.RADIAN); // 7 angle
		s_siUnits.add(m.divide(s.pow(2))); // 8 acceleration (of elevators)
		s_siUnits.add(Unit.ONE.alternate("pers")); // 9 persons
		s_siUnits.add(NonSI.PERCENT); // 10 percentage
		s_siUnits.add(Unit.ONE); // 11 unitless (counts)
	}

	/** The SI unit of the unit type. */
	static synchronized Unit<?> siUnit(int type) {
		return s_siUnits.get(type);
	}

	/** The unit type of values in the unit (made when the unit is new). */
	public static synchronized int getType(Unit<?> unit) {
		for (int i = 0; i < s_siUnits.size(); i++)
			if (s_siUnits.get(i).isCompatible(unit) && i != 6)
				return i;
		s_siUnits.add(unit);
		return s_siUnits.size() - 1;
	}

	/** The unit of values of the unit type, as a source for fields that show them. */
	public static IUnitSrc getType(int type, boolean display) {
		return () -> display ? SI_SYSTEM.getUnit(type) : siUnit(type);
	}

	/** The SI system, which shows lengths in metres, times in seconds and angles in degrees. */
	public static final UnitSystem SI_SYSTEM = new UnitSystem();

	/** The unit values of the type are shown in. */
	public Unit<?> getUnit(int type) {
		return type == 7 ? NonSI.DEGREE_ANGLE : siUnit(type);
	}

	public Unit<?> getLength() {
		return getUnit(0);
	}

	public Unit<?> getTime() {
		return getUnit(1);
	}

	public Unit<?> getAngle() {
		return getUnit(7);
	}
}
