// Replacement for the outside framework's thunderheadeng.cad.bim.BIMCoveringType, holding only the members the program calls.
package thunderheadeng.cad.bim;

/** What an imported covering element covers. */
public enum BIMCoveringType {
	/** The import did not say. */
	UNKNOWN,
	/** A floor finish, which people walk on. */
	FLOORING;
}
