package merlin.data.property;

import java.awt.FlowLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.gui.ObjSources;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.framework.property.IPropComparisonEd;
import thunderheadeng.gui.framework.property.IPropComparisonEditorSupplier;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.ObjComboBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * The comparison editors that searches use to test property values: each shows an operator and
 * the value to compare with, and gives the test they describe.
 */
public final class PropComparisons {
	private PropComparisons() {
	}

	public static <T> Factory<T> factory() {
		return new Factory<>();
	}

	/** Gives the objects a comparison offers, from the model. */
	@FunctionalInterface
	public interface ObjSrcSupplier<T> {
		public ObjSource<T> get(MerlinData md);
	}

	/** Makes the component that chooses several objects of a source. */
	@FunctionalInterface
	public interface MultiChooserSupplier<T> {
		public ObjsChooser<T> get(MerlinData md);
	}

	/** The 3D models of the type, with null shown by the name. */
	public static ObjSrcSupplier<IAvatar> getAvatarSrc(ResourceAvatar.Type type, String nullName) {
		return md -> ObjSources.getAvatars(type, nullName);
	}

	/**
	 * Makes comparison editors of values of type T (the property's type); the comparisons read the
	 * values as the kind each describes.
	 */
	public static final class Factory<T> {
		/** Text that contains, equals, starts or ends with the entered text, ignoring case. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> string() {
			return typed((panel, md) -> new StringEd());
		}

		/** Text that is or is not one of the given texts. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> stringOptions(Supplier<? extends Collection<String>> options) {
			return typed((panel, md) -> new OptionsEd<>(new ArrayList<>(options.get()), String::valueOf));
		}

		/** A value that is or is not the chosen one of the given values. */
		@SafeVarargs
		public final <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> options(E... values) {
			return typed((panel, md) -> new OptionsEd<>(List.of(values), PropComparisons::label));
		}

		/** A value over time that starts as, is at some time or is never the chosen one of the given values. */
		@SafeVarargs
		public final <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> optionsVariant(E... values) {
			return typed((panel, md) -> new VariantEd<>(List.of(values), PropComparisons::label));
		}

		/** A value over time that starts as, is at some time or is never true or false, with the given names. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> booleanVariant(String trueName, String falseName) {
			return typed((panel, md) -> new VariantEd<>(List.of(true, false), b -> b ? trueName : falseName));
		}

		/** A flag that is true or false. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> booleanTrueFalse() {
			return booleanCustom(Intl.intl("is True"), Intl.intl("is False"));
		}

		/** A flag that is true or false, the two choices named as given. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> booleanCustom(String trueName, String falseName) {
			return typed((panel, md) -> new BooleanEd(trueName, falseName));
		}

		/** A whole number compared with the entered one. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> integer() {
			return typed((panel, md) -> new NumberEd<>(Number.class, ValueFields.fld(Integer.class),
					(a, b) -> Long.compare(a.longValue(), b.longValue())));
		}

		/** A number compared with the entered one. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> dbl() {
			return typed((panel, md) -> new NumberEd<>(Number.class, ValueFields.fld(Double.class),
					(a, b) -> compare(a.doubleValue(), b.doubleValue())));
		}

		/** A value with a unit compared with the entered one, entered in the display unit of the unit type. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> unitdouble(int unitType) {
			return typed((panel, md) -> new NumberEd<>(UnitDouble.class, new guiUnitDoubleField(md.getUnitSystem().getUnit(unitType)),
					(a, b) -> compare(a.getValue(b.getUnit()), b.getValue())));
		}

		/** A point one of whose coordinates is compared with the entered value, in the display unit of the unit type. */
		public IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> unitPoint3D(int unitType) {
			return typed((panel, md) -> new PointEd(md.getUnitSystem().getUnit(unitType)));
		}

		/**
		 * The smallest or largest value a distribution (of values of type V) gives, compared with
		 * the entered value in the display unit of the unit type.
		 */
		public <V> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> distributedValue(int unitType) {
			return typed((panel, md) -> new DistributionEd(md.getUnitSystem().getUnit(unitType)));
		}

		/** The value converted by the function, compared by the other comparison. */
		public <To, From> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, From> convert(Function<From, To> convert,
				IPropComparisonEditorSupplier<MerlinData, ?, ? super To> comparison) {
			return (panel, md) -> {
				IPropComparisonEd<?, ? super To> ed = comparison.get(panel, md);
				return new IPropComparisonEd<>() {
					@Override
					public JComponent getComponent() {
						return ed.getComponent();
					}

					@Override
					public Predicate<From> getTest() {
						Predicate<? super To> test = ed.getTest();
						return v -> test.test(v == null ? null : convert.apply(v));
					}
				};
			};
		}

		/** An object (of type E) that is or is not the chosen one of the source. */
		public <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> singleObj(Function<MerlinData, ObjSource<E>> src) {
			return typed((panel, md) -> new SingleObjEd<>(new ObjComboBox<>(md, src.apply(md), null), null, null));
		}

		/**
		 * An object that is or is not the one chosen in the combo box, or one of those chosen in the
		 * multiple chooser (when given); filter limits the objects offered (null for all).
		 */
		public <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> singleObj(ObjSrcSupplier<E> src,
				Function<MerlinData, ? extends JComboBox<E>> newCombo, MultiChooserSupplier<E> multiChooser, Predicate<? super E> filter) {
			return typed((panel, md) -> {
				JComboBox<E> combo = newCombo != null ? newCombo.apply(md) : new ObjComboBox<>(md, src.get(md), null);
				return new SingleObjEd<>(combo, multiChooser == null ? null : multiChooser.get(md), filter);
			});
		}

		/** A chooser of several objects of the source. */
		public <E> MultiChooserSupplier<E> getMultiChooser(ObjSrcSupplier<E> src) {
			return md -> new ObjsChooser<>(src.get(md));
		}

		/** A set of objects (of type E) that contains or does not contain the chosen object, or is empty. */
		public <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> multiObj(Function<MerlinData, ObjSource<E>> src) {
			return typed((panel, md) -> new ObjSetEd<E>(new ObjComboBox<>(md, src.apply(md), null), PropComparisons::collectionObjs));
		}

		/** A distribution of objects (of type E) that can or cannot give the chosen object. */
		public <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> objUrn(Function<MerlinData, ObjSource<E>> src) {
			return typed((panel, md) -> new ObjSetEd<E>(new ObjComboBox<>(md, src.apply(md), null), PropComparisons::urnObjs));
		}

		/** A filter that accepts or rejects the chosen object (of type E). */
		public <E> IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> objsFilter(Function<MerlinData, ObjSource<E>> src) {
			return typed((panel, md) -> new ObjsFilterEd<>(new ObjComboBox<>(md, src.apply(md), null)));
		}

		/** The editors read the values as the kind they compare; values of another kind fail the test. */
		@SuppressWarnings("unchecked")
		private IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T> typed(IPropComparisonEditorSupplier<MerlinData, IMerlinObj, ?> s) {
			return (IPropComparisonEditorSupplier<MerlinData, IMerlinObj, T>) s;
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String label(Object value) {
		if (value instanceof ILabeled l)
			return l.getName();
		if (value instanceof ILabeledEnum l)
			return l.getName();
		return String.valueOf(value);
	}

	private static int compare(double a, double b) {
		double tol = 1e-9 * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
		return Math.abs(a - b) <= tol ? 0 : Double.compare(a, b);
	}

	/** The objects an urn can give (those with a weight above zero); none when the value is not an urn. */
	private static Set<Object> urnObjs(Object value) {
		Set<Object> objs = new LinkedHashSet<>();
		if (value instanceof IUrn<?> urn)
			for (Map.Entry<?, Double> e : urn.getWeights().entrySet())
				if (e.getValue() != null && e.getValue() > 0)
					objs.add(e.getKey());
		return objs;
	}

	/** The members of a collection; none when the value is not one. */
	private static Set<Object> collectionObjs(Object value) {
		return value instanceof Collection<?> c ? new LinkedHashSet<>(c) : Set.of();
	}

	/** Reads the text typed into the field; null when it is empty or not valid. */
	private static <V> V fieldValue(ValueField<V> fld) {
		try {
			if (fld.getText().trim().isEmpty())
				return null;
			fld.commitEdit();
		}
		catch (ParseException e) {
			return null;
		}
		return fld.getValue();
	}

	/** An editor with an operator combo box and the components that follow it; it tests values of any type. */
	private abstract static class AEd implements IPropComparisonEd<IMerlinObj, Object> {
		protected final guiPanel d_panel = new guiPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		protected final guiComboBox<String> d_op;

		AEd(String... ops) {
			d_op = new guiComboBox<>(ops);
			d_panel.add(d_op);
		}

		protected int op() {
			return d_op.getSelectedIndex();
		}

		@Override
		public JComponent getComponent() {
			return d_panel;
		}
	}

	/** The operators comparing numbers: less, at most, equal, not equal, at least, greater. */
	private static final String[] NUM_OPS = { "<", "\u2264", "=", "\u2260", "\u2265", ">" };

	private static boolean numTest(int op, int cmp) {
		switch (op) {
			case 0:
				return cmp < 0;
			case 1:
				return cmp <= 0;
			case 2:
				return cmp == 0;
			case 3:
				return cmp != 0;
			case 4:
				return cmp >= 0;
			default:
				return cmp > 0;
		}
	}

	private static final class StringEd extends AEd {
		private final JTextField d_text = new JTextField(12);

		StringEd() {
			super(Intl.intl("contains"), Intl.intl("equals"), Intl.intl("starts with"), Intl.intl("ends with"));
			d_panel.add(d_text);
		}

		@Override
		public Predicate<Object> getTest() {
			String t = d_text.getText().toLowerCase();
			int op = op();
			return s -> {
				String v = s == null ? "" : s.toString().toLowerCase();
				return op == 0 ? v.contains(t) : op == 1 ? v.equals(t) : op == 2 ? v.startsWith(t) : v.endsWith(t);
			};
		}
	}

	private static final class OptionsEd<E> extends AEd {
		private final guiComboBox<E> d_value;

		OptionsEd(List<E> values, Function<? super E, String> label) {
			super(Intl.intl("is"), Intl.intl("is not"));
			d_value = new guiComboBox<>(values);
			d_value.setRenderer(new LabelRenderer<>(label));
			d_panel.add(d_value);
		}

		@Override
		public Predicate<Object> getTest() {
			E val = d_value.getSelectedItem();
			boolean is = op() == 0;
			return v -> Objects.equals(v, val) == is;
		}
	}

	private static final class VariantEd<E> extends AEd {
		private final guiComboBox<E> d_value;

		VariantEd(List<E> values, Function<? super E, String> label) {
			super(Intl.intl("initially is"), Intl.intl("is at some time"), Intl.intl("is never"));
			d_value = new guiComboBox<>(values);
			d_value.setRenderer(new LabelRenderer<>(label));
			d_panel.add(d_value);
		}

		@Override
		public Predicate<Object> getTest() {
			E val = d_value.getSelectedItem();
			int op = op();
			return v -> {
				if (!(v instanceof IVariant<?> var))
					return op == 2;
				if (op == 0)
					return Objects.equals(VariantUtil.getInitialValue(var), val);
				boolean some = false;
				for (DiscreteVariant.Entry<?> e : VariantUtil.getDiscreteValues(var, true))
					some |= Objects.equals(e.val, val);
				return op == 1 ? some : !some;
			};
		}
	}

	private static final class BooleanEd extends AEd {
		BooleanEd(String trueName, String falseName) {
			super(trueName, falseName);
		}

		@Override
		public Predicate<Object> getTest() {
			Boolean want = op() == 0;
			return want::equals;
		}
	}

	private static final class NumberEd<V> extends AEd {
		private final Class<V> d_type;
		private final ValueField<? extends V> d_value;
		private final java.util.Comparator<V> d_compare;

		NumberEd(Class<V> type, ValueField<? extends V> value, java.util.Comparator<V> compare) {
			super(NUM_OPS);
			d_type = type;
			d_value = value;
			d_value.setColumns(8);
			d_compare = compare;
			d_panel.add(d_value);
		}

		@Override
		public Predicate<Object> getTest() {
			V val = fieldValue(d_value);
			int op = op();
			return v -> d_type.isInstance(v) && val != null && numTest(op, d_compare.compare(d_type.cast(v), val));
		}
	}

	private static final class PointEd extends AEd {
		private final guiComboBox<String> d_coord = new guiComboBox<>(new String[] { "X", "Y", "Z" });
		private final guiUnitDoubleField d_value;

		PointEd(Unit unit) {
			super(NUM_OPS);
			d_value = new guiUnitDoubleField(unit);
			d_panel.remove(d_op);
			d_panel.add(d_coord);
			d_panel.add(d_op);
			d_panel.add(d_value);
		}

		@Override
		public Predicate<Object> getTest() {
			UnitDouble val = fieldValue(d_value);
			int coord = d_coord.getSelectedIndex();
			int op = op();
			return v -> {
				if (!(v instanceof UnitPoint3D p) || val == null)
					return false;
				UnitDouble c = coord == 0 ? p.xu() : coord == 1 ? p.yu() : p.zu();
				return numTest(op, compare(c.getValue(val.getUnit()), val.getValue()));
			};
		}
	}

	private static final class DistributionEd extends AEd {
		private final guiComboBox<String> d_bound = new guiComboBox<>(new String[] { Intl.intl("Minimum"), Intl.intl("Maximum") });
		private final guiUnitDoubleField d_value;

		DistributionEd(Unit unit) {
			super(NUM_OPS);
			d_value = new guiUnitDoubleField(unit);
			d_panel.remove(d_op);
			d_panel.add(d_bound);
			d_panel.add(d_op);
			d_panel.add(d_value);
		}

		@Override
		public Predicate<Object> getTest() {
			UnitDouble val = fieldValue(d_value);
			boolean min = d_bound.getSelectedIndex() == 0;
			int op = op();
			return dist -> {
				UnitDouble bound = bound(dist, min);
				return bound != null && val != null && numTest(op, compare(bound.getValue(val.getUnit()), val.getValue()));
			};
		}

		/** The smallest or largest value the distribution gives, or null when it gives no values with units. */
		private static UnitDouble bound(Object dist, boolean min) {
			if (dist instanceof ICurve curve)
				return min ? curve.getMin() : curve.getMax();
			UnitDouble best = null;
			for (Object o : urnObjs(dist))
				if (o instanceof UnitDouble ud && (best == null || (min ? ud.compareTo(best) < 0 : ud.compareTo(best) > 0)))
					best = ud;
			return best;
		}
	}

	private static final class SingleObjEd<E> extends AEd {
		private final JComboBox<E> d_value;
		private final ObjsChooser<E> d_multi;

		SingleObjEd(JComboBox<E> value, ObjsChooser<E> multi, Predicate<? super E> filter) {
			super(multi == null ? new String[] { Intl.intl("is"), Intl.intl("is not") }
					: new String[] { Intl.intl("is"), Intl.intl("is not"), Intl.intl("is one of"), Intl.intl("is none of") });
			d_value = value;
			d_multi = multi;
			if (filter != null && value instanceof guiComboBox<E> cb)
				cb.setSelectionFilter(filter);
			d_panel.add(d_value);
			if (multi != null) {
				multi.setFilter(filter);
				d_panel.add(multi);
				multi.setVisible(false);
				d_op.addActionListener(e -> {
					boolean many = op() >= 2;
					d_value.setVisible(!many);
					multi.setVisible(many);
					d_panel.revalidate();
				});
			}
		}

		@Override
		public Predicate<Object> getTest() {
			int op = op();
			if (op >= 2) {
				Set<E> chosen = d_multi.getChosen();
				return v -> chosen.contains(v) == (op == 2);
			}
			Object val = d_value.getSelectedItem();
			return v -> Objects.equals(v, val) == (op == 0);
		}
	}

	private static final class ObjSetEd<E> extends AEd {
		private final ObjComboBox<E> d_value;
		private final Function<Object, Set<Object>> d_objs;

		ObjSetEd(ObjComboBox<E> value, Function<Object, Set<Object>> objs) {
			super(Intl.intl("contains"), Intl.intl("does not contain"), Intl.intl("contains only"), Intl.intl("is empty"));
			d_value = value;
			d_objs = objs;
			d_panel.add(d_value);
			d_op.addActionListener(e -> d_value.setEnabled(op() != 3));
		}

		@Override
		public Predicate<Object> getTest() {
			E val = d_value.getSelectedItem();
			int op = op();
			return v -> {
				Set<Object> objs = d_objs.apply(v);
				switch (op) {
					case 0:
						return objs.contains(val);
					case 1:
						return !objs.contains(val);
					case 2:
						return objs.size() == 1 && objs.contains(val);
					default:
						return objs.isEmpty();
				}
			};
		}
	}

	private static final class ObjsFilterEd<E> extends AEd {
		private final ObjComboBox<E> d_value;

		ObjsFilterEd(ObjComboBox<E> value) {
			super(Intl.intl("accepts"), Intl.intl("rejects"));
			d_value = value;
			d_panel.add(d_value);
		}

		@Override
		@SuppressWarnings("unchecked")
		public Predicate<Object> getTest() {
			E val = d_value.getSelectedItem();
			boolean accepts = op() == 0;
			return v -> v instanceof ObjsFilter<?> f && ((ObjsFilter<E>) f).test(val) == accepts;
		}
	}

	/** Shows each value of a list by its label. */
	private static final class LabelRenderer<E> extends javax.swing.DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;
		private final Function<? super E, String> d_label;

		LabelRenderer(Function<? super E, String> label) {
			d_label = label;
		}

		@Override
		@SuppressWarnings("unchecked")
		public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, value == null ? "" : d_label.apply((E) value), index, isSelected, cellHasFocus);
		}
	}

	/** A list of the objects of a source in which several can be chosen. */
	public static final class ObjsChooser<E> extends JScrollPane {
		private static final long serialVersionUID = 1L;
		private final ObjSource<E> d_source;
		private final JList<E> d_list = new JList<>();

		public ObjsChooser(ObjSource<E> source) {
			d_source = source;
			d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			d_list.setVisibleRowCount(4);
			d_list.setCellRenderer(new LabelRenderer<E>(o -> source.format(o, true)));
			setViewportView(d_list);
			setFilter(null);
		}

		/** Offers only the objects that pass the filter (all when null). */
		@SuppressWarnings("unchecked")
		public void setFilter(Predicate<? super E> filter) {
			List<E> objs = new ArrayList<>();
			for (E o : d_source.getObjs())
				if (filter == null || filter.test(o))
					objs.add(o);
			d_list.setListData((E[]) objs.toArray());
		}

		/** The chosen objects. */
		public Set<E> getChosen() {
			return new LinkedHashSet<>(d_list.getSelectedValuesList());
		}
	}
}
