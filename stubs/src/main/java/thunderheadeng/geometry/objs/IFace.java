// Replacement for the outside framework's thunderheadeng.geometry.objs.IFace, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/** A face primitive. */
public interface IFace extends IPrimitive {
	@Override
	public IFace transform(TransformInfo ti, int options);

	/** Triangles covering the face, within maxError of curved faces (planar faces are exact). */
	public Mesh triangulate(double maxError);
}
