// Replacement for the outside framework's thunderheadeng.geometry.nmt.Face, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.NGon;

/**
 * A planar face of a {@link Model}: its outer loop first, then its holes, the plane it lies in
 * (normal by the right hand rule on the outer loop) and the group ids it belongs to.
 */
public class Face implements Serializable {
	private static final long serialVersionUID = 1L;
	public final List<FaceLoop> edgeLoops = new ArrayList<>();
	public Plane3d plane;
	public int[] groups = new int[0];

	Face() {
	}

	public boolean partOfGroup(int group) {
		for (int g : groups) {
			if (g == group)
				return true;
		}
		return false;
	}

	/** Removes the group ids that test accepts; true when any was removed. */
	public boolean removeGroupsIf(IntPredicate test) {
		int[] kept = Arrays.stream(groups).filter(test.negate()).toArray();
		if (kept.length == groups.length)
			return false;
		groups = kept;
		return true;
	}

	/**
	 * True when edge lies inside the region of faces of the same groups as this one: it bounds
	 * this face twice, or bounds another face whose groups equal this face's.
	 */
	public boolean isInternalEdge(Edge edge) {
		int uses = 0;
		for (Face f : edge.faces) {
			if (f == this)
				uses++;
			else if (sameGroups(f))
				return true;
		}
		return uses > 1;
	}

	private boolean sameGroups(Face f) {
		int[] a = groups.clone(), b = f.groups.clone();
		Arrays.sort(a);
		Arrays.sort(b);
		return Arrays.equals(a, b);
	}

	/** The face as a polygon geometry (its outer loop and holes). */
	public IFace toGeomFace() {
		Point3d[][] loops = new Point3d[edgeLoops.size()][];
		for (int i = 0; i < loops.length; i++)
			loops[i] = edgeLoops.get(i).getPoints();
		return new NGon(loops);
	}

	/** True when p, projected on the plane of the face, lies inside or within tol of the face. */
	public boolean contains(Point3d p, double tol) {
		Point3d q = plane.project(p);
		int axis = Math.abs(plane.x) >= Math.abs(plane.y) && Math.abs(plane.x) >= Math.abs(plane.z) ? 0
				: Math.abs(plane.y) >= Math.abs(plane.z) ? 1 : 2;
		double qu = u(q, axis), qv = v(q, axis);
		boolean inside = false;
		for (FaceLoop loop : edgeLoops) {
			for (EdgeUse eu : loop.edges) {
				Point3d a = eu.getStart().p, b = eu.getEnd().p;
				double au = u(a, axis), av = v(a, axis), bu = u(b, axis), bv = v(b, axis);
				double du = bu - au, dv = bv - av, len2 = du * du + dv * dv;
				double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((qu - au) * du + (qv - av) * dv) / len2));
				double eu2 = au + t * du - qu, ev2 = av + t * dv - qv;
				if (eu2 * eu2 + ev2 * ev2 <= tol * tol)
					return true;
				if ((av > qv) != (bv > qv) && au + (qv - av) * du / dv > qu)
					inside = !inside;
			}
		}
		return inside;
	}

	private static double u(Point3d p, int axis) {
		return axis == 0 ? p.y : axis == 1 ? p.z : p.x;
	}

	private static double v(Point3d p, int axis) {
		return axis == 0 ? p.z : axis == 1 ? p.x : p.y;
	}
}
