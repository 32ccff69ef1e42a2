// Replacement for the outside framework's thunderheadeng.geometry.search.Containment, holding only the members the program calls.
package thunderheadeng.geometry.search;

/** How a searched object lies relative to the region of a test. */
public enum Containment {
	OUTSIDE,
	INTERSECTS,
	INSIDE
}
