// Replacement for the outside framework's thunderheadeng.gui.table.guiTableUtil, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/** Makes tables. */
public final class guiTableUtil {
	private guiTableUtil() {
	}

	/** A model with fixed columns that grows when a value is set in the row after its last. */
	static final class FixedColumnModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;
		private final Class<?>[] d_classes;

		FixedColumnModel(String[] headers, Class<?>[] classes) {
			super(headers, 0);
			d_classes = classes.clone();
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return d_classes[col];
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (row >= getRowCount())
				setRowCount(row + 1);
			super.setValueAt(value, row, col);
		}
	}

	/** A table with the given column titles and value classes, no rows, and rows rowHeight pixels high. */
	public static guiTable fixedColumnTable(String[] headers, Class<?>[] classes, int rowHeight) {
		guiTable table = new guiTable(new FixedColumnModel(headers, classes));
		table.setRowHeight(rowHeight);
		return table;
	}

	/**
	 * A table of property sets, one per row, with the given columns (their editors, renderers and
	 * title tooltips installed); newRow makes the rows the user adds. Answers the table and its model.
	 */
	public static <T extends IPropertySet> Pair<guiTable, ObjectTableModel<T>> objectTable(Supplier<? extends T> newRow, List<TableColProp> cols,
			int rowHeight) {
		ObjectTableModel<T> model = new ObjectTableModel<>(newRow, cols);
		guiTable table = new guiTable(model);
		table.setRowHeight(rowHeight);
		List<String> tips = new ArrayList<>();
		for (int c = 0; c < cols.size(); c++) {
			TableColProp cp = cols.get(c);
			TableColumn col = table.getColumnModel().getColumn(c);
			if (cp.editor != null)
				col.setCellEditor(cp.editor);
			if (cp.renderer != null)
				col.setCellRenderer(cp.renderer);
			tips.add(cp.desc);
		}
		table.setHeaderTips(tips);
		return new Pair<>(table, model);
	}
}
