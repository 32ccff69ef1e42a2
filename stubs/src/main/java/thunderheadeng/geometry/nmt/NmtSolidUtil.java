// Replacement for the outside framework's thunderheadeng.geometry.nmt.NmtSolidUtil, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** Builds models of simple solids. */
public final class NmtSolidUtil {
	private NmtSolidUtil() {
	}

	/** A model and whether it is a closed solid. */
	public static record BoxResult(Model rep, boolean solid) {
	}

	/**
	 * The model of a box: six faces wound outward (a solid) or, for a box flat on one axis, the
	 * one rectangle (not a solid). Null for an empty box or one flat on more than one axis.
	 */
	public static BoxResult fromBox(AABox box) {
		if (box == null || !box.isValid() || box.isInfinite())
			return null;
		Point3d lo = box.getMin(), hi = box.getMax();
		double eps = 1e-9;
		boolean fx = hi.x - lo.x <= eps, fy = hi.y - lo.y <= eps, fz = hi.z - lo.z <= eps;
		int flat = (fx ? 1 : 0) + (fy ? 1 : 0) + (fz ? 1 : 0);
		if (flat > 1)
			return null;
		Model m = new Model();
		Point3d[] c = new Point3d[8];
		for (int i = 0; i < 8; i++)
			c[i] = new Point3d((i & 1) == 0 ? lo.x : hi.x, (i & 2) == 0 ? lo.y : hi.y, (i & 4) == 0 ? lo.z : hi.z);
		if (flat == 1) {
			Point3d[] rect = fz ? new Point3d[] {c[0], c[1], c[3], c[2]}
					: fy ? new Point3d[] {c[0], c[4], c[5], c[1]} : new Point3d[] {c[0], c[2], c[6], c[4]};
			m.addFace(List.<Point3d[]>of(rect), 0);
			return new BoxResult(m, false);
		}
		int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {1, 3, 7, 5}, {3, 2, 6, 7}, {2, 0, 4, 6}};
		for (int[] f : faces)
			m.addFace(List.<Point3d[]>of(new Point3d[] {c[f[0]], c[f[1]], c[f[2]], c[f[3]]}), 0);
		return new BoxResult(m, true);
	}
}
