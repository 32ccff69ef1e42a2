// Replacement for the outside framework's thunderheadeng.geometry.objs.IPolygon, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** A planar face bounded by loops of points: the outer loop first, then the holes. */
public interface IPolygon extends IFace {
	public int getNumLoops();

	public int getNumPoints(int loop);

	public Point3d getPoint(int loop, int ix);
}
