package merlin.data.value;

import java.io.Serializable;
import java.util.function.IntFunction;

import merlin.data.property.Function1dProp;

import org.jscience.physics.units.Unit;

/**
 * A value that varies with one variable (such as a flow rate over time). Each kind of function can
 * be turned into each other kind, so an editor can switch between them keeping what carries over.
 */
public interface IFunction1d extends Serializable {
	/** The function as text, its values shown in the display units of their unit types. */
	public String format(IntFunction<Unit<?>> displayUnits);

	/**
	 * The integral of the function for x from x0 to x1, x in the SI unit of the property's x unit
	 * type; the answer is in the SI unit of y times the SI unit of x (such as persons for a flow
	 * rate over time).
	 */
	public double integrate(Function1dProp prop, double x0, double x1);

	/** The same function as a constant: the mean value over the span it is given for. */
	public ConstFunction1d toConstant(Function1dProp prop);

	/** The same function as a table of points. */
	public PiecewiseFunction1d toPiecewise(Function1dProp prop);

	/** The same function as the x values at which each unit of its integral arrives. */
	public ImpulseFunction1d toImpulse(Function1dProp prop);

	/** The same function as intervals of constant rate. */
	public RandomizedImpulseFunction1d toRandomizedImpulse(Function1dProp prop);
}
