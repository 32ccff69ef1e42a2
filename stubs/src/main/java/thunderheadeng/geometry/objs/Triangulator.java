// Part of the replacement for the outside framework's geometry objects: triangulation of planar faces.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Triangulates planar polygons with holes: the polygon is projected on the coordinate plane most
 * square to its normal, each hole is joined to the outer loop by a bridge to a visible vertex,
 * and the resulting simple polygon is cut into ears. Triangles keep the winding of the outer loop.
 */
final class Triangulator {
	private Triangulator() {
	}

	/** Newell's normal of a loop; its length is twice the loop's area. */
	static Vector3d newell(Point3d[] loop) {
		Vector3d n = new Vector3d();
		int np = loop.length;
		for (int i = 0; i < np; i++) {
			Point3d a = loop[i], b = loop[(i + 1) % np];
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
		}
		return n;
	}

	/** The index of the coordinate to drop for the projection along n. */
	private static int dropAxis(Vector3d n) {
		double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
		if (ax >= ay && ax >= az)
			return 0;
		return ay >= az ? 1 : 2;
	}

	/** The projection of p, keeping the orientation seen from the positive side of the dropped axis. */
	private static double[] project(Point3d p, int axis) {
		return switch (axis) {
			case 0 -> new double[] {p.y, p.z};
			case 1 -> new double[] {p.z, p.x};
			default -> new double[] {p.x, p.y};
		};
	}

	/** True when p (in the plane of the loops) lies inside or on the polygon (even-odd rule). */
	static boolean contains(Point3d[][] loops, Vector3d n, Point3d p) {
		int axis = dropAxis(n);
		double[] q = project(p, axis);
		boolean inside = false;
		for (Point3d[] loop : loops) {
			int np = loop.length;
			for (int i = 0; i < np; i++) {
				double[] a = project(loop[i], axis), b = project(loop[(i + 1) % np], axis);
				if (onSegment(a, b, q, 1e-9))
					return true;
				if ((a[1] > q[1]) != (b[1] > q[1])) {
					double x = a[0] + (q[1] - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
					if (x > q[0])
						inside = !inside;
				}
			}
		}
		return inside;
	}

	private static boolean onSegment(double[] a, double[] b, double[] q, double tol) {
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((q[0] - a[0]) * dx + (q[1] - a[1]) * dy) / len2));
		double ex = a[0] + t * dx - q[0], ey = a[1] + t * dy - q[1];
		return ex * ex + ey * ey <= tol * tol;
	}

	static Mesh triangulate(Point3d[][] loops) {
		List<Point3d> verts = new ArrayList<>();
		List<List<Integer>> rings = new ArrayList<>();
		for (Point3d[] loop : loops) {
			List<Integer> ring = new ArrayList<>();
			for (Point3d p : loop) {
				if (!ring.isEmpty() && verts.get(ring.get(ring.size() - 1)).epsilonEquals(p, 1e-12))
					continue;
				ring.add(verts.size());
				verts.add(p);
			}
			while (ring.size() > 1 && verts.get(ring.get(0)).epsilonEquals(verts.get(ring.get(ring.size() - 1)), 1e-12))
				ring.remove(ring.size() - 1);
			if (rings.isEmpty() || ring.size() >= 3)
				rings.add(ring);
		}
		Point3d[] vertices = verts.toArray(new Point3d[0]);
		if (rings.isEmpty() || rings.get(0).size() < 3)
			return new Mesh(vertices, new int[0]);

		Point3d[] outer = new Point3d[rings.get(0).size()];
		for (int i = 0; i < outer.length; i++)
			outer[i] = vertices[rings.get(0).get(i)];
		Vector3d n = newell(outer);
		if (n.lengthSquared() == 0) {
			// Zero area outer loop: look for any three points spanning a plane.
			for (int i = 2; i < outer.length && n.lengthSquared() == 0; i++) {
				Vector3d a = new Vector3d(), b = new Vector3d();
				a.sub(outer[1], outer[0]);
				b.sub(outer[i], outer[0]);
				n.cross(a, b);
			}
			if (n.lengthSquared() == 0)
				return new Mesh(vertices, new int[0]);
		}
		int axis = dropAxis(n);
		double[][] pts = new double[vertices.length][];
		double size = 0;
		for (int i = 0; i < vertices.length; i++) {
			pts[i] = project(vertices[i], axis);
			size = Math.max(size, Math.max(Math.abs(pts[i][0]), Math.abs(pts[i][1])));
		}
		double eps = 1e-12 * Math.max(size * size, 1e-12);

		// Outer loop counterclockwise, holes clockwise in the projection.
		boolean flipped = area(pts, rings.get(0)) < 0;
		if (flipped)
			java.util.Collections.reverse(rings.get(0));
		List<List<Integer>> holes = new ArrayList<>();
		for (int r = 1; r < rings.size(); r++) {
			List<Integer> hole = rings.get(r);
			if (area(pts, hole) > 0)
				java.util.Collections.reverse(hole);
			holes.add(hole);
		}
		List<Integer> poly = new ArrayList<>(rings.get(0));
		holes.sort(Comparator.comparingDouble((List<Integer> h) -> maxX(pts, h)).reversed());
		for (int h = 0; h < holes.size(); h++)
			bridge(pts, poly, holes.get(h), holes.subList(h + 1, holes.size()), eps);

		List<Integer> tris = clipEars(pts, poly, eps);
		int[] indices = new int[tris.size()];
		for (int i = 0; i < indices.length; i += 3) {
			indices[i] = tris.get(i);
			indices[i + 1] = flipped ? tris.get(i + 2) : tris.get(i + 1);
			indices[i + 2] = flipped ? tris.get(i + 1) : tris.get(i + 2);
		}
		return new Mesh(vertices, indices);
	}

	private static double area(double[][] pts, List<Integer> ring) {
		double a = 0;
		for (int i = 0, n = ring.size(); i < n; i++) {
			double[] p = pts[ring.get(i)], q = pts[ring.get((i + 1) % n)];
			a += p[0] * q[1] - q[0] * p[1];
		}
		return a * 0.5;
	}

	private static double maxX(double[][] pts, List<Integer> ring) {
		double m = Double.NEGATIVE_INFINITY;
		for (int i : ring)
			m = Math.max(m, pts[i][0]);
		return m;
	}

	/** Twice the signed area of triangle abc (positive when counterclockwise). */
	private static double area2(double[] a, double[] b, double[] c) {
		return (b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1]);
	}

	private static boolean same(double[] a, double[] b) {
		return a[0] == b[0] && a[1] == b[1];
	}

	/** Joins hole into poly through a bridge from the hole's rightmost vertex to a visible vertex of poly. */
	private static void bridge(double[][] pts, List<Integer> poly, List<Integer> hole, List<List<Integer>> others, double eps) {
		int hm = 0;
		for (int i = 1; i < hole.size(); i++) {
			if (pts[hole.get(i)][0] > pts[hole.get(hm)][0])
				hm = i;
		}
		double[] m = pts[hole.get(hm)];
		Integer[] order = new Integer[poly.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		java.util.Arrays.sort(order, Comparator.comparingDouble(i -> dist2(pts[poly.get(i)], m)));
		int best = -1;
		for (int k : order) {
			int n = poly.size();
			double[] v = pts[poly.get(k)];
			if (!inCone(pts[poly.get((k + n - 1) % n)], v, pts[poly.get((k + 1) % n)], m, eps))
				continue;
			if (crossesAny(pts, poly, m, v, eps) || crossesAny(pts, hole, m, v, eps))
				continue;
			boolean blocked = false;
			for (List<Integer> other : others)
				blocked |= crossesAny(pts, other, m, v, eps);
			if (!blocked) {
				best = k;
				break;
			}
		}
		if (best < 0)
			best = order[0];
		List<Integer> ins = new ArrayList<>(hole.size() + 2);
		for (int i = 0; i <= hole.size(); i++)
			ins.add(hole.get((hm + i) % hole.size()));
		ins.add(poly.get(best));
		poly.addAll(best + 1, ins);
	}

	private static double dist2(double[] a, double[] b) {
		double dx = a[0] - b[0], dy = a[1] - b[1];
		return dx * dx + dy * dy;
	}

	/** True when the direction from a toward b lies inside the interior angle at a (counterclockwise polygon). */
	private static boolean inCone(double[] prev, double[] a, double[] next, double[] b, double eps) {
		if (area2(a, next, prev) >= -eps) // convex corner
			return area2(a, b, prev) > eps && area2(b, a, next) > eps;
		return !(area2(a, b, next) >= -eps && area2(b, a, prev) >= -eps);
	}

	/** True when segment ab meets an edge of ring that does not end at a or b. */
	private static boolean crossesAny(double[][] pts, List<Integer> ring, double[] a, double[] b, double eps) {
		for (int i = 0, n = ring.size(); i < n; i++) {
			double[] c = pts[ring.get(i)], d = pts[ring.get((i + 1) % n)];
			if (same(c, a) || same(c, b) || same(d, a) || same(d, b))
				continue;
			if (segmentsMeet(a, b, c, d, eps))
				return true;
		}
		return false;
	}

	private static boolean segmentsMeet(double[] a, double[] b, double[] c, double[] d, double eps) {
		double d1 = area2(a, b, c), d2 = area2(a, b, d), d3 = area2(c, d, a), d4 = area2(c, d, b);
		if (((d1 > eps && d2 < -eps) || (d1 < -eps && d2 > eps)) && ((d3 > eps && d4 < -eps) || (d3 < -eps && d4 > eps)))
			return true;
		return (Math.abs(d1) <= eps && between(a, b, c)) || (Math.abs(d2) <= eps && between(a, b, d))
				|| (Math.abs(d3) <= eps && between(c, d, a)) || (Math.abs(d4) <= eps && between(c, d, b));
	}

	/** True when c (on the line ab) lies within segment ab. */
	private static boolean between(double[] a, double[] b, double[] c) {
		return Math.min(a[0], b[0]) <= c[0] && c[0] <= Math.max(a[0], b[0]) && Math.min(a[1], b[1]) <= c[1] && c[1] <= Math.max(a[1], b[1]);
	}

	/** Cuts ears off the counterclockwise simple polygon; answers three indices per triangle. */
	private static List<Integer> clipEars(double[][] pts, List<Integer> poly, double eps) {
		List<Integer> ring = new ArrayList<>(poly);
		List<Integer> tris = new ArrayList<>();
		while (ring.size() > 3) {
			int n = ring.size();
			int ear = -1;
			for (int i = 0; i < n && ear < 0; i++) {
				if (isEar(pts, ring, i, eps))
					ear = i;
			}
			if (ear < 0) {
				// No clean ear: drop a flat corner, else cut the first convex corner anyway.
				for (int i = 0; i < n && ear < 0; i++) {
					if (Math.abs(area2(pts[ring.get((i + n - 1) % n)], pts[ring.get(i)], pts[ring.get((i + 1) % n)])) <= eps) {
						ring.remove(i);
						ear = -2;
					}
				}
				if (ear == -2)
					continue;
				for (int i = 0; i < n && ear < 0; i++) {
					if (area2(pts[ring.get((i + n - 1) % n)], pts[ring.get(i)], pts[ring.get((i + 1) % n)]) > 0)
						ear = i;
				}
				if (ear < 0)
					break;
			}
			tris.add(ring.get((ear + n - 1) % n));
			tris.add(ring.get(ear));
			tris.add(ring.get((ear + 1) % n));
			ring.remove(ear);
		}
		if (ring.size() == 3 && area2(pts[ring.get(0)], pts[ring.get(1)], pts[ring.get(2)]) > eps) {
			tris.addAll(ring);
		}
		return tris;
	}

	private static boolean isEar(double[][] pts, List<Integer> ring, int i, double eps) {
		int n = ring.size();
		double[] a = pts[ring.get((i + n - 1) % n)], b = pts[ring.get(i)], c = pts[ring.get((i + 1) % n)];
		if (area2(a, b, c) <= eps)
			return false;
		for (int j = 0; j < n; j++) {
			double[] p = pts[ring.get(j)];
			if (same(p, a) || same(p, b) || same(p, c))
				continue;
			if (area2(a, b, p) >= -eps && area2(b, c, p) >= -eps && area2(c, a, p) >= -eps)
				return false;
		}
		return true;
	}
}
