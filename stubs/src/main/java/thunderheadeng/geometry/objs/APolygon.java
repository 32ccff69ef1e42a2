// Part of the replacement for the outside framework's geometry objects: shared code of the planar faces.
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

/** A planar face given by its loops, the outer one first. */
public abstract class APolygon extends APrim implements IPolygon {
	private static final long serialVersionUID = 1L;

	abstract Point3d[][] loops();

	@Override
	Point3d[] points() {
		Point3d[][] loops = loops();
		if (loops.length == 1)
			return loops[0];
		int n = 0;
		for (Point3d[] loop : loops)
			n += loop.length;
		Point3d[] pts = new Point3d[n];
		int i = 0;
		for (Point3d[] loop : loops) {
			System.arraycopy(loop, 0, pts, i, loop.length);
			i += loop.length;
		}
		return pts;
	}

	@Override
	public byte getPrimType() {
		return FACE;
	}

	@Override
	public int getNumLoops() {
		return loops().length;
	}

	@Override
	public int getNumPoints(int loop) {
		return loops()[loop].length;
	}

	@Override
	public Point3d getPoint(int loop, int ix) {
		return loops()[loop][ix];
	}

	@Override
	public Mesh triangulate(double maxError) {
		return Triangulator.triangulate(loops());
	}

	/** The unit normal by the right hand rule on the outer loop (zero when degenerate). */
	Vector3d normal() {
		Vector3d n = Triangulator.newell(loops()[0]);
		double len = n.length();
		if (len > 0)
			n.scale(1 / len);
		return n;
	}

	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
			Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
		if (filter != null && !filter.accept(source, FACE))
			return;
		if (tester != null && tester.test(getBoundingBox(null)) == Containment.OUTSIDE)
			return;
		Vector3d n = normal();
		double denom = n.dot(rayDirN);
		if (n.lengthSquared() == 0 || Math.abs(denom) < 1e-12)
			return;
		Point3d p0 = loops()[0][0];
		double t = (n.x * (p0.x - rayBegin.x) + n.y * (p0.y - rayBegin.y) + n.z * (p0.z - rayBegin.z)) / denom;
		if (t < 0 || t > maxDist)
			return;
		Point3d hit = new Point3d(rayBegin.x + t * rayDirN.x, rayBegin.y + t * rayDirN.y, rayBegin.z + t * rayDirN.z);
		if (Triangulator.contains(loops(), n, hit))
			isects.add(new IsectInfo(source, this, hit, t));
	}
}
