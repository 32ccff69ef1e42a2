// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IMatAttrs (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/** The attributes of a material, by name. */
public interface IMatAttrs extends Serializable {
	/** The value of the attribute, or null when it is not set. */
	public Object get(String name);
}
