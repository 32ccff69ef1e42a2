// Replacement for the outside framework's thunderheadeng.geometry.objs.ICurve, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** An edge primitive: a curve with a parameter t from 0 (start) to 1 (end). */
public interface ICurve extends IPrimitive {
	/** Direction along the curve (POSITIVE) or against it (NEGATIVE). */
	public enum Orient {
		POSITIVE,
		NEGATIVE
	}

	public Point3d evaluate(double t);

	/** The tangent at t, pointing along orient; of unit length when normalize is set. */
	public Vector3d getTangent(double t, Orient orient, boolean normalize);

	public double length();
}
