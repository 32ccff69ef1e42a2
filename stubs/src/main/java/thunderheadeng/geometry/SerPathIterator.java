// Replacement for the outside framework's thunderheadeng.geometry.SerPathIterator, holding only the members the program calls.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.Arrays;

/** A serializable copy of the segments of a path, to be read back as a Path2D. */
public class SerPathIterator implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int d_windingRule;
	private final int[] d_types;
	private final double[] d_coords;

	public SerPathIterator(PathIterator it) {
		d_windingRule = it.getWindingRule();
		int[] types = new int[16];
		double[] coords = new double[96];
		int nt = 0, nc = 0;
		double[] seg = new double[6];
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(seg);
			if (nt == types.length)
				types = Arrays.copyOf(types, nt * 2);
			if (nc + 6 > coords.length)
				coords = Arrays.copyOf(coords, coords.length * 2);
			types[nt++] = type;
			int n = switch (type) {
				case PathIterator.SEG_MOVETO, PathIterator.SEG_LINETO -> 2;
				case PathIterator.SEG_QUADTO -> 4;
				case PathIterator.SEG_CUBICTO -> 6;
				default -> 0;
			};
			System.arraycopy(seg, 0, coords, nc, n);
			nc += n;
		}
		d_types = Arrays.copyOf(types, nt);
		d_coords = Arrays.copyOf(coords, nc);
	}

	public Path2D toPath() {
		Path2D.Double path = new Path2D.Double(d_windingRule, d_types.length);
		int c = 0;
		for (int type : d_types) {
			switch (type) {
				case PathIterator.SEG_MOVETO -> path.moveTo(d_coords[c++], d_coords[c++]);
				case PathIterator.SEG_LINETO -> path.lineTo(d_coords[c++], d_coords[c++]);
				case PathIterator.SEG_QUADTO -> path.quadTo(d_coords[c++], d_coords[c++], d_coords[c++], d_coords[c++]);
				case PathIterator.SEG_CUBICTO -> path.curveTo(d_coords[c++], d_coords[c++], d_coords[c++], d_coords[c++],
						d_coords[c++], d_coords[c++]);
				default -> path.closePath();
			}
		}
		return path;
	}
}
