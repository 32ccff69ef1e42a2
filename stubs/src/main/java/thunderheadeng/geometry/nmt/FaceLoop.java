// Replacement for the outside framework's thunderheadeng.geometry.nmt.FaceLoop, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/** A closed chain of edge uses bounding a face. */
public class FaceLoop implements Serializable {
	private static final long serialVersionUID = 1L;
	public final List<EdgeUse> edges = new ArrayList<>();

	FaceLoop() {
	}

	/** The corner points in order (the first one not repeated). */
	public Point3d[] getPoints() {
		Point3d[] pts = new Point3d[edges.size()];
		for (int i = 0; i < pts.length; i++)
			pts[i] = new Point3d(edges.get(i).getStart().p);
		return pts;
	}
}
