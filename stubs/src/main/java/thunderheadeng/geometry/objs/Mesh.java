// Replacement for the outside framework's thunderheadeng.geometry.objs.Mesh, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

/** Triangles given as vertices and three vertex indices per triangle. */
public class Mesh {
	public final Point3d[] vertices;
	public final int[] indices;

	public Mesh(Point3d[] vertices, int[] indices) {
		this.vertices = vertices;
		this.indices = indices;
	}
}
