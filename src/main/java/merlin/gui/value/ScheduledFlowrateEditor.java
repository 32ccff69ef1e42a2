/*
 * Lets the user edit a schedule of intervals, each with a start, a positive duration and a flow
 * rate, plus one distribution chosen in a combo box. Edits to either the table or the combo box go
 * through edited, which rebuilds the schedule in SI units, fires it and refreshes the integral
 * label. loadValue sets the combo box and the rows with d_loading set, so the change events it
 * causes are not taken for user edits.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a schedule of insertion intervals: each row a start, a duration and a flow rate, and, for
 * the whole schedule, how the occupants of an interval are spread over it.
 */
public class ScheduledFlowrateEditor extends AValEditor<RandomizedImpulseFunction1d> {
	private static final long serialVersionUID = 1L;

	private final Function1dProp d_prop;
	/**
	 * Offers every Distribution constant. Its renderer shows each one's name, with its description
	 * as the tooltip.
	 */
	private final JComboBox<RandomizedImpulseFunction1d.Distribution> d_dist = new JComboBox<>(RandomizedImpulseFunction1d.Distribution.values());
	private final DefaultVarEditorPnl.RowTable d_table;
	private final guiLabel d_integral = new guiLabel("");
	/**
	 * Set during loadValue, because both setSelectedItem on the combo box and setRows would
	 * otherwise trigger edited.
	 */
	private boolean d_loading;

	public ScheduledFlowrateEditor(Function1dProp prop) {
		super(RandomizedImpulseFunction1d.class);
		d_prop = prop;
		// Durations use the x variable's unit format, the same as starts.
		UnitDoubleFormat durFormat = ConstFunction1dEditor.unitFormat(prop.x.unitType);
		guiFormattedFld.Formatter<UnitDouble> durFormatter = new guiFormattedFld.Formatter<>(durFormat);
		// Only positive durations pass, so 0 or -5 is rejected, and so is null.
		durFormatter.setFilter(v -> v != null && v.getValue() > 0);
		// The Start column reuses the x variable's description, unit type and range under its own
		// label, bounded by limits[0] and limits[2]. The flow rate column has no bounds.
		d_table = new DefaultVarEditorPnl.RowTable(List.of(
				PiecewiseFunction1dEditor.column(new Function1dProp.Var(Intl.intl("Start"), prop.x.desc, prop.x.unitType, prop.x.range), prop.limits[0],
						prop.limits[2]),
				new DefaultVarEditorPnl.RowTable.Column(Intl.intl("Duration"), new DefaultFormatterFactory(durFormatter),
						v -> v == null ? "" : durFormat.formatValue(v)),
				PiecewiseFunction1dEditor.column(prop.y, null, null)), 0, 0);
		d_table.setOnChange(this::edited);
		d_dist.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				// Values that are not a Distribution, such as null, go to the default renderer
				// unchanged and get no tooltip.
				Component c = super.getListCellRendererComponent(list,
						value instanceof RandomizedImpulseFunction1d.Distribution d ? d.getName() : value, index, sel, focus);
				setToolTipText(value instanceof RandomizedImpulseFunction1d.Distribution d ? d.getDescription() : null);
				return c;
			}
		});
		// Picking a distribution counts as an edit, just like a table change.
		d_dist.addActionListener(e -> edited());
		guiPanel top = new guiPanel();
		GridBagHelper gb = new GridBagHelper(top);
		gb.addRow(Intl.intl("Distribution:"), d_dist);
		gb.finalizeRows();
		setLayout(new BorderLayout(0, 4));
		add(top, BorderLayout.NORTH);
		add(d_table, BorderLayout.CENTER);
		if (prop.integration != null)
			add(d_integral, BorderLayout.SOUTH);
	}

	private void edited() {
		if (d_loading)
			return;
		setModified(true);
		// Null while a row is incomplete; it is still fired and passed to showIntegral.
		RandomizedImpulseFunction1d val = getValue();
		fireValueChanged(null, val);
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, val);
	}

	/** The schedule of the rows; null while a row lacks a value. */
	@Override
	public RandomizedImpulseFunction1d getValue() {
		List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
		for (Object[] row : d_table.getRows()) {
			// A row missing any one of its three cells makes the whole schedule null.
			if (row[0] == null || row[1] == null || row[2] == null)
				return null;
			// Start and duration are converted with the x unit type, and the flow rate with the y
			// unit type.
			intervals.add(new RandomizedImpulseFunction1d.Interval(ConstFunction1dEditor.toSI((UnitDouble) row[0], d_prop.x.unitType),
					ConstFunction1dEditor.toSI((UnitDouble) row[1], d_prop.x.unitType), ConstFunction1dEditor.toSI((UnitDouble) row[2], d_prop.y.unitType)));
		}
		RandomizedImpulseFunction1d.Distribution dist = (RandomizedImpulseFunction1d.Distribution) d_dist.getSelectedItem();
		// With nothing selected, the schedule falls back to Distribution.NONE.
		return new RandomizedImpulseFunction1d(dist == null ? RandomizedImpulseFunction1d.Distribution.NONE : dist, intervals);
	}

	@Override
	protected void loadValue(RandomizedImpulseFunction1d value) {
		d_loading = true;
		try {
			List<Object[]> rows = new ArrayList<>();
			// For a null value the table is emptied, but the combo box keeps its current
			// selection.
			if (value != null) {
				d_dist.setSelectedItem(value.distribution);
				for (RandomizedImpulseFunction1d.Interval i : value.getIntervals())
					rows.add(new Object[] { i.start, i.duration, i.flowrate });
			}
			d_table.setRows(rows);
		}
		finally {
			d_loading = false;
		}
		// Shown after the flag is cleared, for the loaded value, even when it is null.
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, value);
	}

	@Override
	protected RandomizedImpulseFunction1d saveValue(Mediator mediator) {
		// Ends any cell edit in progress before the rows are read.
		d_table.stopEditing();
		return getValue();
	}

	/** Each row must hold its three values. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		d_table.stopEditing();
		// An incomplete row fails here, warning only when asked, before the superclass checks run.
		if (getValue() == null) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Each interval needs a start, a duration and a flow rate."));
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		RandomizedImpulseFunction1d v = getValue();
		return v == null ? "" : v.format(MerlinUtil.getDisplayUnitSupplier());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The combo box and the table are switched along with the editor itself.
		d_dist.setEnabled(enabled);
		d_table.setEnabled(enabled);
	}
}
