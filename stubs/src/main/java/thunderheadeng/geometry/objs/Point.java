// Replacement for the outside framework's thunderheadeng.geometry.objs.Point, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/** A vertex primitive. */
public class Point extends APrim implements IManipulatable {
	private static final long serialVersionUID = 1L;
	public final Point3d loc;

	public Point(Point3d loc) {
		this.loc = loc;
	}

	@Override
	Point3d[] points() {
		return new Point3d[] {loc};
	}

	@Override
	public byte getPrimType() {
		return VERTEX;
	}

	@Override
	public Point optimize(IPointOptimizer pointOptimizer) {
		Point3d p = pointOptimizer.getExisting(loc);
		return p == loc ? this : new Point(p);
	}

	@Override
	public Point transform(TransformInfo ti, int options) {
		if (ti.isIdentity())
			return this;
		Point3d p = new Point3d(loc);
		ti.getMatrix().transform(p);
		return new Point(p);
	}

	/** One handle that moves the point. */
	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles) {
		handles.accept(new MoveHandle(this));
	}

	@Override
	public String toString() {
		return "Point[" + loc + "]";
	}

	private static class MoveHandle implements IHandle {
		private Point d_geom;

		MoveHandle(Point geom) {
			d_geom = geom;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof MoveHandle;
		}

		@Override
		public int hashCode() {
			return MoveHandle.class.hashCode();
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(d_geom);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d handleLoc) {
			return null;
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {
		}

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
			d_geom = new Point(new Point3d(newLoc));
			return d_geom;
		}

		@Override
		public Object end() {
			return d_geom;
		}
	}
}
