// Stand-in for the outside framework's thunderheadeng.scene3d.nativebuffered.OrthoCamera (the renderer is not rebuilt).
package thunderheadeng.scene3d.nativebuffered;

/** The orthographic camera; only its saved projection is used. */
public final class OrthoCamera {
	private OrthoCamera() {
	}

	/**
	 * An orthographic projection, keeping the field of view (radians) that sets its extent at the
	 * reference distance.
	 */
	public static record FrustumRecord(double fov) implements CameraRecord.IFrustumRecord {
	}
}
