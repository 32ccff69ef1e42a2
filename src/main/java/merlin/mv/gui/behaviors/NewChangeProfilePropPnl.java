/*
 * Lets the user pick one occupant-profile property and a value for it, then creates the action.
 * createPropCombo builds a combo that lists bold group headers, each followed by its indented
 * properties. activate builds such a combo in a modal dialog, swaps in a value editor matching the
 * selected property, and rebuilds the layout on each change. On confirm, the property is stored at
 * once, while its value is written through a delayed commit that runs during create().
 */
package merlin.mv.gui.behaviors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import merlin.Intl;
import merlin.builders.ChangeProfilePropActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.property.IDisplayProp;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/*
 * A panel for creating a new Change Profile Property action
 */

public class NewChangeProfilePropPnl extends ANewBehaviorActionPnl<ChangeProfilePropActionBuilder>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Model passed to each property's value editor and to its commit.
	 */
	private final MerlinData d_data;

	/*
	 * Instantiates a new {@link NewChangeProfilePropPnl} instance
	 */

	public NewChangeProfilePropPnl(MerlinData data)
	{
		super();

		d_data = data;

		addSection(new BehaviorPnl<>());
		addSeparator();

		addSection(new ActionCreatePnl<>());
	}

	/**
	 * Static, so every combo made by createPropCombo draws its item list from this one cache
	 * through the supplier below.
	 */
	private static final CachedValue<List<Object>> s_cachedComboValues = new CachedValue<>();

	public static guiComboBox<Object> createPropCombo(boolean allowMixed)
	{
		// A null item stands for a mixed selection and is shown as "<mixed>".
		Function<Object, String> getName = prop -> {
			if(prop == null)
				return Intl.intl("<mixed>");
			else if(prop instanceof IDisplayProp)
				return ((IDisplayProp<?>)prop).getDisplayName();
			else
				return prop.toString();
		};

		Function<Object, String> getTooltip = prop -> {
			if(prop instanceof IDisplayProp)
			{
				String str = ((IDisplayProp<?>)prop).getDisplayDesc();
				String replaced = str.replace("\n", "<br>");
				// Newlines become HTML breaks, so "a\nb" turns into "<html>a<br>b". Text without
				// newlines is returned unchanged, and items that are not display properties get no
				// tooltip.
				return !replaced.equals(str) ? "<html>" + replaced : str;
			}

			return null;
		};

		List<Object> comboItems = s_cachedComboValues.get(() -> {
			// Collect the available props and sort the combo box
			Map<String, List<IPropertySet.Prop<?>>> props = new TreeMap<>();
			OccProfile.streamProfileProps()
				.filter(ChangeProfileProp.PROP_FILTER)
				.forEach(nprop -> props.computeIfAbsent(nprop.getGroupDisplayName(), g -> new ArrayList<>()).add(nprop.asProp()));

			List<Object> comboList = new ArrayList<>();
			for(Map.Entry<String, List<IPropertySet.Prop<?>>> entry : props.entrySet())
			{
				// Within a group, properties are sorted by display name ignoring case. The group
				// name is added as a plain String header just before its properties.
				Collections.sort(entry.getValue(), (p1, p2) -> getName.apply(p1).compareToIgnoreCase(getName.apply(p2)));
				comboList.add(entry.getKey());
				comboList.addAll(entry.getValue());
			}

			return comboList;
		});

		// Header strings are never selectable. Null, meaning mixed, is selectable only when
		// allowMixed is true.
		Predicate<Object> allowableChoices = allowMixed ?
			obj -> obj == null || obj instanceof IPropertySet.Prop<?> :
			obj -> obj instanceof IPropertySet.Prop<?>;

		guiComboBox<Object> propCB = guiUtil.newCombo(obj -> new Pair<>(getName.apply(obj), getTooltip.apply(obj)), comboItems);
		propCB.setSelectionFilter(allowableChoices);
		propCB.setMinimumSize(propCB.getPreferredSize());
		final ListCellRenderer<Object> baseRenderer = propCB.getRenderer();

		propCB.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Headers are bolded, and properties are indented four spaces under them. A null
				// value gets neither treatment.
				Component result = baseRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value instanceof String)
					result.setFont(result.getFont().deriveFont(Font.BOLD));
				else if(result instanceof JLabel && value != null)
				{
					JLabel lbl = (JLabel)result;
					lbl.setText("    " + lbl.getText());
				}

				return result;
			}
		});

		return propCB;
	}

	@Override public void activate()
	{
		// A fresh combo is built on each activation, without the mixed choice.
		guiComboBox<Object> d_propCB = createPropCombo(false);

		guiDialog dlg = new guiDialog(guiUtil.getWindow(this), Intl.intl("Change Profile Property"), 9);

		dlg.getButton(1).setText(CREATE);
		// Fires on each value change in the current editor, so the dialog can grow or shrink to
		// fit the editor.
		PropertyChangeListener propChangeListener = e -> {
			dlg.validate();
			if(dlg.isShowing())
				dlg.pack();
		};

		@SuppressWarnings("rawtypes")
		IValEditor[] editor = new IValEditor[1];
		// The listener is detached from the old editor before a new one is made for the selected
		// property. Without this, discarded editors would keep repacking the dialog.
		Runnable updateEditor = () -> {
			if(editor[0] != null)
				editor[0].removeValueListener(propChangeListener);

			IDisplayProp<?> nprop = (IDisplayProp<?>)d_propCB.getSelectedItem();
			editor[0] = (IValEditor<?>)nprop.newValueEditor(d_data, true).get();
			editor[0].addValueListener(propChangeListener);
		};

		// The dialog starts from the builder's current property and its stored value.
		IProfileProp<?,?> prop = props().get(ChangeProfileProp.PROFILE_PROP);

		d_propCB.setSelectedItem(prop);
		updateEditor.run();
		editor[0].setValue(props().get(prop.asProp()));

		// The whole dialog pane is rebuilt, because each property brings its own editor component.
		Runnable updatePnl = () -> {
			guiPanel mainPnl = dlg.getDialogPane();
			mainPnl.removeAll();
			GridBagHelper gb = new GridBagHelper(mainPnl);

			gb.addRow(ChangeProfileProp.PROFILE_PROP.getNameWithColon(), d_propCB, 0, 1.0);

			// value lbl is given the height of a text field to line up with single-line editors
			guiLabel valueLbl = new guiLabel(Intl.intl("Property Value:"));
			valueLbl.setPreferredSize(new Dimension(valueLbl.getPreferredSize().width, new JTextField().getPreferredSize().height));
			gb.add(valueLbl, GridBagHelper.Anchor.TOP_LEFT);

			// The editor places its own components into the grid beside the value label.
			editor[0].add(gb);
			gb.nextRow();

			gb.finalizeRows();

			dlg.validate();
			if(dlg.isShowing())
			{
				dlg.pack();
				dlg.repaint();
			}
		};

		// This listener is attached only after the initial selection, so opening the dialog keeps
		// the stored value rather than resetting it to the default. A later change of property
		// resets the editor to that property's defVal.
		d_propCB.addItemListener(e -> {
			if(e.getStateChange() != ItemEvent.SELECTED)
				return;

			Object newSel = e.getItem();
			IPropertySet.Prop<?> prop1 = (IPropertySet.Prop<?>)newSel;

			updateEditor.run();
			editor[0].setValue(prop1.defVal);
			updatePnl.run();
		});

		updatePnl.run();

		// Any result other than button 1 cancels the action.
		if(dlg.doModal() != 1)
		{
			cancel();
			return;
		}

		// Use a delayed commit to set the property
		props().set(ChangeProfileProp.PROFILE_PROP, (IProfileProp<?,?>)d_propCB.getSelectedItem());
		// The value is committed only when create() runs the delayed commit, which reads back the
		// property just stored and sets that property's value.
		props().setDelayedCommit((md,props) -> {
			@SuppressWarnings("unchecked")
			Object val = editor[0].commit(d_data);

			IProfileProp<?,?> prop1 = props().get(ChangeProfileProp.PROFILE_PROP);
			props().set(prop1.asProp(), val);
		});

		create();
		// After create() the delayed commit is replaced with a no-op, so later commits no longer
		// run this dialog's editor.
		props().setDelayedCommit((md,props) -> {});
	}
}
