// Replacement for the outside framework's thunderheadeng.geometry.IParametric3D, holding only the members the program calls.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/** A curve in space given by a parameter t running from 0 (start) to 1 (end). */
public interface IParametric3D {
	public Point3d evaluate(double t);

	/** The same curve run the other way. */
	public IParametric3D reverse();
}
