// Replacement for the outside framework's thunderheadeng.cad.bim.BIMType, holding only the members the program calls.
package thunderheadeng.cad.bim;

/**
 * The kind of an imported building element, after the entity types of the open IFC schema. The
 * kinds form a tree: each names the more general kind it belongs to (Ramp is an Element, for
 * instance), and a kind with no parent is a root.
 */
public enum BIMType {
	/** The import did not say what the element is. */
	UNKNOWN(null),
	/** A physical part of the building. */
	Element(null),
	Covering(Element),
	Door(Element),
	Ramp(Element),
	RampFlight(Element),
	Slab(Element),
	Stair(Element),
	StairFlight(Element),
	/** An element that carries people, such as an escalator or a moving walkway. */
	TransportElement(Element),
	/** A space of the building (a room, for instance); not a physical element. */
	Space(null),
	Building(null);

	private final BIMType d_parent;

	private BIMType(BIMType parent) {
		d_parent = parent;
	}

	/** True when type is this kind or descends from it; false for null. */
	public boolean isAncestorOf(BIMType type) {
		for (BIMType t = type; t != null; t = t.d_parent) {
			if (t == this)
				return true;
		}
		return false;
	}
}
