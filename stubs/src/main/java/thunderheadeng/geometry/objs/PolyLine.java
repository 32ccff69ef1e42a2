// Replacement for the outside framework's thunderheadeng.geometry.objs.PolyLine, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** One edge through a chain of points; t runs with the length along it from 0 to 1. */
public class PolyLine extends APrim implements ICurve {
	private static final long serialVersionUID = 1L;
	public final Point3d[] verts;

	public PolyLine(Point3d[] verts) {
		this.verts = verts;
	}

	@Override
	Point3d[] points() {
		return verts;
	}

	@Override
	public byte getPrimType() {
		return EDGE;
	}

	@Override
	public double length() {
		double len = 0;
		for (int i = 1; i < verts.length; i++)
			len += verts[i - 1].distance(verts[i]);
		return len;
	}

	/** The segment holding t, and the parameter within it, as {index of segment start, local t}. */
	private double[] locate(double t) {
		double total = length();
		if (verts.length < 2 || total == 0)
			return new double[] {0, 0};
		double target = Math.max(0, Math.min(1, t)) * total;
		for (int i = 1; i < verts.length; i++) {
			double seg = verts[i - 1].distance(verts[i]);
			if (target <= seg || i == verts.length - 1)
				return new double[] {i - 1, seg == 0 ? 0 : Math.min(1, target / seg)};
			target -= seg;
		}
		return new double[] {verts.length - 2, 1};
	}

	@Override
	public Point3d evaluate(double t) {
		if (verts.length == 1)
			return new Point3d(verts[0]);
		double[] at = locate(t);
		Point3d a = verts[(int) at[0]], b = verts[(int) at[0] + 1];
		double s = at[1];
		return new Point3d(a.x + s * (b.x - a.x), a.y + s * (b.y - a.y), a.z + s * (b.z - a.z));
	}

	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize) {
		Vector3d v = new Vector3d();
		if (verts.length < 2)
			return v;
		int i = (int) locate(t)[0];
		v.sub(verts[i + 1], verts[i]);
		if (orient == Orient.NEGATIVE)
			v.negate();
		if (normalize && v.lengthSquared() > 0)
			v.normalize();
		return v;
	}

	@Override
	public PolyLine optimize(IPointOptimizer pointOptimizer) {
		Point3d[] pts = optimize(pointOptimizer, verts);
		return pts == null ? this : new PolyLine(pts);
	}

	@Override
	public PolyLine transform(TransformInfo ti, int options) {
		return ti.isIdentity() ? this : new PolyLine(transform(ti.getMatrix(), verts));
	}
}
