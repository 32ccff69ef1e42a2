/*
 * Stores a legacy ellipse as its bounding frame and writes it by hand as four doubles;
 * deserializeGeom rebuilds the transient field from them.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Ellipse extends AOutlinedShape<Ellipse2D>
{

	static final long serialVersionUID = 1L;
	public transient Ellipse2D.Double d_ellipse;

	@Override
	public Ellipse2D getShape()
	{
		return d_ellipse;
	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{

		// Argument order x, y, width, height must match the order serializeGeom writes: min x, min
		// y, width, height.
		d_ellipse = new Ellipse2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
	}

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException
	{

		oos.writeDouble(d_ellipse.getMinX());
		oos.writeDouble(d_ellipse.getMinY());
		oos.writeDouble(d_ellipse.getWidth());
		oos.writeDouble(d_ellipse.getHeight());
	}

}
