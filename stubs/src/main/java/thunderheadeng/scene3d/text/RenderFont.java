// Stand-in for the outside framework's thunderheadeng.scene3d.text.RenderFont (the renderer is not rebuilt).
package thunderheadeng.scene3d.text;

/** A font for labels in the view: its size and whether it is drawn flat on the screen. */
public record RenderFont(float size, Mode mode) {
	/** How labels are drawn. */
	public enum Mode {
		/** Flat on the screen, of a constant size in pixels. */
		MODE_2D
	}
}
