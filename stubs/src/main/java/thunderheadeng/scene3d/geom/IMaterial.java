// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IMaterial (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

/** A surface material that faces can be drawn with. */
public interface IMaterial {
	/** Its attributes, such as a texture image or a color. */
	public IMatAttrs getAttributes();

	/** The width one repeat of its texture covers. */
	public UnitDouble getWidth();

	/** The height one repeat of its texture covers. */
	public UnitDouble getHeight();
}
