/*
 * Holds a legacy 2D line segment, writes it as four doubles (x1, y1, x2, y2) and reads them back
 * in that order; for import it becomes a 3D LineSeg lying in the z = 0 plane.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Line2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.LineSeg;

/**
 * <p>
 * 2D line segment.
 * </p>
 */
public class LineSeg2d extends AOutlinedShape<Line2D> implements Serializable
{
	/**
	 * Kept at 1 so that streams written by this class still match it on read.
	 */
	private static final long serialVersionUID = 1L;

	// //////////////////////////////////////////////////////////////////////////
	// Variables
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Line.
	 */
	public transient Line2D d_line;

	// //////////////////////////////////////////////////////////////////////////
	// Converters
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected thunderheadeng.geometry.objs.IGeom convertGeom()
	{
		// Each endpoint keeps its x and y and gets z = 0; a line from (1, 2) to (4, 6) becomes a
		// segment from (1, 2, 0) to (4, 6, 0).
		return new LineSeg(new Point3d(d_line.getP1().getX(), d_line.getP1().getY(), 0), new Point3d(d_line.getP2().getX(), d_line.getP2().getY(),
				0));
	}

	// //////////////////////////////////////////////////////////////////////////
	// Accessors
	// //////////////////////////////////////////////////////////////////////////

	@Override
	public Line2D getShape()
	{
		return d_line;
	}

	// //////////////////////////////////////////////////////////////////////////
	// Serialization
	// //////////////////////////////////////////////////////////////////////////

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException
	{
		oos.writeDouble(d_line.getX1());
		oos.writeDouble(d_line.getY1());
		oos.writeDouble(d_line.getX2());
		oos.writeDouble(d_line.getY2());
	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Reads must follow the write order of serializeGeom: start x, start y, end x, end y.
		d_line = new Line2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
	}
}
