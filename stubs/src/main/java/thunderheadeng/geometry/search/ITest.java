// Replacement for the outside framework's thunderheadeng.geometry.search.ITest, holding only the members the program calls.
package thunderheadeng.geometry.search;

/** A spatial test: tells how an object (e.g. a bounding box) lies relative to the tested region. */
public interface ITest<T> {
	/** OUTSIDE when the object misses the region, INSIDE when the region holds it whole. */
	public Containment test(T obj);
}
