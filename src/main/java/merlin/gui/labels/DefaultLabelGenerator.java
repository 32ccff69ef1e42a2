/*
 * Implements the label generator without scenario overrides. Each label or check box comes from
 * the shared static factories and is wrapped with no override, so it shows no mark and opens no
 * right-click menu.
 */
package merlin.gui.labels;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;

/** Makes plain labels and check boxes, with no scenario marks. */
public class DefaultLabelGenerator implements ILabelGenerator {
	@Override
	public WrappedComp<guiLabel> lbl(IDisplayProp<?> prop, String text, String tooltip) {
		return new WrappedComp<>(ILabelGenerator.newLabel(text, tooltip));
	}

	@Override
	public WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop, String text, String tooltip) {
		return new WrappedComp<>(ILabelGenerator.newCheckbox(text, tooltip));
	}
}
