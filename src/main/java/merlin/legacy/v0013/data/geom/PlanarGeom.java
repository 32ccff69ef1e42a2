package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.GeomUtil;

/**
 * Legacy shape in the XY plane. The shape is stored after the object's fields by
 * {@link #serializeGeom} and read back by {@link #deserializeGeom}; it converts to the faces of
 * its area.
 */
public abstract class PlanarGeom<S extends Shape> extends AGeom {
	static final long serialVersionUID = 1L;

	/** The shape, in the XY plane. */
	public abstract S getShape();

	/** Writes the shape. */
	protected abstract void serializeGeom(ObjectOutputStream oos) throws IOException;

	/** Reads the shape {@link #serializeGeom} wrote. */
	protected abstract void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException;

	@Override
	protected thunderheadeng.geometry.objs.IGeom convertGeom() {
		List<thunderheadeng.geometry.objs.IGeom> faces = new ArrayList<>();
		for (Face face : EgressRoom.toModel(new Area(getShape()), 0).getFaces())
			faces.add(face.toGeomFace());
		return GeomUtil.group(faces);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		serializeGeom(oos);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		deserializeGeom(ois);
	}
}
