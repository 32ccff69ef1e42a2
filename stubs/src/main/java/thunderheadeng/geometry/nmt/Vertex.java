// Replacement for the vertex of the outside framework's non-manifold topology model (thunderheadeng.geometry.nmt).
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A point of a {@link Model}, with the edges that end at it. */
public class Vertex implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Point3d p;
	public final List<Edge> edges = new ArrayList<>();

	Vertex(Point3d p) {
		this.p = new Point3d(p);
	}

	/** The edge between this vertex and v, or null. */
	Edge edgeTo(Vertex v) {
		for (Edge e : edges) {
			if ((e.v1 == this && e.v2 == v) || (e.v2 == this && e.v1 == v))
				return e;
		}
		return null;
	}
}
