/*
 * Builds a Swing editor for a distributed value: a combo box of curve kinds, filtered by a
 * predicate, above a CardLayout panel holding one card of fields per kind. Choosing a kind
 * switches the card and reports an edit, and every committed field value reports one too. getValue
 * rebuilds the curve from the selected kind's fields and converts the values to the stored unit.
 * loadValue fills the fields while d_loading is set, so the listeners do not report those values
 * as edits. The automatic and disabled kinds have no fields and show an empty card.
 */
package merlin.gui.stat;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.DisabledCurve;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Edits a distributed value of a unit type with all its parameters: the kind (constant, uniform,
 * normal, log-normal, ...) and, below, the fields of that kind. Values are shown in the display
 * unit of the type and kept in its SI unit.
 */
public class VerboseDistributedValEditor extends AValEditor<IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = 1L;

	private final int d_unitType;
	private final List<Class<?>> d_types = new ArrayList<>();
	private final JComboBox<Class<?>> d_typeCombo;
	private final CardLayout d_cards = new CardLayout();
	private final JPanel d_cardPanel = new JPanel(d_cards);
	/**
	 * The unit the value fields show and parse in; their formatters ask for it each time, so
	 * loadValue reassigning it changes every field at once.
	 */
	private Unit<?> d_unit;
	/**
	 * Set while loadValue fills the fields, so edited() neither marks the editor modified nor
	 * fires a change for values that came from the model.
	 */
	private boolean d_loading;

	/**
	 * These fields hold values with units in d_unit; the log-normal location and scale below are
	 * plain numbers.
	 */
	private final ValueField<UnitDouble> d_const, d_uniMin, d_uniMax, d_normMean, d_normSd, d_normMin, d_normMax, d_logMin, d_logMax;
	private final ValueField<Double> d_logLoc, d_logScale;

	/** includeSpecial: also offer the automatic and disabled values. */
	public VerboseDistributedValEditor(int unitType, boolean includeSpecial) {
		// With includeSpecial every kind in CURVE_TYPES is accepted, which adds the automatic and
		// disabled kinds; without it only the four standard distributions are. Values are
		// unbounded.
		this(unitType, UnitDoubleVR.UNBOUNDED, includeSpecial ? t -> true : guiCurveUtil.STANDARD_CURVES);
	}

	/** Offers the kinds types accepts; the values of the distribution must be in range. */
	public VerboseDistributedValEditor(int unitType, UnitDoubleVR range, Predicate<Class<?>> types) {
		super(IDistributedVal.class);
		d_unitType = unitType;
		d_unit = MerlinUtil.getDisplayUnitSupplier().apply(unitType);
		// Keeps the order of CURVE_TYPES, so the combo lists the accepted kinds in that order.
		for (Class<?> t : guiCurveUtil.CURVE_TYPES)
			if (types.test(t))
				d_types.add(t);
		d_typeCombo = new JComboBox<>(d_types.toArray(new Class<?>[0]));
		d_typeCombo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				// Shows the translated kind name rather than the class, and a blank for a null
				// item.
				return super.getListCellRendererComponent(list, value instanceof Class<?> c ? guiCurveUtil.getTypeName(c) : "", index, sel, focus);
			}
		});

		d_const = valueFld(range);
		d_uniMin = valueFld(range);
		d_uniMax = valueFld(range);
		d_normMean = valueFld(range);
		// The standard deviation is a spread, not a value of the distribution, so it is not held
		// to range; it must only be non-negative.
		d_normSd = valueFld(v -> v != null && v.getValue() >= 0);
		d_normMin = valueFld(range);
		d_normMax = valueFld(range);
		d_logMin = valueFld(range);
		d_logMax = valueFld(range);
		// The location is the mean of ln and may be negative; the scale, a deviation, may not.
		d_logLoc = numberFld(v -> v != null);
		d_logScale = numberFld(v -> v != null && v >= 0);

		addCard(ConstantCurve.class, Intl.intl("Value:"), d_const);
		addCard(UniformCurve.class, Intl.intl("Min:"), d_uniMin, Intl.intl("Max:"), d_uniMax);
		addCard(StdNormCurve.class, Intl.intl("Mean:"), d_normMean, Intl.intl("Std. Dev.:"), d_normSd, Intl.intl("Min:"), d_normMin,
				Intl.intl("Max:"), d_normMax);
		addCard(LogNormCurve.class, Intl.intl("Location (mean of ln):"), d_logLoc, Intl.intl("Scale (std. dev. of ln):"), d_logScale,
				Intl.intl("Min:"), d_logMin, Intl.intl("Max:"), d_logMax);
		// The card named "" is an empty panel; showCard shows it for the automatic and disabled
		// kinds and when nothing is selected.
		d_cardPanel.add(new JPanel(), "");

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Distribution:"), d_typeCombo);
		gb.addFilledRow(d_cardPanel);
		gb.finalizeRows();

		// A change of kind switches the card and reports the value, which is null until the new
		// kind's fields all hold values.
		d_typeCombo.addActionListener(e -> {
			showCard();
			edited();
		});
		showCard();
	}

	private ValueField<UnitDouble> valueFld(Predicate<? super UnitDouble> filter) {
		// The supplier reads d_unit at each format or parse instead of fixing the unit when the
		// field is made.
		ValueField<UnitDouble> fld = new ValueField<>(new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(() -> d_unit))), null);
		fld.setColumns(8);
		fld.setFilter(filter);
		fld.addPropertyChangeListener("value", e -> edited());
		return fld;
	}

	private ValueField<Double> numberFld(Predicate<? super Double> filter) {
		ValueField<Double> fld = ValueFields.fld(Double.class);
		fld.setColumns(8);
		fld.setFilter(filter);
		fld.addPropertyChangeListener("value", e -> edited());
		return fld;
	}

	private void addCard(Class<?> type, Object... labelsAndFields) {
		guiPanel card = new guiPanel();
		GridBagHelper gb = new GridBagHelper(card);
		// The arguments alternate label text and component, so their count must be even.
		for (int i = 0; i < labelsAndFields.length; i += 2)
			gb.addRow(new guiLabel((String) labelsAndFields[i]), labelsAndFields[i + 1]);
		gb.finalizeRows();
		// Each card is named by its kind's class name, the name showCard looks up.
		d_cardPanel.add(card, type.getName());
	}

	private void showCard() {
		Object t = d_typeCombo.getSelectedItem();
		// For example, selecting UniformCurve shows the card named by its class name, while
		// AutoCurve, DisabledCurve or no selection shows the empty card.
		d_cards.show(d_cardPanel, t instanceof Class<?> c && c != AutoCurve.class && c != DisabledCurve.class ? c.getName() : "");
		revalidate();
		repaint();
	}

	private void edited() {
		if (d_loading)
			return;
		setModified(true);
		// The fired value may be null while the fields do not make a curve.
		fireValueChanged(null, getValue());
	}

	/** The unit values are kept in: the SI unit of the type, or the shown unit when they differ in kind. */
	private Unit<?> storeUnit() {
		// If the shown unit is of the type's kind, values are kept in SI; if loadValue adopted a
		// unit of another kind, values stay in that unit, since they cannot be converted to SI.
		Unit<?> si = SIUS.unit(d_unitType);
		return si.isCompatible(d_unit) ? si : d_unit;
	}

	private UnitDouble stored(ValueField<UnitDouble> fld) {
		UnitDouble v = fld.getValue();
		// An empty field gives null, which makes getValue return null.
		return v == null ? null : v.convert(storeUnit());
	}

	/** The value the fields hold; null while they do not make one. */
	@Override
	public IDistributedVal<UnitDouble> getValue() {
		// Each kind returns null as soon as one of its fields is empty or its minimum compares
		// above its maximum; for example, a uniform minimum of 5 and maximum of 3 gives null,
		// while equal bounds are accepted.
		Object t = d_typeCombo.getSelectedItem();
		if (t == ConstantCurve.class) {
			UnitDouble v = stored(d_const);
			return v == null ? null : new ConstantCurve<>(v);
		}
		if (t == UniformCurve.class) {
			UnitDouble min = stored(d_uniMin), max = stored(d_uniMax);
			return min == null || max == null || min.compareTo(max) > 0 ? null : new UniformCurve(min, max);
		}
		if (t == StdNormCurve.class) {
			UnitDouble mean = stored(d_normMean), sd = stored(d_normSd), min = stored(d_normMin), max = stored(d_normMax);
			return mean == null || sd == null || min == null || max == null || min.compareTo(max) > 0 ? null : new StdNormCurve(min, max, mean, sd);
		}
		if (t == LogNormCurve.class) {
			Double loc = d_logLoc.getValue(), scale = d_logScale.getValue();
			UnitDouble min = stored(d_logMin), max = stored(d_logMax);
			// Location and scale are wrapped as dimensionless values.
			return loc == null || scale == null || min == null || max == null || min.compareTo(max) > 0 ? null
					: new LogNormCurve(min, max, new UnitDouble(loc, Unit.ONE), new UnitDouble(scale, Unit.ONE));
		}
		// The automatic and disabled kinds carry only the unit, so they never give null.
		if (t == AutoCurve.class)
			return new AutoCurve(storeUnit());
		if (t == DisabledCurve.class)
			return new DisabledCurve(storeUnit());
		// Reached only when nothing is selected, as when the predicate accepted no kind.
		return null;
	}

	@Override
	protected void loadValue(IDistributedVal<UnitDouble> value) {
		d_loading = true;
		try {
			// Resets to the display unit on each load, then adopts the unit of the curve's minimum
			// when it is of another kind, so the fields can show those values.
			d_unit = MerlinUtil.getDisplayUnitSupplier().apply(d_unitType);
			if (value instanceof ICurve c && c.getMin() != null && !c.getMin().getUnit().isCompatible(d_unit))
				d_unit = c.getMin().getUnit();
			// A null value or one of a kind not offered leaves the selection unchanged, and the
			// fields of other kinds keep their earlier entries.
			if (value != null && d_types.contains(value.getClass()))
				d_typeCombo.setSelectedItem(value.getClass());
			if (value instanceof ConstantCurve<?> c)
				d_const.setValue(c.getValue());
			else if (value instanceof UniformCurve u) {
				d_uniMin.setValue(u.getMin());
				d_uniMax.setValue(u.getMax());
			}
			else if (value instanceof StdNormCurve n) {
				d_normMean.setValue(n.getMean());
				d_normSd.setValue(n.getStdDev());
				d_normMin.setValue(n.getMin());
				d_normMax.setValue(n.getMax());
			}
			else if (value instanceof LogNormCurve l) {
				d_logLoc.setValue(l.getLoc().getValueNoUnit());
				d_logScale.setValue(l.getScale().getValueNoUnit());
				d_logMin.setValue(l.getMin());
				d_logMax.setValue(l.getMax());
			}
			// Shows the card even when the selection did not change, so the event guarded by
			// d_loading is not needed to switch it.
			showCard();
		}
		finally {
			// Cleared in finally so a failing setValue cannot leave the editor reporting no edits.
			d_loading = false;
		}
	}

	@Override
	protected IDistributedVal<UnitDouble> saveValue(Mediator mediator) {
		return getValue();
	}

	/** The fields must hold values, and no minimum may be above its maximum. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify))
			return false;
		// Null covers an empty field, a minimum above its maximum, and no selected kind.
		if (getValue() == null) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Each value must be entered, and no minimum may be above its maximum."));
			return false;
		}
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_typeCombo.setEnabled(enabled);
		// Covers the fields of every card, not just the one shown.
		for (ValueField<?> f : List.of(d_const, d_uniMin, d_uniMax, d_normMean, d_normSd, d_normMin, d_normMax, d_logMin, d_logMax, d_logLoc, d_logScale))
			f.setEnabled(enabled);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return guiCurveUtil.format(getValue());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
