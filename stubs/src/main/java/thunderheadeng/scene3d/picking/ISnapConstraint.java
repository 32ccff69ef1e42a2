// Stand-in for the outside framework's thunderheadeng.scene3d.picking.ISnapConstraint (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

/** Limits where a dragged handle may go. */
public interface ISnapConstraint {
	/** The allowed point nearest to p. */
	public Point3d constrain(Point3d p);
}
