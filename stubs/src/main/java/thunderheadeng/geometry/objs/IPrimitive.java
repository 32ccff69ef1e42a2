// Replacement for the outside framework's thunderheadeng.geometry.objs.IPrimitive, holding only the members the program calls.
package thunderheadeng.geometry.objs;

/** A single face, edge (curve) or vertex. */
public interface IPrimitive extends IGeom {
	public static final byte FACE = 1;
	public static final byte EDGE = 2;
	public static final byte VERTEX = 4;

	/** FACE, EDGE or VERTEX. */
	public byte getPrimType();
}
