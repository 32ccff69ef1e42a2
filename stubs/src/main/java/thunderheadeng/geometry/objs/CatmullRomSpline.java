// Replacement for the outside framework's thunderheadeng.geometry.objs.CatmullRomSpline, holding only the members the program calls.
package thunderheadeng.geometry.objs;

/** Catmull-Rom splines; only the kinds of parameterization are used. */
public final class CatmullRomSpline {
	/** How the knots of the spline are spaced: evenly, by the root of the distance, or by the distance between its points. */
	public enum Type {
		UNIFORM, CENTRIPETAL, CHORDAL
	}

	private CatmullRomSpline() {
	}
}
