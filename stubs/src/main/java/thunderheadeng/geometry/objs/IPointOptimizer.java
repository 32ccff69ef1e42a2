// Replacement for the outside framework's thunderheadeng.geometry.objs.IPointOptimizer, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Shares equal points between geometries. */
public interface IPointOptimizer {
	/** A shared point equal to p (p itself when it is the first of its value). */
	public Point3d getExisting(Point3d p);
}
