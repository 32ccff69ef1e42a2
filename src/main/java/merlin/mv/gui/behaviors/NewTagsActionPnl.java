package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;

/**
 * A panel for creating a new action that finds other occupants by their tags (Goto Occupant, Look
 * At): the tags, typed as text, and the action's other settings, each in the editor of its
 * property.
 *
 * @param <B> the builder of the action
 */
public class NewTagsActionPnl<B extends ABehaviorActionBuilder> extends ANewBehaviorActionPnl<B> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param strTags the builder's value of the tags as text
	 * @param props the settings shown below the tags
	 */
	public NewTagsActionPnl(MerlinData md, IPropertySet.Prop<Set<String>> strTags, DisplayProp<?>... props) {
		super();

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new SettingsPnl<B>(md, strTags, props));

		addSeparator();
		addSection(new ActionCreatePnl<>());
	}

	/** The tags and the other settings. */
	private static class SettingsPnl<B extends ABehaviorActionBuilder> extends APropEditPanel<B> {
		private static final long serialVersionUID = 1L;
		private final IPropertySet.Prop<Set<String>> d_strTags;
		private final StrTagsField d_tagsFld = new StrTagsField();
		private final List<DisplayProp<?>> d_props = new ArrayList<>();
		private final List<IValEditor<?>> d_editors = new ArrayList<>();

		SettingsPnl(MerlinData md, IPropertySet.Prop<Set<String>> strTags, DisplayProp<?>... props) {
			d_strTags = strTags;
			d_tagsFld.addPropertyChangeListener("value", e -> getUpdateToCommand().updateProp(d_tagsFld, true));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("The tags of the occupants, separated by commas.")), d_tagsFld);
			for (DisplayProp<?> prop : props) {
				IValEditor<?> ed = prop.newValueEditor(md, true).orElseThrow();
				if (ed.getComponent() instanceof javax.swing.JComboBox<?> combo)
					initComboBox(combo);
				d_props.add(prop);
				d_editors.add(ed);
				gb.addRow(guiUtil.lbl(prop.getNameWithColon(), prop.getDisplayDesc()), ed.getComponent());
			}
			gb.finalizeRows();
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void updateFromProps(B props) {
			d_tagsFld.setTypedValue(props.get(d_strTags));
			for (int i = 0; i < d_props.size(); i++)
				((IValEditor) d_editors.get(i)).setValue(props.get((IPropertySet.Prop<?>) d_props.get(i)));
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void updateToProps(B props) {
			props.pause();
			if (d_tagsFld.getValue() != null)
				props.set(d_strTags, d_tagsFld.getValue());
			for (int i = 0; i < d_props.size(); i++)
				props.set((IPropertySet.Prop) d_props.get(i), d_editors.get(i).getValue());
			props.resume();
		}
	}
}
