package merlin.gui.labels;

import merlin.gui.guiUtil;

import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;

/** Makes the labels and check boxes that name properties in editors. */
public interface ILabelGenerator {
	/** A label with the given text and tooltip naming the property. */
	public WrappedComp<guiLabel> lbl(IDisplayProp<?> prop, String text, String tooltip);

	/** A check box with the given text and tooltip naming the property. */
	public WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop, String text, String tooltip);

	/** A label with the property's name and description. */
	public default WrappedComp<guiLabel> lbl(IDisplayProp<?> prop) {
		return lbl(prop, prop.getNameWithColon(), prop.getDisplayDesc());
	}

	/** A check box with the property's name and description. */
	public default WrappedComp<guiMultiStateCheckBox> checkbox(IDisplayProp<?> prop) {
		return checkbox(prop, prop.getDisplayName(), prop.getDisplayDesc());
	}

	/** A plain label. */
	public static guiLabel newLabel(String text, String tooltip) {
		return guiUtil.lbl(text, tip(tooltip));
	}

	/** A plain check box. */
	public static guiMultiStateCheckBox newCheckbox(String text, String tooltip) {
		guiMultiStateCheckBox cb = new guiMultiStateCheckBox(text);
		cb.setToolTipText(tip(tooltip));
		return cb;
	}

	/** The tooltip of a description: none when empty, its lines kept. */
	private static String tip(String desc) {
		if (desc == null || desc.isEmpty())
			return null;
		return desc.startsWith("<html>") || !desc.contains("\n") ? desc : guiUtil.encodeToHtmlLabel(desc);
	}
}
