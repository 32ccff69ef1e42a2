package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Text for the times until which occupants wait.
 */
public final class guiWaitSrcUtil {
	private guiWaitSrcUtil() {
	}

	/**
	 * The time as text. In full the distribution is described whole; briefly a distribution of
	 * bounded times is given by its range ("10 s - 20 s", one value when it has only one).
	 *
	 * @param src the time, or null when none is set
	 * @param full true for the full description, false for the brief one
	 */
	public static String format(IWaitUntilSrc src, boolean full) {
		if (src == null)
			return Intl.intl("[none]");
		if (!(src instanceof IWaitUntilSrc.SimpleWaitUntilSrc simple))
			return src.toString();

		IDistributedVal<UnitDouble> time = simple.time;
		if (full || !(time instanceof ICurve curve))
			return String.valueOf(time);
		if (curve.getMin().equals(curve.getMax()))
			return String.valueOf(curve.getMin());
		return String.format(Intl.intl("%1$s - %2$s"), curve.getMin(), curve.getMax());
	}
}
