/*
 * Edits an ImpulseFunction1d as a one-column table of times, with one row per entry, through
 * DefaultVarEditorPnl.RowTable. Each user change to the table marks the editor modified, fires the
 * rebuilt value and refreshes the integral label, which is added only when the property has an
 * integration. loadValue fills the table with d_loading set so these steps are skipped, then shows
 * the integral once. getValue is null while any row is empty.
 */
package merlin.gui.value;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.property.Function1dProp;
import merlin.data.value.ImpulseFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/** Edits the times at which each occupant enters: one row per occupant. */
public class ByTimeFlowrateEditor extends AValEditor<ImpulseFunction1d> {
	private static final long serialVersionUID = 1L;

	private final Function1dProp d_prop;
	private final DefaultVarEditorPnl.RowTable d_table;
	private final guiLabel d_integral = new guiLabel("");
	/**
	 * Set while loadValue fills the table, so edited() skips the modified flag, the change event
	 * and the integral refresh.
	 */
	private boolean d_loading;

	public ByTimeFlowrateEditor(Function1dProp prop) {
		super(ImpulseFunction1d.class);
		d_prop = prop;
		// The two zeros mean no minimum row count and no fixed rows, so every row may be removed.
		d_table = new DefaultVarEditorPnl.RowTable(List.of(PiecewiseFunction1dEditor.column(prop.x, prop.limits[0], prop.limits[2])), 0, 0);
		d_table.setOnChange(this::edited);
		setLayout(new BorderLayout(0, 4));
		add(d_table, BorderLayout.CENTER);
		if (prop.integration != null)
			add(d_integral, BorderLayout.SOUTH);
	}

	private void edited() {
		if (d_loading)
			return;
		setModified(true);
		ImpulseFunction1d val = getValue();
		fireValueChanged(null, val);
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, val);
	}

	/** The times of the rows; null while a row is empty. */
	@Override
	public ImpulseFunction1d getValue() {
		List<UnitDouble> times = new ArrayList<>();
		for (Object[] row : d_table.getRows()) {
			// One empty row makes the whole value null.
			if (row[0] == null)
				return null;
			times.add((UnitDouble) row[0]);
		}
		// Rows are taken in table order; an empty table gives a function with no times rather than
		// null.
		return new ImpulseFunction1d(times, SIUS.unit(d_prop.x.unitType));
	}

	@Override
	protected void loadValue(ImpulseFunction1d value) {
		d_loading = true;
		try {
			List<Object[]> rows = new ArrayList<>();
			if (value != null)
				for (int i = 0; i < value.size(); i++)
					rows.add(new Object[] { value.get(i) });
			d_table.setRows(rows);
		}
		finally {
			d_loading = false;
		}
		// Runs outside the guard, once, so the label reflects the loaded value.
		ConstFunction1dEditor.showIntegral(d_integral, d_prop, value);
	}

	@Override
	protected ImpulseFunction1d saveValue(Mediator mediator) {
		// Commits a cell edit in progress so the saved value includes it; an entry that does not
		// parse is dropped.
		d_table.stopEditing();
		return getValue();
	}

	/** No row may be empty. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Ends an edit first so its entry counts; this editor's own check runs before the
		// superclass check.
		d_table.stopEditing();
		if (getValue() == null) {
			if (showWarn)
				guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("Each row needs a %s."), d_prop.x.label));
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
		ImpulseFunction1d v = getValue();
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
