// Replacement for the outside framework's thunderheadeng.cad.bim.BIMTransportType, holding only the members the program calls.
package thunderheadeng.cad.bim;

/** What kind of transport an imported transport element is. */
public enum BIMTransportType {
	/** The import did not say. */
	UNKNOWN,
	ESCALATOR,
	MOVINGWALKWAY;
}
