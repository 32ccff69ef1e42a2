// Replacement for the outside framework's thunderheadeng.geometry.objs.GeomUtil, holding only the members the program calls.
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;

/** Helpers over geometries. */
public final class GeomUtil {
	private GeomUtil() {
	}

	/** The parts of geom of the given type, found by exploding geom as deep as needed, in order. */
	public static <T> List<T> explode(IGeom geom, Class<T> type) {
		List<IGeom> found = new ArrayList<>();
		explode(geom, type::isInstance, found);
		List<T> result = new ArrayList<>(found.size());
		for (IGeom g : found)
			result.add(type.cast(g));
		return result;
	}

	/** The faces of geom that are of any of the given types. */
	public static List<IFace> explode(IGeom geom, Class<?>[] faceTypes) {
		List<IGeom> found = new ArrayList<>();
		explode(geom, g -> g instanceof IFace && Arrays.stream(faceTypes).anyMatch(t -> t.isInstance(g)), found);
		List<IFace> result = new ArrayList<>(found.size());
		for (IGeom g : found)
			result.add((IFace) g);
		return result;
	}

	private static void explode(IGeom geom, Predicate<IGeom> wanted, List<IGeom> result) {
		if (wanted.test(geom)) {
			result.add(geom);
			return;
		}
		if (!geom.canExplode())
			return;
		for (IGeom part : geom.explode(new ArrayList<>())) {
			if (part != geom)
				explode(part, wanted, result);
		}
	}

	/** The geometries taken as one. */
	public static IGeom group(IGeom... geoms) {
		return new GeomGroup(Arrays.asList(geoms));
	}

	/** The geometries taken as one. */
	public static IGeom group(Collection<? extends IGeom> geoms) {
		return new GeomGroup(new ArrayList<>(geoms));
	}

	/** True when geom has no primitives. */
	public static boolean isEmpty(IGeom geom) {
		return geom == null || geom.getNumPrims(IPrimitive.FACE | IPrimitive.EDGE | IPrimitive.VERTEX) == 0;
	}

	/** The rotation part of xform (scale removed), or null when it does not rotate. */
	public static AxisAngle4d getRotation(Matrix4d xform) {
		Matrix3d rot = new Matrix3d();
		// Matrix4d.get(Matrix3d) answers the normalized rotation (scale removed by SVD).
		xform.get(rot);
		if (rot.determinant() < 0)
			rot.mul(-1);
		AxisAngle4d aa = new AxisAngle4d();
		aa.set(rot);
		if (Double.isNaN(aa.angle) || Math.abs(aa.angle) < 1e-9)
			return null;
		return aa;
	}
}
