/*
 * Attaches a Swing value editor to each display property at build time, chosen by the property's
 * value type. Every build overload makes a TeciDisplayProps.Builder and passes it to withEditor,
 * which asks editorFor for a supplier and attaches it only when one matches; otherwise it returns
 * the builder unchanged. Editors based on AEditor wrap a separate component and keep their own
 * modified flag. Those based on ALiveEditor extend AValEditor and load and save through loadValue
 * and saveValue. Each supplier call makes a new editor, and the material, speed modifier and tags
 * editors cast the mediator to MerlinData.
 */
package merlin.data.property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.material.Material;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.MerlinValueFields;
import merlin.gui.StrTagsField;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.framework.property.IDisplayProp.ValEditorSupplier;
import thunderheadeng.gui.framework.property.TeciDisplayProps;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Builders of the program's display properties. Each property gets the value editor its type
 * calls for: text, check box, choice of constants, number, value with unit, or colour.
 */
public final class DisplayProps {
	private DisplayProps() {
	}

	public static <T> TeciDisplayProps.Builder<T> build(Object key, T defVal, String name, String desc) {
		// Passes unitType -1, meaning no unit type, so a UnitDouble value is shown in its own
		// unit.
		return build(key, defVal, name, desc, -1);
	}

	/** unitType is the unit type (see {@link UnitSystem}) that a value with unit is shown in. */
	@SuppressWarnings("unchecked")
	public static <T> TeciDisplayProps.Builder<T> build(Object key, T defVal, String name, String desc, int unitType) {
		// With a default, the type is its runtime class: build(key, 2.5, ...) gives Double.class
		// and a Double field editor. With null, it is UnitDouble when a unit type is given and
		// Object otherwise, and Object matches no editor. editorFor compares classes by identity,
		// so a default whose class merely implements or extends a listed type gets no editor; such
		// properties need an overload with an explicit class.
		Class<T> type = defVal == null ? (Class<T>) (unitType >= 0 ? UnitDouble.class : Object.class) : (Class<T>) defVal.getClass();
		return withEditor(new TeciDisplayProps.Builder<>(key, type, defVal, name, desc), type, unitType, name, defVal);
	}

	public static <T> TeciDisplayProps.Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc) {
		// The explicit class decides the editor, not the default's runtime class, so enum and
		// interface types work even with a null default.
		return withEditor(new TeciDisplayProps.Builder<>(key, type, defVal, name, desc), type, -1, name, defVal);
	}

	/** A property whose type is generic; the type's class is given raw. */
	@SuppressWarnings("unchecked")
	public static <T> TeciDisplayProps.Builder<T> buildGeneric(Object key, Class<?> type, T defVal, String name, String desc) {
		// The raw class is cast unchecked to the builder's type, so a List<...> property is typed
		// by List.class.
		return withEditor(new TeciDisplayProps.Builder<>(key, (Class<T>) type, defVal, name, desc), type, -1, name, defVal);
	}

	public static <T> Set<T> emptySet(Class<T> type) {
		// The argument only fixes T for type inference; the result is the shared immutable empty
		// set.
		return Collections.emptySet();
	}

	/** Formats an urn of yes/no values: "Yes" or "No", or each with its share when both are drawn. */
	public static Function<IUrn<Boolean>, String> formatUrnYesNo() {
		// A null urn gives an empty string; any drawn value other than TRUE, null included, is
		// labelled No.
		return urn -> urn == null ? "" : urn.format2(b -> Boolean.TRUE.equals(b) ? Intl.intl("Yes") : Intl.intl("No"));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> TeciDisplayProps.Builder<T> withEditor(TeciDisplayProps.Builder<T> b, Class<?> type, int unitType, String name, Object defVal) {
		ValEditorSupplier s = editorFor(type, unitType, name, defVal);
		// With no supplier, the builder is returned as it was, with no value editor attached here.
		return s == null ? b : b.attrValEditor(s);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ValEditorSupplier editorFor(Class<?> type, int unitType, String name, Object defVal) {
		// Each test compares the class by identity, and the first match wins. The compact flag is
		// ignored, and the captured name, default and unit type let each call build a fresh
		// editor. The distribution's default is cast unchecked, so it must draw UnitDouble values
		// or be null.
		if (type == IDistributedVal.class)
			return (md, compact) -> new DistributedValEditor(name, (IDistributedVal<UnitDouble>) defVal);
		if (type == IWaitUntilSrc.class)
			return (md, compact) -> new WaitUntilSrcPnl(name);
		if (type == String.class)
			return (md, compact) -> new TextEditor();
		if (type == Boolean.class)
			return (md, compact) -> new CheckEditor();
		// The class is checked for null before isEnum, so a null class matches nothing and gets no
		// editor.
		if (type != null && type.isEnum())
			return (md, compact) -> new ChoiceEditor(type);
		// unitType -1 reaches the editor unchanged and means each value keeps its own unit.
		if (type == UnitDouble.class)
			return (md, compact) -> new UnitDoubleEditor(unitType);
		if (type == Integer.class)
			return (md, compact) -> new FieldEditor<>(Integer.class, Integer::valueOf);
		if (type == Long.class)
			return (md, compact) -> new FieldEditor<>(Long.class, Long::valueOf);
		if (type == Double.class)
			return (md, compact) -> new FieldEditor<>(Double.class, Double::valueOf);
		if (type == Float.class)
			return (md, compact) -> new FieldEditor<>(Float.class, Float::valueOf);
		if (type == Color.class)
			return (md, compact) -> new ColorEditor();
		if (type == IMaterial[].class)
			return (md, compact) -> new MaterialEditor((MerlinData) md);
		if (type == IOccCount.class)
			return (md, compact) -> new FieldEditor<IOccCount>(IOccCount.class, DisplayProps::parseCount);
		if (type == SpeedModifier.class)
			return (md, compact) -> new SpeedModifierEditor((MerlinData) md);
		// Any other type, such as List, Set, IUrn or Object, gets no editor from here.
		return null;
	}

	/** A count of persons: a whole number, at least 0. */
	private static IOccCount parseCount(String text) {
		// Non-integers fail in parseInt, and negatives throw the same NumberFormatException, so
		// the field reports both alike: "-3" fails, while "0" gives a constant count of 0.
		int count = Integer.parseInt(text);
		if (count < 0)
			throw new NumberFormatException(text);
		return new ConstOccCount(count);
	}

	/** The editor of a property of tags (a set of them, typed raw by some properties), written as text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> ValEditorSupplier<T> tagsEditor() {
		// Cast to the raw editor so that one supplier serves whatever T the tags property is
		// declared with.
		return (md, compact) -> (IValEditor) new TagsEditor();
	}

	/** Base of the editors: a component, a value, and a modified flag. */
	private static abstract class AEditor<T> implements IValEditor<T> {
		private final Class<T> d_type;
		private boolean d_modified;

		AEditor(Class<T> type) {
			d_type = type;
		}

		@Override
		public Class<T> getType() {
			return d_type;
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(getComponent(), 1.0);
		}

		@Override
		public <DomainT extends Mediator> T commit(DomainT domain) {
			// Ignores the domain and returns getValue, so a field whose text does not parse throws
			// at commit.
			return getValue();
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return String.valueOf(getValue());
		}
	}

	/** A line of text; "..." edits it over several lines. */
	private static final class TextEditor extends AEditor<String> {
		private final JPanel d_panel = new JPanel(new BorderLayout());
		private final JTextField d_field = new JTextField(12);

		TextEditor() {
			super(String.class);
			JButton more = new JButton("...");
			more.setMargin(new java.awt.Insets(0, 2, 0, 2));
			// Opens a modal text area seeded with the field's text; cancelling leaves the field as
			// it was.
			more.addActionListener(e -> {
				JTextArea area = new JTextArea(d_field.getText(), 15, 50);
				JScrollPane scroll = new JScrollPane(area);
				if (JOptionPane.showConfirmDialog(d_panel, scroll, Intl.intl("Edit Text"), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
					d_field.setText(area.getText());
					// Posting an action event lets listeners on the field see the new text as if
					// Enter had been pressed.
					d_field.postActionEvent();
				}
			});
			d_panel.add(d_field, BorderLayout.CENTER);
			d_panel.add(more, BorderLayout.EAST);
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}

		@Override
		public String getValue() {
			return d_field.getText();
		}

		@Override
		public void setValue(String value) {
			// Null is shown as empty, so getValue then returns an empty string, never null.
			d_field.setText(value == null ? "" : value);
		}
	}

	private static final class CheckEditor extends AEditor<Boolean> {
		private final JCheckBox d_box = new JCheckBox();

		CheckEditor() {
			super(Boolean.class);
		}

		@Override
		public JComponent getComponent() {
			return d_box;
		}

		@Override
		public Boolean getValue() {
			return d_box.isSelected();
		}

		@Override
		public void setValue(Boolean value) {
			// Null unchecks the box, so getValue never returns null.
			d_box.setSelected(Boolean.TRUE.equals(value));
		}
	}

	/** One of the constants of an enum, shown by their names. */
	private static final class ChoiceEditor<E> extends AEditor<E> {
		private final JComboBox<E> d_combo;

		ChoiceEditor(Class<E> type) {
			super(type);
			d_combo = new JComboBox<>(type.getEnumConstants());
			d_combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
					// ILabeled values are shown by getName, all others by their toString.
					return super.getListCellRendererComponent(list, value instanceof ILabeled l ? l.getName() : value, index, sel, focus);
				}
			});
		}

		@Override
		public JComponent getComponent() {
			return d_combo;
		}

		@Override
		public E getValue() {
			// No selection gives null; the cast checks the item against the enum class.
			return getType().cast(d_combo.getSelectedItem());
		}

		@Override
		public void setValue(E value) {
			d_combo.setSelectedItem(value);
		}
	}

	/** A number typed in a field. */
	private static final class FieldEditor<N> extends AEditor<N> {
		private final JTextField d_field = new JTextField(8);
		private final Function<String, N> d_parse;

		FieldEditor(Class<N> type, Function<String, N> parse) {
			super(type);
			d_parse = parse;
		}

		@Override
		public JComponent getComponent() {
			return d_field;
		}

		@Override
		public N getValue() {
			// Surrounding blanks are dropped before parsing; for the parsers used here, an empty
			// or non-numeric field throws NumberFormatException.
			return d_parse.apply(d_field.getText().trim());
		}

		@Override
		public void setValue(N value) {
			d_field.setText(value == null ? "" : value.toString());
		}
	}

	/** A value in the display unit of its unit type (or of the value's own unit). */
	private static final class UnitDoubleEditor extends AEditor<UnitDouble> {
		private final JPanel d_panel = new JPanel(new BorderLayout(4, 0));
		private final JTextField d_field = new JTextField(8);
		private final JLabel d_unitLbl = new JLabel();
		private final int d_unitType;
		/**
		 * The unit the typed number is read in; null until setValue runs.
		 */
		private Unit<?> d_unit;

		UnitDoubleEditor(int unitType) {
			super(UnitDouble.class);
			d_unitType = unitType;
			d_panel.add(d_field, BorderLayout.CENTER);
			d_panel.add(d_unitLbl, BorderLayout.EAST);
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}

		@Override
		public UnitDouble getValue() {
			double v = Double.parseDouble(d_field.getText().trim());
			// Before any value has been set, the number is taken as dimensionless, in Unit.ONE.
			return new UnitDouble(v, d_unit == null ? Unit.ONE : d_unit);
		}

		@Override
		public void setValue(UnitDouble value) {
			// A unit type takes precedence over the value's own unit. With -1 the value's unit is
			// used, and a null value keeps the previous unit.
			if (d_unitType >= 0)
				d_unit = UnitSystem.SI_SYSTEM.getUnit(d_unitType);
			else if (value != null)
				d_unit = value.getUnit();
			if (value == null) {
				d_field.setText("");
				return;
			}
			// Converts only between compatible units: with d_unit in metres, 250 cm shows as 2.5
			// m. An incompatible value is shown as it is, and d_unit switches to that value's
			// unit.
			UnitDouble shown = d_unit != null && value.getUnit().isCompatible(d_unit) ? value.convert(d_unit) : value;
			d_unit = shown.getUnit();
			String text = shown.toString();
			String unit = d_unit.toString();
			// Moves the unit from the value's text into the label: if the text is "2.5 m" and the
			// unit "m", the field gets "2.5" and the label "m". Text that does not end in the unit
			// stays whole.
			d_field.setText(unit.isEmpty() || !text.endsWith(unit) ? text : text.substring(0, text.length() - unit.length()).trim());
			d_unitLbl.setText(unit);
		}
	}

	/** A material of the model, or none, chosen in a list of them. */
	private static final class MaterialEditor extends AEditor<IMaterial[]> {
		/**
		 * The first entry, standing for no material; getValue maps it to null.
		 */
		private static final Object NONE = Intl.intl("<none>");
		private final JComboBox<Object> d_combo = new JComboBox<>();
		private final MerlinData d_md;

		MaterialEditor(MerlinData md) {
			super(IMaterial[].class);
			d_md = md;
			d_combo.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// Listing the materials each time the popup opens picks up materials added or
					// removed since the last listing.
					reload();
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
		}

		/** Lists the model's materials again, keeping the chosen one (a new list, so no edit is reported). */
		private void reload() {
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
			model.addElement(NONE);
			for (Material m : d_md.materials.flatten(Material.class))
				model.addElement(m);
			Object sel = d_combo.getSelectedItem();
			// A selection that is no longer in the model falls back to none.
			model.setSelectedItem(sel != null && model.getIndexOf(sel) >= 0 ? sel : NONE);
			d_combo.setModel(model);
		}

		@Override
		public JComponent getComponent() {
			return d_combo;
		}

		@Override
		public IMaterial[] getValue() {
			// Always a one-element array, holding null when no material is chosen.
			return new IMaterial[] { d_combo.getSelectedItem() instanceof IMaterial m ? m : null };
		}

		@Override
		public void setValue(IMaterial[] value) {
			// Reloads first so the value's material is in the list to select. Only the array's
			// first element is used; null, an empty array or a null first element select none.
			reload();
			d_combo.setSelectedItem(value == null || value.length == 0 || value[0] == null ? NONE : value[0]);
		}
	}

	/** Base of the editors that are their own component and edit their value in place. */
	private abstract static class ALiveEditor<T> extends AValEditor<T> {
		private static final long serialVersionUID = 1L;

		ALiveEditor(Class<?> type) {
			super(type);
		}

		@Override
		public boolean isLive() {
			return true;
		}

		@Override
		public String formatNonLiveValue() {
			return String.valueOf(getValue());
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}
	}

	/**
	 * Tags written as text, separated by commas (as in {@link StrTagsField}); the tags the model
	 * lacks are made when the value is committed (names differing only in case are one tag).
	 */
	private static final class TagsEditor extends ALiveEditor<Set<Tag>> {
		private static final long serialVersionUID = 1L;
		private final StrTagsField d_field = new StrTagsField();

		TagsEditor() {
			// The raw Set class stands for Set<Tag>.
			super(Set.class);
			setLayout(new BorderLayout());
			add(d_field, BorderLayout.CENTER);
		}

		@Override
		protected void loadValue(Set<Tag> value) {
			d_field.setTypedValue(value == null ? null : TagsUtil.tagsAsStrings(value));
		}

		@Override
		protected Set<Tag> saveValue(Mediator md) {
			// Names are parsed from the field's text on save, and the mediator must be a
			// MerlinData, as it is cast to one.
			return TagsUtil.getOrCreateTags(StringTagsUtil.parse(d_field.getText()), (MerlinData) md);
		}
	}

	/**
	 * A speed modifier: its type, of those every selected object takes (a two-way stair takes no
	 * constant speed), and its value (constant or changing over time) edited by a
	 * {@link VariantButton} in the unit of the type. A new type starts as a constant of the initial
	 * number (1 for objects that differ).
	 */
	private static final class SpeedModifierEditor extends ALiveEditor<SpeedModifier> {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts with every type; loadValue narrows the list to the types the selection accepts.
		 */
		private final JComboBox<SpeedModifier.Type> d_type = new JComboBox<>(SpeedModifier.Type.values());
		/**
		 * One button per type, made once and reused; only the current type's button sits in the
		 * centre.
		 */
		private final Map<SpeedModifier.Type, VariantButton<UnitDouble>> d_values = new EnumMap<>(SpeedModifier.Type.class);
		private final MerlinData d_md;

		SpeedModifierEditor(MerlinData md) {
			super(SpeedModifier.class);
			d_md = md;
			setLayout(new BorderLayout(4, 0));
			add(d_type, BorderLayout.WEST);
			for (SpeedModifier.Type t : SpeedModifier.Type.values()) {
				VariantButton<UnitDouble> btn = new VariantButton<>(t.name, new UDVarEditor(MerlinValueFields.udFld(t.unitType)));
				// A change in any button is reported with a null old value.
				btn.addPropertyChangeListener(VariantButton.VALUE, e -> fireValueChanged(null, getValue()));
				d_values.put(t, btn);
			}
			d_type.addActionListener(e -> {
				SpeedModifier old = getValue();
				SpeedModifier.Type t = (SpeedModifier.Type) d_type.getSelectedItem();
				// No type, or the type already held, changes nothing, so reselecting the current
				// type keeps its value.
				if (t == null || old != null && old.type == t)
					return;
				// The new type starts from the old value's initial number: a constant 0.8 becomes
				// a constant 0.8 in the new type's unit. With no old value, it starts at 1.
				double init = old == null ? 1 : VariantUtil.getInitialValue(old.value).getValue();
				setValue(new SpeedModifier(t, new ConstVariant<>(SIUS.newud(init, t.unitType))));
				fireValueChanged(old, getValue());
			});
		}

		@Override
		protected void loadValue(SpeedModifier value) {
			// Offers only the types that every selected object's filter accepts, with objects
			// lacking a filter accepting all. With nothing selected, allMatch is true and every
			// type is offered.
			d_type.setModel(new DefaultComboBoxModel<>(Stream.of(SpeedModifier.Type.values()).filter(t -> d_md.selection.getSelected(IMerlinObj.class).stream()
					.allMatch(o -> o.getWithDetails(SpeedModifier.PROP_TYPE_FILTER).orElse(Filters.acceptAll()).test(t))).toArray(SpeedModifier.Type[]::new)));
			d_type.setSelectedItem(value == null ? null : value.type);
			BorderLayout layout = (BorderLayout) getLayout();
			// The previous type's button is removed first, so a null value leaves the centre
			// empty.
			if (layout.getLayoutComponent(BorderLayout.CENTER) != null)
				remove(layout.getLayoutComponent(BorderLayout.CENTER));
			if (value != null) {
				d_values.get(value.type).setValue(value.value);
				add(d_values.get(value.type), BorderLayout.CENTER);
			}
			revalidate();
			repaint();
		}

		@Override
		protected SpeedModifier saveValue(Mediator md) {
			SpeedModifier val = getValue();
			// The type comes from the current value and the value from that type's button, so
			// edits made in the button are saved.
			return val == null ? null : new SpeedModifier(val.type, d_values.get(val.type).getValue());
		}

	}

	/** A colour, chosen with a colour chooser; the value listeners are told of the choice. */
	private static final class ColorEditor extends AEditor<Color> {
		private final JButton d_btn = new JButton(" ");
		/**
		 * The colour editor keeps its own listeners; addValueListener adds to them.
		 */
		private final PropertyChangeSupport d_listeners = new PropertyChangeSupport(this);
		private Color d_color;

		ColorEditor() {
			super(Color.class);
			d_btn.setPreferredSize(new Dimension(40, 20));
			d_btn.addActionListener(e -> {
				Color old = d_color;
				// The chooser opens on the current colour; cancelling returns null and changes
				// nothing.
				Color c = JColorChooser.showDialog(d_btn, Intl.intl("Color"), d_color);
				if (c != null) {
					setValue(c);
					// A chosen colour marks the editor modified before the listeners hear of it,
					// with the previous colour as the old value.
					setModified(true);
					d_listeners.firePropertyChange(AValEditor.VALUE, old, c);
				}
			});
		}

		@Override
		public void addValueListener(PropertyChangeListener l) {
			d_listeners.addPropertyChangeListener(l);
		}

		@Override
		public JComponent getComponent() {
			return d_btn;
		}

		@Override
		public Color getValue() {
			return d_color;
		}

		@Override
		public void setValue(Color value) {
			d_color = value;
			d_btn.setBackground(value);
		}
	}

	/**
	 * A distribution of values with units, in the compact editor of their unit type: the unit type
	 * of the values the editor is given (of the property's default until it is given one).
	 */
	private static final class DistributedValEditor extends ALiveEditor<IDistributedVal<UnitDouble>> {
		private static final long serialVersionUID = 1L;
		private final String d_name;
		private CompactDistributedValPnl d_pnl;
		/**
		 * Stays -1, with no panel, until a value of a known unit type arrives.
		 */
		private int d_unitType = -1;

		DistributedValEditor(String name, IDistributedVal<UnitDouble> defVal) {
			super(IDistributedVal.class);
			d_name = name;
			setLayout(new BorderLayout());
			showUnitOf(defVal);
		}

		/** Shows the editor of the unit type of the values (drawn once to see their unit). */
		private void showUnitOf(IDistributedVal<UnitDouble> val) {
			// Draws one sample with the fixed seed Random(0) only to read its unit. A null value,
			// an unknown unit type (-1) or the unit type already shown keeps the current panel.
			int type = val == null ? -1 : UnitSystem.getType(val.getValue(new Random(0)).getUnit());
			if (type < 0 || type == d_unitType)
				return;
			d_unitType = type;
			// A new unit type replaces the panel and its listener; the old panel's value is not
			// carried over.
			removeAll();
			d_pnl = new CompactDistributedValPnl(d_name, type, UnitDoubleVR.UNBOUNDED);
			d_pnl.addValueListener(e -> fireValueChanged(null, getValue()));
			add(d_pnl, BorderLayout.CENTER);
			revalidate();
		}

		@Override
		protected void loadValue(IDistributedVal<UnitDouble> value) {
			showUnitOf(value);
			// When neither the default nor any loaded value had a known unit type, there is no
			// panel and the value is not shown.
			if (d_pnl != null)
				d_pnl.setValue(value);
		}

		@Override
		public IDistributedVal<UnitDouble> getValue() {
			// Falls back to AValEditor's own value while no panel exists.
			return d_pnl == null ? super.getValue() : d_pnl.getValue();
		}

		@Override
		protected IDistributedVal<UnitDouble> saveValue(Mediator mediator) {
			return getValue();
		}

	}
}
