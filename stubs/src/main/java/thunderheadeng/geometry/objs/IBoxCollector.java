// Replacement for the outside framework's thunderheadeng.geometry.objs.IBoxCollector, holding only the members the program calls.
package thunderheadeng.geometry.objs;

/** Collects the primitives a box pick selects. */
public interface IBoxCollector {
	public void add(Object source, IPrimitive prim);
}
