// Replacement for the outside framework's thunderheadeng.geometry.objs.LineSeg, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A straight edge from p1 (t = 0) to p2 (t = 1). */
public class LineSeg extends APrim implements ICurve {
	private static final long serialVersionUID = 1L;
	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	Point3d[] points() {
		return new Point3d[] {p1, p2};
	}

	@Override
	public byte getPrimType() {
		return EDGE;
	}

	@Override
	public Point3d evaluate(double t) {
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize) {
		Vector3d v = new Vector3d();
		v.sub(p2, p1);
		if (orient == Orient.NEGATIVE)
			v.negate();
		if (normalize && v.lengthSquared() > 0)
			v.normalize();
		return v;
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	@Override
	public LineSeg optimize(IPointOptimizer pointOptimizer) {
		Point3d a = pointOptimizer.getExisting(p1), b = pointOptimizer.getExisting(p2);
		return a == p1 && b == p2 ? this : new LineSeg(a, b);
	}

	@Override
	public LineSeg transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d[] pts = transform(ti.getMatrix(), points());
		return new LineSeg(pts[0], pts[1]);
	}

	@Override
	public String toString() {
		return "LineSeg[" + p1 + " - " + p2 + "]";
	}
}
