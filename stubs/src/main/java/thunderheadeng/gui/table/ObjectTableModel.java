// Replacement for the outside framework's thunderheadeng.gui.table.ObjectTableModel, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

import thunderheadeng.util.IPropertySet;

/** A table model with one property set per row and one {@link TableColProp} per column. */
public class ObjectTableModel<T extends IPropertySet> extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private final List<TableColProp> d_cols;
	private final Supplier<? extends T> d_newRow;
	private final List<T> d_rows = new ArrayList<>();

	/** newRow: makes the row that {@link #addRow()} adds. */
	public ObjectTableModel(Supplier<? extends T> newRow, List<TableColProp> cols) {
		d_newRow = newRow;
		d_cols = List.copyOf(cols);
	}

	public List<TableColProp> getColumns() {
		return d_cols;
	}

	/** The rows, in order (a view that follows the model). */
	public List<T> getRows() {
		return Collections.unmodifiableList(d_rows);
	}

	public void setRows(List<? extends T> rows) {
		d_rows.clear();
		d_rows.addAll(rows);
		fireTableDataChanged();
	}

	/** Adds a new row at the end and answers its index. */
	public int addRow() {
		d_rows.add(d_newRow.get());
		int ix = d_rows.size() - 1;
		fireTableRowsInserted(ix, ix);
		return ix;
	}

	public void removeRow(int row) {
		d_rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	@Override
	public int getRowCount() {
		return d_rows.size();
	}

	@Override
	public int getColumnCount() {
		return d_cols.size();
	}

	@Override
	public String getColumnName(int col) {
		return d_cols.get(col).name;
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return d_cols.get(col).type;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return d_cols.get(col).setter != null;
	}

	@Override
	public Object getValueAt(int row, int col) {
		return d_cols.get(col).getter.apply(d_rows.get(row));
	}

	@Override
	public void setValueAt(Object val, int row, int col) {
		d_cols.get(col).setter.accept(d_rows.get(row), val);
		fireTableRowsUpdated(row, row);
	}
}
