// Replacement for the outside units library's org.jscience.physics.units.NonSI, holding only the members the program calls.
package org.jscience.physics.units;

/** Units outside SI, each a multiple of an SI unit. */
public final class NonSI {
	public static final Unit INCH = SI.METER.scaled(0.0254, "in");
	public static final Unit DEGREE_ANGLE = SI.RADIAN.scaled(Math.PI / 180.0, "\u00b0");
	public static final Unit PERCENT = Unit.ONE.scaled(0.01, "%");

	private NonSI() {
	}
}
