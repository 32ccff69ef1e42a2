/*
 * Holds a filled planar area, writing it through ShapeUtil and reading it back into the transient
 * field.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.geometry.ShapeUtil;

/**
 * <p>
 * Filled XY plane shape.
 * </p>
 * <p>
 * Class Invariants:
 * <ul>
 * <li>d_area non-null.</li>
 * </ul>
 * </p>
 */
public class FilledShape extends PlanarGeom<Area>
{

	static final long serialVersionUID = 1L;
	public transient Area d_area;

	@Override
	public Area getShape()
	{
		return d_area;
	}

	@Override
	protected void serializeGeom(ObjectOutputStream oos) throws IOException
	{
		ShapeUtil.writeShape(oos, d_area);

	}

	@Override
	protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// The cast needs the stream to hold an Area, as serializeGeom writes; any other shape type
		// there throws ClassCastException.
		d_area = (Area) ShapeUtil.readShape(ois);

	}
}
