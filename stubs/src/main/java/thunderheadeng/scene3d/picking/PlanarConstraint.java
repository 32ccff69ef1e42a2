// Stand-in for the outside framework's thunderheadeng.scene3d.picking.PlanarConstraint (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;

/** Keeps a point on a plane. */
public class PlanarConstraint implements ISnapConstraint {
	private final Plane3d d_plane;

	public PlanarConstraint(Plane3d plane) {
		d_plane = plane;
	}

	@Override
	public Point3d constrain(Point3d p) {
		return d_plane.project(p);
	}
}
