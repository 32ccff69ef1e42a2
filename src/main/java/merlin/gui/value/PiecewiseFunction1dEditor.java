/*
 * Lets the user edit a piecewise function as a two-column table of x and y values, and keeps the
 * editor's value in step with that table. Every table change goes through edited, which rebuilds
 * the function with getValue, fires it and refreshes the integral label. loadValue fills the table
 * with d_loading set, so that filling it is not taken for a user edit.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a function given by a table of points: each row an x value and the function's value
 * there, both in the display units of the property's variables.
 */
public class PiecewiseFunction1dEditor extends AValEditor<PiecewiseFunction1d> {
	private static final long serialVersionUID = 1L;

	private final Function1dProp d_prop;
	private final DefaultVarEditorPnl.RowTable d_table;
	/**
	 * Shows the integral of the function. It is added to the layout only when the property has an
	 * integration, but it is refreshed either way.
	 */
	private final guiLabel d_integral = new guiLabel("");
	/**
	 * Set while loadValue fills the table, so that the change callbacks from setRows are ignored.
	 */
	private boolean d_loading;

	public PiecewiseFunction1dEditor(Function1dProp prop) {
		super(PiecewiseFunction1d.class);
		d_prop = prop;
		d_table = new DefaultVarEditorPnl.RowTable(List.of(column(prop.x, prop.limits[0], prop.limits[2]), column(prop.y, null, null)),
				1, 0);
		d_table.setOnChange(this::edited);
		setLayout(new BorderLayout(0, 4));
		add(d_table, BorderLayout.CENTER);
		if (prop.integration != null)
			add(d_integral, BorderLayout.SOUTH);
	}

	/** A column of values of the variable, between lo and hi (each may be null). */
	static DefaultVarEditorPnl.RowTable.Column column(Function1dProp.Var var, UnitDouble lo, UnitDouble hi) {
		UnitDoubleFormat format = ConstFunction1dEditor.unitFormat(var.unitType);
		guiFormattedFld.Formatter<UnitDouble> formatter = new guiFormattedFld.Formatter<>(format);
		// Entries that fail ConstFunction1dEditor.bounds for lo and hi are rejected. The x column
		// passes limits[0] and limits[2]; the y column passes null for both.
		formatter.setFilter(ConstFunction1dEditor.bounds(var, lo, hi));
		// Null cells render as empty text.
		return new DefaultVarEditorPnl.RowTable.Column(var.label, new DefaultFormatterFactory(formatter), v -> v == null ? "" : format.formatValue(v));
	}

	private void edited() {
		if (d_loading)
			return;
		setModified(true);
		// Can be null while a row is incomplete; that null is still fired and passed to
		// showIntegral.
		PiecewiseFunction1d val = getValue();
		fireValueChanged(null, val);
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, val);
	}

	/** The table as a function; null while a row lacks a value. */
	@Override
	public PiecewiseFunction1d getValue() {
		// Rows are read in table order. A single incomplete row, such as one with x 2 and no y,
		// makes the whole value null.
		List<UnitDouble> xs = new ArrayList<>(), ys = new ArrayList<>();
		for (Object[] row : d_table.getRows()) {
			if (row[0] == null || row[1] == null)
				return null;
			xs.add((UnitDouble) row[0]);
			ys.add((UnitDouble) row[1]);
		}
		// Both axes take the SI units of their unit types.
		return new PiecewiseFunction1d(xs, ys, SIUS.unit(d_prop.x.unitType), SIUS.unit(d_prop.y.unitType));
	}

	@Override
	protected void loadValue(PiecewiseFunction1d value) {
		d_loading = true;
		try {
			List<Object[]> rows = new ArrayList<>();
			// A null value leaves the table empty.
			if (value != null)
				for (int i = 0; i < value.size(); i++)
					rows.add(new Object[] { value.getX(i), value.getY(i) });
			d_table.setRows(rows);
		}
		finally {
			d_loading = false;
		}
		// Runs after the flag is cleared, and also for a null value.
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, value);
	}

	@Override
	protected PiecewiseFunction1d saveValue(Mediator mediator) {
		// Ends any cell edit in progress before the rows are read.
		d_table.stopEditing();
		return getValue();
	}

	/** Each row must hold both values. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		d_table.stopEditing();
		// An incomplete table fails here, warning only when asked, before the superclass checks
		// run.
		if (getValue() == null) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("Each row needs a %s and a %s."), d_prop.x.label, d_prop.y.label));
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
		PiecewiseFunction1d v = getValue();
		return v == null ? "" : v.format(MerlinUtil.getDisplayUnitSupplier());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_table.setEnabled(enabled);
	}
}
