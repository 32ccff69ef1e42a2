package merlin.actions;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;

/** What the views show: the objects that are visible, at the height of the floor shown. */
public final class Visibility {
	private Visibility() {
	}

	/**
	 * The regions the views show: the space from the active floor up to the next floor above it
	 * (without end when there is none).
	 */
	public static ConvexHull[] getVisibleFloorHulls(MerlinData md) {
		Floor active = md.activeFloor();
		if (active == null)
			return new ConvexHull[0];
		double z = active.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
		double top = md.floors.flatten(Floor.class).stream().mapToDouble(f -> f.getWorkingZ().getValue(Geometry.LENGTH_UNIT))
				.filter(fz -> fz > z + 1e-6).min().orElse(Double.POSITIVE_INFINITY);
		Plane3d below = new Plane3d(new Vector3d(0, 0, -1), new Point3d(0, 0, z - 1e-6));
		if (Double.isInfinite(top))
			return new ConvexHull[] { new ConvexHull(below) };
		return new ConvexHull[] { new ConvexHull(below, new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, top - 1e-6))) };
	}

	/** True when the object is visible and, when it has geometry, lies at least partly in one of the regions. */
	public static boolean isVisible(MerlinData md, IMerlinObj obj, ConvexHull[] visibleFloorHulls) {
		if (!(obj instanceof IMerlinGeomSrc geom))
			return true;
		if (!md.isVisible(geom))
			return false;
		AABox box = geom.getBounds();
		return List.of(visibleFloorHulls).stream().anyMatch(h -> h.test(box) != Containment.OUTSIDE);
	}
}
