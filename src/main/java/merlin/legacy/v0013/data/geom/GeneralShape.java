/*
 * Holds an arbitrary 2D outline and writes it as a single SerPathIterator object that wraps the
 * shape's path iterator; reading turns that object back into a path.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.geometry.SerPathIterator;

/**
 * <p>
 * General 2D shape.
 * </p>
 * 
 * <p>
 * Class invariants:
 * <ul>
 * <li>d_shape non-null.</li>
 * </ul>
 * </p>
 */
public class GeneralShape extends AOutlinedShape<Shape>
{
	static final long serialVersionUID = 1L;

	// //////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////
	public transient Shape d_shape;

	// //////////////////////////////////////////////////////////////////////////
	// Accessors
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public Shape getShape()
	{
		return d_shape;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Serialization
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException
	{
		// write shape
		SerPathIterator ser = new SerPathIterator(d_shape.getPathIterator(null));
		// getPathIterator(null) applies no transform, so the stored segments are in the shape's
		// own coordinates.
		oos.writeObject(ser);
	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		SerPathIterator ser = (SerPathIterator) ois.readObject();
		// d_shape becomes the path built from the stored segments, so it need not be the same
		// Shape class that was written.
		d_shape = ser.toPath();
	}
}
