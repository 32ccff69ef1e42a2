// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IDisplayProps (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

/** The view's settings for drawing display sources. */
public interface IDisplayProps {
	/** True when src is drawn as a wireframe (edges only). */
	public default boolean isWireframe(IDisplayableGeomSrc src) {
		return false;
	}
}
