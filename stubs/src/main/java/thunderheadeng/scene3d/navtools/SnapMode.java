// Stand-in for the outside framework's thunderheadeng.scene3d.navtools.SnapMode (the renderer is not rebuilt).
package thunderheadeng.scene3d.navtools;

/** How a dragged handle snaps to the geometry under the mouse. */
public enum SnapMode {
	/** Snap only to what the handle's filter accepts, trying a second pass when the first finds nothing. */
	FILTERED_TWO_PASS
}
