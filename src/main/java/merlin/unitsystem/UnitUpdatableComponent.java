package merlin.unitsystem;

import org.jscience.physics.units.Unit;

/** A component that shows values in a display unit that the user may change. */
public interface UnitUpdatableComponent {
	public void update(Unit<?> displayUnit);

	public Unit<?> getDisplayUnit();
}
