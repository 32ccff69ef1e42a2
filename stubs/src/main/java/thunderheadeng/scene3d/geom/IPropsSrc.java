// Stand-in for the outside framework's thunderheadeng.scene3d.geom.IPropsSrc (the renderer is not rebuilt).
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/** The display properties of the primitives of a geometry, by primitive number. */
public interface IPropsSrc extends Serializable {
	/** The properties of primitive primIx, or null when none were given for it. */
	public IPrimProps getProps(int primIx);
}
