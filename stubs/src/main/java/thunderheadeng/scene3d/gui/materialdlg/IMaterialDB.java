// Stand-in for the outside framework's material database interface (the renderer is not rebuilt).
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.List;

/** The materials a material dialog lists. */
public interface IMaterialDB<T> {
	/** The materials, in the order they are listed. */
	public List<T> getMaterials();
}
