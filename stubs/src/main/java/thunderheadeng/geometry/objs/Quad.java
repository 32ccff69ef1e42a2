// Replacement for the outside framework's thunderheadeng.geometry.objs.Quad, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A planar four-sided face with corners in order. */
public class Quad extends APolygon {
	private static final long serialVersionUID = 1L;
	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;
	public final Point3d p4;

	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	Point3d[][] loops() {
		return new Point3d[][] {{p1, p2, p3, p4}};
	}

	@Override
	public Quad optimize(IPointOptimizer pointOptimizer) {
		Point3d[] pts = optimize(pointOptimizer, points());
		return pts == null ? this : new Quad(pts[0], pts[1], pts[2], pts[3]);
	}

	@Override
	public Quad transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[] pts = transform(ti.getMatrix(), points());
		return new Quad(pts[0], pts[1], pts[2], pts[3]);
	}
}
