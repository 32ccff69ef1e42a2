// Replacement for the outside framework's thunderheadeng.geometry.Util, holding only the members the program calls.
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Unit and matrix helpers. */
public final class Util {
	private Util() {
	}

	public static double feetToMeters(double feet) {
		return feet * 0.3048;
	}

	/** Rotation by angle (radians, right hand) about the axis (ax, ay, az). */
	public static Matrix4d rotMat(double ax, double ay, double az, double angle) {
		Vector3d axis = new Vector3d(ax, ay, az);
		axis.normalize();
		Matrix4d m = new Matrix4d();
		m.set(new AxisAngle4d(axis, angle));
		return m;
	}

	public static Matrix4d scaleMat(double sx, double sy, double sz) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.m00 = sx;
		m.m11 = sy;
		m.m22 = sz;
		return m;
	}

	public static Matrix4d translateMat(double x, double y, double z) {
		Matrix4d m = new Matrix4d();
		m.setIdentity();
		m.setTranslation(new Vector3d(x, y, z));
		return m;
	}

	public static Matrix4d translateMat(Tuple3d t) {
		return translateMat(t.x, t.y, t.z);
	}
}
