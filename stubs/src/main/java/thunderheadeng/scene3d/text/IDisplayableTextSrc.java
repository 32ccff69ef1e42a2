// Stand-in for the outside framework's thunderheadeng.scene3d.text.IDisplayableTextSrc (the renderer is not rebuilt).
package thunderheadeng.scene3d.text;

import java.util.List;

import thunderheadeng.scene3d.geom.IDisplayProps;

/** An object that shows labels in the view. */
public interface IDisplayableTextSrc {
	public List<RenderString> getStrings(IDisplayProps displayProps);

	public TextAttrs getAttrs();
}
