// Part of the replacement for the outside framework's geometry objects: shared code of geometries made of parts.
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** A geometry whose primitives are those of its parts, in order. */
public abstract class AComposite implements IGeom {
	private static final long serialVersionUID = 1L;

	abstract List<? extends IGeom> parts();

	@Override
	public AABox getBoundingBox(AABox aabb) {
		AABox box = aabb == null ? new AABox() : aabb;
		for (IGeom g : parts())
			g.getBoundingBox(box);
		return box;
	}

	@Override
	public boolean isShell() {
		for (IGeom g : parts()) {
			if (!g.isShell())
				return false;
		}
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		int n = 0;
		for (IGeom g : parts())
			n += g.getNumPrims(types);
		return n;
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		Iterator<? extends IGeom> parts = parts().iterator();
		Iterator<Byte> it = new Iterator<>() {
			private Iterator<Byte> d_cur = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				while (!d_cur.hasNext() && parts.hasNext())
					d_cur = parts.next().iteratePrimTypes(0);
				return d_cur.hasNext();
			}

			@Override
			public Byte next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return d_cur.next();
			}
		};
		for (int i = 0; i < offset && it.hasNext(); i++)
			it.next();
		return it;
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) {
		for (IGeom g : parts())
			g.pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		for (IGeom g : parts())
			g.pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		int base = 0;
		for (IGeom g : parts()) {
			int offset = base;
			g.find(test, (found, ctmt) -> result.mark(new FoundPrimitive(found.prim(), found.primIx() + offset), ctmt));
			base += g.getNumPrims(7);
		}
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		for (IGeom g : parts())
			g.getAll(result);
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.addAll(parts());
		return prims;
	}
}
