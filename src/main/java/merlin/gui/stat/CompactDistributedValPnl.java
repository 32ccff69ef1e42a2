/*
 * Edits one distributed value of a unit type in a single row. The row holds a combo of the offered
 * kinds, a number field shown for a constant or for no value, and a button that summarizes the
 * other kinds and opens the full editor. The panel keeps the value in d_current. Every change from
 * the widgets goes through edited, which shows the value and fires a change only when it differs.
 * show redraws the widgets under the d_loading flag, so its own updates are not read back as
 * edits. Picking a new kind builds a starting value from the center of the old one.
 */
package merlin.gui.stat;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.DefaultFormatterFactory;

import merlin.data.stat.AutoCurve;
import merlin.data.stat.DisabledCurve;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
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
 * Edits a distributed value of a unit type in one row: the kind, then the value itself for a
 * constant, or a summary that opens the full editor in a dialog for the kinds with several
 * parameters. A null value (such as the differing values of several objects) shows no kind.
 */
public class CompactDistributedValPnl extends AValEditor<IDistributedVal<UnitDouble>> {
	private static final long serialVersionUID = 1L;

	private final String d_title;
	private final int d_unitType;
	private final UnitDoubleVR d_range;
	/**
	 * Chooses which curve classes the combo offers; it is also passed to the full editor, so the
	 * dialog offers the same kinds.
	 */
	private final Predicate<Class<?>> d_types;
	private final JComboBox<Class<?>> d_typeCombo;
	private final ValueField<UnitDouble> d_constFld;
	private final HTMLBtn d_summaryBtn = new HTMLBtn("");
	/**
	 * The value shown, or null for none; getValue and saveValue return it as it stands.
	 */
	private IDistributedVal<UnitDouble> d_current;
	/**
	 * True while show updates the widgets, so their listeners skip the changes show makes itself.
	 */
	private boolean d_loading;

	/** Offers the constant, uniform, normal and log-normal distributions. */
	public CompactDistributedValPnl(String title, int unitType, UnitDoubleVR range) {
		this(title, unitType, range, guiCurveUtil.STANDARD_CURVES);
	}

	/** Offers the kinds types accepts; the values of the distribution must be in range. */
	public CompactDistributedValPnl(String title, int unitType, UnitDoubleVR range, Predicate<Class<?>> types) {
		super(IDistributedVal.class);
		d_title = title;
		d_unitType = unitType;
		d_range = range;
		d_types = types;
		// Keeps the order of CURVE_TYPES and drops the kinds the predicate rejects.
		List<Class<?>> offered = new ArrayList<>();
		for (Class<?> t : guiCurveUtil.CURVE_TYPES)
			if (types.test(t))
				offered.add(t);
		d_typeCombo = new JComboBox<>(offered.toArray(new Class<?>[0]));
		d_typeCombo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(list, value instanceof Class<?> c ? guiCurveUtil.getTypeName(c) : "", index, sel, focus);
			}
		});
		// A combo built from an array selects its first item, so this clears the selection to
		// match the start with no value.
		d_typeCombo.setSelectedIndex(-1);
		// The field shows the value in the display unit of the unit type, read through a supplier;
		// toStored turns what is typed back into the store unit.
		d_constFld = new ValueField<>(
				new DefaultFormatterFactory(new guiFormattedFld.Formatter<>(new UnitDoubleFormat(() -> MerlinUtil.getDisplayUnitSupplier().apply(unitType)))),
				null);
		d_constFld.setColumns(8);
		d_constFld.setFilter(range);
		setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
		add(d_typeCombo);
		add(d_constFld);
		add(d_summaryBtn);

		d_typeCombo.addActionListener(e -> {
			if (!d_loading)
				typePicked();
		});
		// A null value, as from an emptied field, is ignored rather than made into a constant.
		d_constFld.addPropertyChangeListener("value", e -> {
			if (!d_loading && d_constFld.getValue() != null)
				edited(new ConstantCurve<>(toStored(d_constFld.getValue())));
		});
		// Reopens the full editor on the current value; a cancel leaves that value unchanged.
		d_summaryBtn.addActionListener(e -> editInDialog(d_current));
		// Starts with no kind chosen and only the empty number field visible.
		show(null);
	}

	private Unit<?> storeUnit() {
		return SIUS.unit(d_unitType);
	}

	/**
	 * Converts to the store unit of the unit type when the units are compatible; otherwise the
	 * value is kept as it is.
	 */
	private UnitDouble toStored(UnitDouble v) {
		return v.getUnit().isCompatible(storeUnit()) ? v.convert(storeUnit()) : v;
	}

	/** The middle of the value's range, as a start for a value of another kind; 0 for none. */
	private UnitDouble center(IDistributedVal<UnitDouble> val) {
		if (val instanceof ConstantCurve<?> c)
			return c.getValue();
		if (val instanceof StdNormCurve n)
			return n.getMean();
		// For a range curve, takes the midpoint, with the max converted into the min's unit: min 2
		// and max 6 give 4. Auto and disabled curves fall through to the last case.
		if (val instanceof ICurve c && c.getMin() != null && !(val instanceof AutoCurve) && !(val instanceof DisabledCurve))
			return new UnitDouble((c.getMin().getValue() + c.getMax().getValue(c.getMin().getUnit())) / 2, c.getMin().getUnit());
		return new UnitDouble(0.0, storeUnit());
	}

	/** A value of the picked kind made from the current one; the kinds with several parameters are then edited in the dialog. */
	private void typePicked() {
		Class<?> t = (Class<?>) d_typeCombo.getSelectedItem();
		// Does nothing when the combo is cleared or when the picked kind is the one already held.
		if (t == null || (d_current != null && d_current.getClass() == t))
			return;
		UnitDouble c = center(d_current);
		// Constant, auto and disabled values are complete at once and are applied directly.
		if (t == ConstantCurve.class)
			edited(new ConstantCurve<>(c));
		else if (t == AutoCurve.class)
			edited(new AutoCurve(c.getUnit()));
		else if (t == DisabledCurve.class)
			edited(new DisabledCurve(c.getUnit()));
		else {
			// The other kinds start collapsed on the center, such as a uniform curve from 4 to 4,
			// and are finished in the dialog. The log-normal curve takes the natural log of a
			// positive center, else 0, as its third argument.
			IDistributedVal<UnitDouble> start;
			if (t == UniformCurve.class)
				start = new UniformCurve(c, c);
			else if (t == StdNormCurve.class)
				start = new StdNormCurve(c, c, c, new UnitDouble(0.0, c.getUnit()));
			else
				start = new LogNormCurve(c, c, new UnitDouble(c.getValue() > 0 ? Math.log(c.getValue()) : 0.0, Unit.ONE), new UnitDouble(0.0, Unit.ONE));
			// A cancelled dialog puts the combo back to the kind of the value still held.
			if (!editInDialog(start))
				show(d_current);
		}
	}

	/** Edits the value in the full editor; false when the dialog is cancelled. */
	private boolean editInDialog(IDistributedVal<UnitDouble> start) {
		// Builds a new full editor each time, limited to the same unit type, range and kinds.
		VerboseDistributedValEditor editor = new VerboseDistributedValEditor(d_unitType, d_range, d_types);
		editor.setValue(start);
		editor.setModified(false);
		guiDialog dlg = new guiDialog(guiUtil.getWindow(this), d_title, guiDialog.IDOK | guiDialog.IDCANCEL);
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		editor.add(gb);
		gb.nextRow();
		if (dlg.doModal() != guiDialog.IDOK)
			return false;
		// commit may return null; the value then stays unchanged even though the dialog was
		// accepted.
		IDistributedVal<UnitDouble> val = editor.commit(null);
		if (val != null)
			edited(val);
		return true;
	}

	private void edited(IDistributedVal<UnitDouble> val) {
		IDistributedVal<UnitDouble> old = d_current;
		show(val);
		// Equal values neither mark the panel modified nor fire a change, so reapplying the same
		// value has no effect.
		if (!Objects.equals(old, val)) {
			setModified(true);
			fireValueChanged(old, val);
		}
	}

	/** Shows the value: its kind, and its number or summary. */
	private void show(IDistributedVal<UnitDouble> val) {
		d_current = val;
		// Set before the widgets change and cleared in finally, so an exception cannot leave the
		// listeners muted.
		d_loading = true;
		try {
			if (val == null)
				d_typeCombo.setSelectedIndex(-1);
			else
				d_typeCombo.setSelectedItem(val.getClass());
			boolean constant = val instanceof ConstantCurve<?>;
			// The number field also shows when there is no value, so typing a number turns a
			// missing or mixed value into a constant.
			d_constFld.setVisible(constant || val == null);
			d_constFld.setValue(constant ? ((ConstantCurve<?>) val).getValue() : null);
			// Only kinds with several parameters get the summary button; constant, auto and
			// disabled values have none.
			boolean multi = val != null && !constant && !(val instanceof AutoCurve) && !(val instanceof DisabledCurve);
			d_summaryBtn.setVisible(multi);
			// Escaped so the summary's characters show as text in the button.
			d_summaryBtn.setText(multi ? guiUtil.escapeHTML(guiCurveUtil.format(val)) : "");
		}
		finally {
			d_loading = false;
		}
		// Revalidates because showing or hiding the field and the button changes the row's layout.
		revalidate();
		repaint();
	}

	@Override
	public IDistributedVal<UnitDouble> getValue() {
		return d_current;
	}

	@Override
	protected void loadValue(IDistributedVal<UnitDouble> value) {
		show(value);
	}

	@Override
	protected IDistributedVal<UnitDouble> saveValue(Mediator mediator) {
		// No parsing is needed here, since each edit has already replaced d_current.
		return d_current;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Passes the state to each child, because in Swing disabling the panel alone leaves its
		// children enabled.
		super.setEnabled(enabled);
		d_typeCombo.setEnabled(enabled);
		d_constFld.setEnabled(enabled);
		d_summaryBtn.setEnabled(enabled);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return guiCurveUtil.format(d_current);
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}
}
