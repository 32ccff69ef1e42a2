// Replacement for the outside framework's thunderheadeng.geometry.objs.AABoxGeom, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.Intl;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * A solid axis aligned box: six faces (bottom, top, then the sides at min y, max x, max y, min x),
 * each wound counterclockwise seen from outside.
 */
public class AABoxGeom extends AComposite {
	private static final long serialVersionUID = 1L;
	public final Point3d min;
	public final Point3d max;

	public AABoxGeom(AABox box) {
		min = box.getMin();
		max = box.getMax();
	}

	@Override
	List<? extends IGeom> parts() {
		Point3d p1 = new Point3d(min.x, min.y, min.z), p2 = new Point3d(max.x, min.y, min.z);
		Point3d p3 = new Point3d(max.x, max.y, min.z), p4 = new Point3d(min.x, max.y, min.z);
		Point3d p5 = new Point3d(min.x, min.y, max.z), p6 = new Point3d(max.x, min.y, max.z);
		Point3d p7 = new Point3d(max.x, max.y, max.z), p8 = new Point3d(min.x, max.y, max.z);
		return List.of(new Quad(p1, p4, p3, p2), new Quad(p5, p6, p7, p8), new Quad(p1, p2, p6, p5), new Quad(p2, p3, p7, p6),
				new Quad(p3, p4, p8, p7), new Quad(p4, p1, p5, p8));
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public AABoxGeom optimize(IPointOptimizer pointOptimizer) {
		return this;
	}

	/** Accepts only the transforms that keep the box axis aligned. */
	@Override
	public IDOF getDOF() {
		return AXIS_ALIGNED;
	}

	@Override
	public IDOF getRetainingDOF() {
		return AXIS_ALIGNED;
	}

	/** The box around the transformed corners (exact for the transforms of {@link #getDOF()}). */
	@Override
	public AABoxGeom transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		AABox box = new AABox();
		for (int i = 0; i < 8; i++) {
			Point3d q = new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z);
			m.transform(q);
			box.add(q);
		}
		return new AABoxGeom(box);
	}

	private static final IDOF AXIS_ALIGNED = new IDOF() {
		@Override
		public boolean accept(TransformInfo ti) {
			Matrix4d m = ti.getMatrix();
			double[][] r = {{m.m00, m.m01, m.m02}, {m.m10, m.m11, m.m12}, {m.m20, m.m21, m.m22}};
			for (double[] row : r) {
				int nonZero = 0;
				for (double v : row)
					nonZero += Math.abs(v) > 1e-12 ? 1 : 0;
				if (nonZero != 1)
					return false;
			}
			return IDOF.INVERTIBLE.accept(ti);
		}

		@Override
		public void describeRules(Set<String> rules) {
			rules.add(Intl.intl("The box must stay aligned with the axes."));
		}
	};
}
