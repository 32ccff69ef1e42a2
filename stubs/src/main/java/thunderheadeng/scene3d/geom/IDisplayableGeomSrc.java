// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IDisplayableGeomSrc (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.util.Iterator;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** An object with geometry to show; picking works on its pick geometry. */
public interface IDisplayableGeomSrc {
	/** The bounds of the geometry (infinite, or null, for objects without bounds). */
	public AABox getBounds();

	public DisplayGeom getDisplayGeom(IDisplayProps props);

	/** The geometry picking works on: the display geometry unless a source gives another. */
	public default DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
		return getDisplayGeom(dispProps);
	}

	/** Reports the faces of the pick geometry that the ray hits within distLimit. */
	public default void pickPoints(IIsectCollector isectsFound, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double distLimit,
			ITest<AABox> rayTest, IDisplayProps dprops) {
		DisplayGeom dg = getPickGeom(dprops, null);
		if (dg != null)
			dg.node.flatten().getLocalGeom().pickPoints(isectsFound, filter, this, null, rayBegin, rayDirN, distLimit, rayTest);
	}

	/** Reports the primitives of the pick geometry that lie wholly in box. */
	public default void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
		DisplayGeom dg = getPickGeom(dprops, null);
		if (dg != null)
			dg.node.flatten().getLocalGeom().pickBox(this, null, filter, box, result);
	}

	/** Gives this source to result when filter accepts some primitive of its display geometry. */
	public default void getAll(Consumer<Object> result, IIsectFilter filter) {
		DisplayGeom dg = getDisplayGeom(null);
		if (dg == null)
			return;
		for (Iterator<Byte> it = dg.node.flatten().getLocalGeom().iteratePrimTypes(0); it.hasNext();) {
			if (filter == null || filter.accept(this, it.next())) {
				result.accept(this);
				return;
			}
		}
	}
}
