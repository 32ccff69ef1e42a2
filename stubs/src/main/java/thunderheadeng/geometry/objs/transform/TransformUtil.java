// Replacement for the outside framework's thunderheadeng.geometry.objs.transform.TransformUtil, holding only the members the program calls.
package thunderheadeng.geometry.objs.transform;

import thunderheadeng.geometry.Util;

/** Builds common transforms. */
public final class TransformUtil {
	private TransformUtil() {
	}

	public static ITransform translate(double x, double y, double z) {
		TransformInfo info = new TransformInfo(Util.translateMat(x, y, z));
		return () -> info;
	}
}
