// Stand-in for the outside framework's thunderheadeng.scene3d.nativebuffered.PerspectiveCamera (the renderer is not rebuilt).
package thunderheadeng.scene3d.nativebuffered;

/** The perspective camera; only its saved projection is used. */
public final class PerspectiveCamera {
	private PerspectiveCamera() {
	}

	/** A perspective projection with the given field of view (radians). */
	public static record FrustumRecord(double fov) implements CameraRecord.IFrustumRecord {
	}
}
