// Replacement for the outside framework's thunderheadeng.geometry.nmt.Edge, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A straight edge of a {@link Model} between two vertices, with the group ids it belongs to and
 * the faces it bounds (none for a free edge, more than two where faces meet non-manifold; a face
 * that uses the edge twice is listed twice).
 */
public class Edge implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Vertex v1;
	public final Vertex v2;
	public int[] groups = new int[0];
	public final List<Face> faces = new ArrayList<>();

	Edge(Vertex v1, Vertex v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	public boolean partOfGroup(int group) {
		for (int g : groups) {
			if (g == group)
				return true;
		}
		return false;
	}
}
