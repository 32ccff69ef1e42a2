// Replacement for the outside framework's thunderheadeng.geometry.nmt.Model, holding only the members the program calls.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/**
 * A non-manifold topology model: vertices, straight edges between them and planar faces bounded
 * by loops of edges. Edges may be free (no face) or shared by any number of faces; vertices that
 * lie within the given tolerance of each other are merged as the model is built.
 */
public class Model implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private ArrayList<Vertex> d_vertices = new ArrayList<>();
	private ArrayList<Edge> d_edges = new ArrayList<>();
	private ArrayList<Face> d_faces = new ArrayList<>();

	public Model() {
	}

	public Collection<Vertex> getVertices() {
		return Collections.unmodifiableList(d_vertices);
	}

	public Collection<Edge> getEdges() {
		return Collections.unmodifiableList(d_edges);
	}

	public Collection<Face> getFaces() {
		return Collections.unmodifiableList(d_faces);
	}

	/** The faces that belong to group. */
	public Collection<Face> getFaces(int group) {
		List<Face> faces = new ArrayList<>();
		for (Face f : d_faces) {
			if (f.partOfGroup(group))
				faces.add(f);
		}
		return faces;
	}

	/**
	 * The face whose plane lies nearest to p among the faces that hold p projected on their plane
	 * (within 1e-6), or null when no face holds it.
	 */
	public Face findFace(Point3d p) {
		Face best = null;
		double bestDist = Double.POSITIVE_INFINITY;
		for (Face f : d_faces) {
			double d = Math.abs(f.plane.distance(p));
			if (d < bestDist && f.contains(p, 1e-6)) {
				best = f;
				bestDist = d;
			}
		}
		return best;
	}

	/** The vertex within tol of p, made when there is none. */
	public Vertex addVertex(Point3d p, double tol) {
		for (Vertex v : d_vertices) {
			if (v.p.distance(p) <= tol)
				return v;
		}
		Vertex v = new Vertex(p);
		d_vertices.add(v);
		return v;
	}

	/** The edge between the vertices at p1 and p2, made when there is none; null when they merge into one vertex. */
	public Edge addEdge(Point3d p1, Point3d p2, double tol) {
		Vertex v1 = addVertex(p1, tol), v2 = addVertex(p2, tol);
		return v1 == v2 ? null : edge(v1, v2);
	}

	private Edge edge(Vertex v1, Vertex v2) {
		Edge e = v1.edgeTo(v2);
		if (e == null) {
			e = new Edge(v1, v2);
			v1.edges.add(e);
			v2.edges.add(e);
			d_edges.add(e);
		}
		return e;
	}

	/**
	 * Adds a planar face bounded by loops of points (the outer loop first, then the holes; not
	 * closed). Edges already in the model are shared. Loops of fewer than three distinct points
	 * are dropped; answers null when the outer loop is dropped or has no area.
	 */
	public Face addFace(List<Point3d[]> loops, double tol) {
		List<List<Vertex>> vloops = new ArrayList<>();
		for (Point3d[] pts : loops) {
			List<Vertex> vl = new ArrayList<>(pts.length);
			for (Point3d p : pts) {
				Vertex v = addVertex(p, tol);
				if (vl.isEmpty() || vl.get(vl.size() - 1) != v)
					vl.add(v);
			}
			while (vl.size() > 1 && vl.get(0) == vl.get(vl.size() - 1))
				vl.remove(vl.size() - 1);
			if (vl.size() >= 3)
				vloops.add(vl);
			else if (vloops.isEmpty())
				return null;
		}
		if (vloops.isEmpty())
			return null;
		List<Vertex> outer = vloops.get(0);
		Vector3d n = new Vector3d();
		Point3d c = new Point3d();
		for (int i = 0; i < outer.size(); i++) {
			Point3d a = outer.get(i).p, b = outer.get((i + 1) % outer.size()).p;
			n.x += (a.y - b.y) * (a.z + b.z);
			n.y += (a.z - b.z) * (a.x + b.x);
			n.z += (a.x - b.x) * (a.y + b.y);
			c.add(a);
		}
		if (n.length() <= 1e-12)
			return null;
		c.scale(1.0 / outer.size());
		Face face = new Face();
		face.plane = new Plane3d(n, c);
		for (List<Vertex> vl : vloops) {
			FaceLoop loop = new FaceLoop();
			for (int i = 0; i < vl.size(); i++) {
				Vertex a = vl.get(i), b = vl.get((i + 1) % vl.size());
				Edge e = edge(a, b);
				loop.edges.add(new EdgeUse(e, e.v1 != a));
				e.faces.add(face);
			}
			face.edgeLoops.add(loop);
		}
		d_faces.add(face);
		return face;
	}

	/** A deep copy: the copy shares no vertex, edge or face with this model. */
	@Override
	public Model clone() {
		Model m;
		try {
			m = (Model) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
		Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
		Map<Edge, Edge> emap = new IdentityHashMap<>();
		Map<Face, Face> fmap = new IdentityHashMap<>();
		m.d_vertices = new ArrayList<>(d_vertices.size());
		for (Vertex v : d_vertices) {
			Vertex nv = new Vertex(v.p);
			vmap.put(v, nv);
			m.d_vertices.add(nv);
		}
		m.d_edges = new ArrayList<>(d_edges.size());
		for (Edge e : d_edges) {
			Edge ne = new Edge(vmap.get(e.v1), vmap.get(e.v2));
			ne.groups = e.groups.clone();
			ne.v1.edges.add(ne);
			ne.v2.edges.add(ne);
			emap.put(e, ne);
			m.d_edges.add(ne);
		}
		m.d_faces = new ArrayList<>(d_faces.size());
		for (Face f : d_faces) {
			Face nf = new Face();
			nf.plane = f.plane;
			nf.groups = f.groups.clone();
			for (FaceLoop loop : f.edgeLoops) {
				FaceLoop nl = new FaceLoop();
				for (EdgeUse eu : loop.edges)
					nl.edges.add(new EdgeUse(emap.get(eu.edge), eu.reversed));
				nf.edgeLoops.add(nl);
			}
			fmap.put(f, nf);
			m.d_faces.add(nf);
		}
		for (Edge e : d_edges) {
			Edge ne = emap.get(e);
			for (Face f : e.faces)
				ne.faces.add(fmap.get(f));
		}
		return m;
	}
}
