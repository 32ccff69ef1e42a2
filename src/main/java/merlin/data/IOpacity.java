package merlin.data;

import org.jscience.physics.units.NonSI;

import thunderheadeng.util.Global;

public interface IOpacity
{

public abstract float getValue();

/**
 * Give a user friendly string for presenting current value
 *
 * default yields percentage + symbol, other sub-classes can do more efficient display if necessary
 *
 * @return string
 */
public default String format()
{
	// The value is a fraction. For example, 0.25 is formatted as 25 with the percent unit.
	return Global.format( getValue() * 100.0, NonSI.PERCENT );
}


/**
 * Give a specific format:  usually similar to format() but useful for client to directly tune formatting
 */
@Override
public String toString();

}
