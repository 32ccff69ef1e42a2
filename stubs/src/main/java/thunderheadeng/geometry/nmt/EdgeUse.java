// Replacement for the outside framework's thunderheadeng.geometry.nmt.EdgeUse, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

/** An edge as it is run along in a face loop: from v1 to v2, or from v2 to v1 when reversed. */
public class EdgeUse implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Edge edge;
	public final boolean reversed;

	EdgeUse(Edge edge, boolean reversed) {
		this.edge = edge;
		this.reversed = reversed;
	}

	public Vertex getStart() {
		return reversed ? edge.v2 : edge.v1;
	}

	public Vertex getEnd() {
		return reversed ? edge.v1 : edge.v2;
	}
}
