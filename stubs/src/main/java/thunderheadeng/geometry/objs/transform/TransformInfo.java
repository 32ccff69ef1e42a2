// Replacement for the outside framework's thunderheadeng.geometry.objs.transform.TransformInfo, holding only the members the program calls.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.GeomConstants;

/** A transform to apply to geometry, given by its matrix. */
public class TransformInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Matrix4d d_matrix;

	public TransformInfo(Matrix4d matrix) {
		d_matrix = new Matrix4d(matrix);
	}

	/** A copy of the matrix. */
	public Matrix4d getMatrix() {
		return new Matrix4d(d_matrix);
	}

	public boolean isIdentity() {
		return d_matrix.epsilonEquals(GeomConstants.IDENTITY4d, 1e-12);
	}
}
