// Stand-in for the outside framework's thunderheadeng.scene3d.picking.LineConstraint (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;

/** Keeps a point on the line through a point along a direction. */
public class LineConstraint implements ISnapConstraint {
	private final Point3d d_p;
	private final Vector3d d_dir;

	public LineConstraint(Point3d p, Vector3d dir) {
		d_p = new Point3d(p);
		d_dir = new Vector3d(dir);
	}

	@Override
	public Point3d constrain(Point3d p) {
		return Inter3D.nearestPointOnLine(d_p, d_dir, p);
	}
}
