// Stand-in for the outside framework's thunderheadeng.scene3d.picking.GeomType (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.objs.IPrimitive;

/** Kinds of primitives a pick may hit. */
public enum GeomType {
	FACE_EDGE(IPrimitive.FACE | IPrimitive.EDGE);

	/** The IPrimitive type bits of this kind. */
	public final int types;

	GeomType(int types) {
		this.types = types;
	}
}
