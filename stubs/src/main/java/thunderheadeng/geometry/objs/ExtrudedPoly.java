// Replacement for the outside framework's thunderheadeng.geometry.objs.ExtrudedPoly, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.transform.TransformInfo;

/**
 * The solid swept by a polygon moved along a vector: the polygon, its moved copy, then one side
 * quad for each edge of each loop.
 */
public class ExtrudedPoly extends AComposite {
	private static final long serialVersionUID = 1L;
	private final IPolygon d_base;
	private final Vector3d d_dir;

	public ExtrudedPoly(IPolygon base, Vector3d dir) {
		d_base = base;
		d_dir = new Vector3d(dir);
	}

	@Override
	List<? extends IGeom> parts() {
		int nl = d_base.getNumLoops();
		Point3d[][] bottom = new Point3d[nl][], top = new Point3d[nl][];
		for (int l = 0; l < nl; l++) {
			int np = d_base.getNumPoints(l);
			bottom[l] = new Point3d[np];
			top[l] = new Point3d[np];
			for (int i = 0; i < np; i++) {
				bottom[l][i] = d_base.getPoint(l, i);
				top[l][i] = new Point3d(bottom[l][i]);
				top[l][i].add(d_dir);
			}
		}
		List<IGeom> faces = new ArrayList<>();
		faces.add(d_base);
		faces.add(new NGon(top));
		for (int l = 0; l < nl; l++) {
			int np = bottom[l].length;
			for (int i = 0; i < np; i++) {
				int j = (i + 1) % np;
				faces.add(new Quad(bottom[l][i], bottom[l][j], top[l][j], top[l][i]));
			}
		}
		return faces;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public ExtrudedPoly optimize(IPointOptimizer pointOptimizer) {
		IGeom base = d_base.optimize(pointOptimizer);
		return base == d_base ? this : new ExtrudedPoly((IPolygon) base, d_dir);
	}

	@Override
	public ExtrudedPoly transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Matrix4d m = ti.getMatrix();
		Vector3d dir = new Vector3d(d_dir);
		m.transform(dir);
		return new ExtrudedPoly((IPolygon) d_base.transform(ti, options), dir);
	}
}
