// Replacement for the outside framework's thunderheadeng.geometry.objs.Triangle, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A triangular face. */
public class Triangle extends APolygon {
	private static final long serialVersionUID = 1L;
	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;

	public Triangle(Point3d p1, Point3d p2, Point3d p3) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@Override
	Point3d[][] loops() {
		return new Point3d[][] {{p1, p2, p3}};
	}

	@Override
	public Triangle optimize(IPointOptimizer pointOptimizer) {
		Point3d[] pts = optimize(pointOptimizer, points());
		return pts == null ? this : new Triangle(pts[0], pts[1], pts[2]);
	}

	@Override
	public Triangle transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[] pts = transform(ti.getMatrix(), points());
		return new Triangle(pts[0], pts[1], pts[2]);
	}
}
