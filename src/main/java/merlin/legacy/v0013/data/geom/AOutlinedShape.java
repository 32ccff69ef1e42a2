package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.PolyLine;

/** Legacy shape drawn by its outline only; it converts to lines along the outline. */
public abstract class AOutlinedShape<S extends Shape> extends PlanarGeom<S> {
	static final long serialVersionUID = 1L;

	/** How far the lines may stray from a curved outline. */
	private static final double FLATNESS = 0.01;

	/** Each piece of the outline as a line through its points (curves flattened), in the XY plane. */
	@Override
	protected thunderheadeng.geometry.objs.IGeom convertGeom() {
		List<thunderheadeng.geometry.objs.IGeom> lines = new ArrayList<>();
		List<Point3d> pts = new ArrayList<>();
		double[] c = new double[6];
		for (PathIterator it = getShape().getPathIterator(null, FLATNESS); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
				case PathIterator.SEG_MOVETO -> {
					addLine(lines, pts);
					pts.add(new Point3d(c[0], c[1], 0));
				}
				case PathIterator.SEG_LINETO -> pts.add(new Point3d(c[0], c[1], 0));
				case PathIterator.SEG_CLOSE -> {
					if (!pts.isEmpty())
						pts.add(new Point3d(pts.get(0)));
					addLine(lines, pts);
				}
				default -> {
				}
			}
		}
		addLine(lines, pts);
		return GeomUtil.group(lines);
	}

	private static void addLine(List<thunderheadeng.geometry.objs.IGeom> lines, List<Point3d> pts) {
		if (pts.size() > 1)
			lines.add(new PolyLine(pts.toArray(new Point3d[0])));
		pts.clear();
	}
}
