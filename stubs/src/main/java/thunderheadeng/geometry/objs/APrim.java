// Part of the replacement for the outside framework's geometry objects: shared code of the primitives.
package thunderheadeng.geometry.objs;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A primitive given by its points. */
public abstract class APrim implements IPrimitive {
	private static final long serialVersionUID = 1L;

	/** All points of the primitive. */
	abstract Point3d[] points();

	@Override
	public AABox getBoundingBox(AABox aabb) {
		AABox box = aabb == null ? new AABox() : aabb;
		for (Point3d p : points())
			box.add(p);
		return box;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		return (types & getPrimType()) != 0 ? 1 : 0;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		return offset == 0 ? List.of(getPrimType()).iterator() : Collections.emptyIterator();
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) {
		if (filter != null && !filter.accept(source, getPrimType()))
			return;
		for (Point3d p : points()) {
			if (!region.contains(p, 1e-9))
				return;
		}
		isects.add(source, this);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		// a ray does not hit curves or points
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		Containment c = test.test(getBoundingBox(null));
		if (c != Containment.OUTSIDE)
			result.mark(new FoundPrimitive(this, 0), c);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		result.mark(this, Containment.INSIDE);
	}

	/** The shared copies of pts, or null when every point is already shared. */
	static Point3d[] optimize(IPointOptimizer opt, Point3d[] pts) {
		Point3d[] res = new Point3d[pts.length];
		boolean changed = false;
		for (int i = 0; i < pts.length; i++) {
			res[i] = opt.getExisting(pts[i]);
			changed |= res[i] != pts[i];
		}
		return changed ? res : null;
	}

	/** The points pts transformed by the matrix of ti. */
	static Point3d[] transform(javax.vecmath.Matrix4d m, Point3d[] pts) {
		Point3d[] res = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++) {
			res[i] = new Point3d(pts[i]);
			m.transform(res[i]);
		}
		return res;
	}
}
