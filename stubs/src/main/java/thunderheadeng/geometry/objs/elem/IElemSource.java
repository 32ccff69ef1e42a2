// Replacement for the outside framework's thunderheadeng.geometry.objs.elem.IElemSource, holding only the members the program calls.
package thunderheadeng.geometry.objs.elem;

import java.io.Serializable;
import java.util.List;

/**
 * Per-primitive elements of a geometry (e.g. texture coordinates per vertex, or a flag per edge),
 * found by the index of the primitive in the geometry.
 */
public interface IElemSource<T> extends Serializable {
	/** The elements of primitive primIx, or null when it has none. */
	public List<T> getPrimSource(int primIx);
}
