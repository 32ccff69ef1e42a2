// Replacement for the outside framework's thunderheadeng.geometry.LineSeg3D, holding only the members the program calls.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** A line segment from p1 (t = 0) to p2 (t = 1). */
public class LineSeg3D implements IParametric3D, Serializable {
	private static final long serialVersionUID = 1L;
	public final Point3d p1;
	public final Point3d p2;

	public LineSeg3D(Point3d p1, Point3d p2) {
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public Point3d evaluate(double t) {
		return new Point3d(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
	}

	@Override
	public IParametric3D reverse() {
		return new LineSeg3D(p2, p1);
	}

	@Override
	public String toString() {
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
