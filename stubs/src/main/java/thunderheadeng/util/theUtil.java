// Replacement for the outside framework's thunderheadeng.util.theUtil, holding only the members the program calls.
package thunderheadeng.util;

/** Small helpers shared by the program. */
public final class theUtil {
	private theUtil() {
	}

	/** a < b by more than eps. */
	public static boolean lt(double a, double b, double eps) {
		return a < b - eps;
	}

	/** a <= b within eps. */
	public static boolean le(double a, double b, double eps) {
		return a <= b + eps;
	}
}
