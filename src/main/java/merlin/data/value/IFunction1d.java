package merlin.data.value;

import java.io.Serializable;
import java.util.function.IntFunction;

import org.jscience.physics.units.Unit;

/** A value that varies with one variable (such as a flow rate over time). */
public interface IFunction1d extends Serializable {
	/** The function as text, its values shown in the display units of their unit types. */
	public String format(IntFunction<Unit<?>> displayUnits);
}
