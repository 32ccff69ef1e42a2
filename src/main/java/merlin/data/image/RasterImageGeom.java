package merlin.data.image;

import java.awt.Dimension;
import java.util.Iterator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * The geometry of a raster image: the rectangle of its pixels (from (0,0) to its width and height,
 * in pixels) placed in the model by a transform from image to model coordinates. It is picked,
 * bounded and found as that rectangle; transforming it changes the placement.
 */
public class RasterImageGeom implements IGeom {
	private static final long serialVersionUID = 1L;

	/** The size of the image, in pixels. */
	protected final Dimension imgSize;
	/** The transform from image (pixel) coordinates to model coordinates. */
	protected final Matrix4d lwxform;
	private transient Quad d_quad;

	public RasterImageGeom(Dimension imgSize, Matrix4d lwxform) {
		this.imgSize = new Dimension(imgSize);
		this.lwxform = new Matrix4d(lwxform);
	}

	public Dimension getImageSize() {
		return new Dimension(imgSize);
	}

	/** The transform from image (pixel) coordinates to model coordinates. */
	public Matrix4d getTransform() {
		return new Matrix4d(lwxform);
	}

	/** The image's rectangle in the model: its corners (0,0), (w,0), (w,h), (0,h) transformed. */
	public Quad getQuad() {
		if (d_quad == null) {
			double w = imgSize.width, h = imgSize.height;
			d_quad = new Quad(corner(0, 0), corner(w, 0), corner(w, h), corner(0, h));
		}
		return d_quad;
	}

	private Point3d corner(double x, double y) {
		return Util3D.xform(lwxform, new Point3d(x, y, 0));
	}

	/** The model point of the image point (in pixels). */
	public Point3d toModel(double x, double y) {
		return corner(x, y);
	}

	/** The normal of the image's plane in the model. */
	public Vector3d getNormal() {
		Vector3d n = new Vector3d(0, 0, 1);
		lwxform.transform(n);
		if (n.lengthSquared() > 0)
			n.normalize();
		return n;
	}

	@Override
	public IGeom optimize(IPointOptimizer pointOptimizer) {
		return this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		return getQuad().getBoundingBox(aabb);
	}

	@Override
	public boolean isShell() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		return getQuad().getNumPrims(types);
	}

	@Override
	public Iterator<Byte> iteratePrimTypes(int offset) {
		return getQuad().iteratePrimTypes(offset);
	}

	/** The image placed by the transform after its own: ti then the image's transform. */
	@Override
	public IGeom transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Matrix4d m = new Matrix4d(ti.getMatrix());
		m.mul(lwxform);
		return new RasterImageGeom(imgSize, m);
	}

	@Override
	public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
			throws CancelObjectPicking {
		getQuad().pickBox(source, visFaceEdges, filter, region, isects);
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		getQuad().pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
		getQuad().find(test, result);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		getQuad().getAll(result);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((RasterImageGeom) obj).imgSize.equals(imgSize)
				&& ((RasterImageGeom) obj).lwxform.equals(lwxform);
	}

	@Override
	public int hashCode() {
		return imgSize.hashCode() * 31 + lwxform.hashCode();
	}
}
