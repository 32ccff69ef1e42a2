// Stand-in for the outside framework's thunderheadeng.scene3d.text.IDimensionLabelSrc (the renderer is not rebuilt).
package thunderheadeng.scene3d.text;

import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/** An object that shows lengths in the view. */
public interface IDimensionLabelSrc {
	/** Where each length is shown, and the length. */
	public List<Pair<Point3d, Double>> getDimensions();
}
