// Replacement for the outside framework's thunderheadeng.geometry.objs.IGeom, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Immutable geometry: an ordered list of primitives (faces, edges and vertices, see
 * {@link IPrimitive}). Primitives are numbered in that order; per-primitive display properties
 * and elements use the same numbering.
 */
public interface IGeom extends Serializable {
	/** This geometry with its points replaced by the optimizer's shared copies; this when none changed. */
	public IGeom optimize(IPointOptimizer pointOptimizer);

	/** Adds the bounds of this geometry to aabb (a new box when null) and answers it. */
	public AABox getBoundingBox(AABox aabb);

	/** True for open surfaces, curves and points; false for closed solids. */
	public boolean isShell();

	/** The number of primitives whose type bit is in types (see IPrimitive.FACE, EDGE, VERTEX). */
	public int getNumPrims(int types);

	/** The type bits of the primitives, from primitive number offset on. */
	public Iterator<Byte> iteratePrimTypes(int offset);

	/** This geometry transformed by ti (options are not used). */
	public IGeom transform(TransformInfo ti, int options);

	/** Reports to isects each primitive that lies wholly in region and passes filter. */
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelObjectPicking;

	/**
	 * Reports to isects where the ray from rayBegin along the unit vector rayDirN hits faces within
	 * maxDist. Curves and points are never hit by a ray. tester, when given, skips primitives whose
	 * box it finds OUTSIDE.
	 */
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** Reports each primitive whose box test does not find OUTSIDE. */
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** Reports every primitive, in order, as INSIDE. */
	public void getAll(IResult<? super IPrimitive> result);

	/** True when {@link #explode(Collection)} splits this geometry into parts. */
	public default boolean canExplode() {
		return false;
	}

	/** Adds the parts of this geometry (itself when it has none) to prims and answers prims. */
	public default Collection<IGeom> explode(Collection<IGeom> prims) {
		prims.add(this);
		return prims;
	}

	/** The transforms this geometry accepts. */
	public default IDOF getDOF() {
		return IDOF.INVERTIBLE;
	}

	/** The transforms under which this geometry keeps its kind. */
	public default IDOF getRetainingDOF() {
		return IDOF.INVERTIBLE;
	}

	/** A primitive found by a search, with its number in the searched geometry. */
	public static record FoundPrimitive(IPrimitive prim, int primIx) {
	}
}
