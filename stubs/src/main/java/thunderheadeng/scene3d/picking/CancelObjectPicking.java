// Stand-in for the outside framework's thunderheadeng.scene3d.picking.CancelObjectPicking (the renderer is not rebuilt).
package thunderheadeng.scene3d.picking;

/** Thrown to stop a pick that is no longer wanted. */
public class CancelObjectPicking extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CancelObjectPicking() {
	}
}
