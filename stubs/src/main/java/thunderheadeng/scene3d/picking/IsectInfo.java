// Stand-in for the outside framework's thunderheadeng.scene3d.picking.IsectInfo (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IPrimitive;

/** A pick hit: the source object, the primitive hit (may be null), the point and its distance along the ray. */
public class IsectInfo {
	public final Object source;
	public final IPrimitive prim;
	public final Point3d point;
	public final double dist;

	public IsectInfo(Object source, IPrimitive prim, Point3d point, double dist) {
		this.source = source;
		this.prim = prim;
		this.point = point;
		this.dist = dist;
	}
}
