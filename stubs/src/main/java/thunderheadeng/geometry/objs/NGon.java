// Replacement for the outside framework's thunderheadeng.geometry.objs.NGon, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A planar polygon face: an outer loop of points and any holes. */
public class NGon extends APolygon {
	private static final long serialVersionUID = 1L;
	private final Point3d[][] d_loops;

	public NGon(Point3d[] points) {
		this(new Point3d[][] {points});
	}

	/** The outer loop first, then the holes. */
	public NGon(Point3d[][] loops) {
		d_loops = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++)
			d_loops[i] = loops[i].clone();
	}

	@Override
	Point3d[][] loops() {
		return d_loops;
	}

	@Override
	public NGon optimize(IPointOptimizer pointOptimizer) {
		Point3d[][] loops = new Point3d[d_loops.length][];
		boolean changed = false;
		for (int i = 0; i < loops.length; i++) {
			loops[i] = optimize(pointOptimizer, d_loops[i]);
			changed |= loops[i] != null;
			if (loops[i] == null)
				loops[i] = d_loops[i];
		}
		return changed ? new NGon(loops) : this;
	}

	@Override
	public NGon transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[][] loops = new Point3d[d_loops.length][];
		for (int i = 0; i < loops.length; i++)
			loops[i] = transform(ti.getMatrix(), d_loops[i]);
		return new NGon(loops);
	}
}
