package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.LineSeg;

/** The units the model's geometry is stored in. */
public final class Geometry {
	private Geometry() {
	}

	public static final Unit<?> LENGTH_UNIT = SI.METER;
	public static final Unit<?> ANGLE_UNIT = SI.RADIAN;
	public static final Unit<?> AREA_UNIT = SI.METER.pow(2);
	public static final Unit<?> VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit<?> ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));

	/**
	 * The span t1..t2 of the edge limited to tmin..tmax, as {t1, t2} in the order given. With shift
	 * the span keeps its width and is moved inside the range (null when it is wider than the range);
	 * otherwise its ends are cut off at the range. Null when the span is shorter than minLength (in
	 * LENGTH_UNIT) or has no length. For example, 0.1..-0.2 on 0..1 shifted gives 0.3..0.
	 */
	public static double[] getEdgeSegment(LineSeg edge, double t1, double t2, double tmin, double tmax, double minLength, boolean shift) {
		double lo = Math.min(t1, t2), hi = Math.max(t1, t2);
		if (shift) {
			if (hi - lo > tmax - tmin + 1e-12)
				return null;
			double move = lo < tmin ? tmin - lo : hi > tmax ? tmax - hi : 0;
			t1 += move;
			t2 += move;
		}
		else {
			t1 = Math.max(tmin, Math.min(tmax, t1));
			t2 = Math.max(tmin, Math.min(tmax, t2));
		}
		double len = Math.abs(t2 - t1) * edge.length();
		if (len <= 1e-9 || len < minLength)
			return null;
		return new double[] { t1, t2 };
	}
}
