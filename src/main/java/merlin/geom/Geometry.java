package merlin.geom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/** The units the model's geometry is stored in. */
public final class Geometry {
	private Geometry() {
	}

	public static final Unit<?> LENGTH_UNIT = SI.METER;
	public static final Unit<?> ANGLE_UNIT = SI.RADIAN;
	public static final Unit<?> AREA_UNIT = SI.METER.pow(2);
	public static final Unit<?> VEL_UNIT = SI.METER.divide(SI.SECOND);
	public static final Unit<?> ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));
}
