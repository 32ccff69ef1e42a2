// Replacement for the outside units library's org.jscience.physics.units.SI, holding only the members the program calls.
package org.jscience.physics.units;

/** The SI base units the program uses. */
public final class SI {
	public static final Unit METER = Unit.base("m");
	public static final Unit SECOND = Unit.base("s");
	public static final Unit RADIAN = Unit.base("rad");

	private SI() {
	}
}
