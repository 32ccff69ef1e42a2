// Replacement for the outside framework's thunderheadeng.gui.table.guiTable, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.units.UnitDouble;

/** A table whose columns can be made read-only and sized to their contents. */
public class guiTable extends JTable {
	private static final long serialVersionUID = 1L;
	private final Set<Integer> d_readOnlyCols = new HashSet<>();
	private List<String> d_headerTips = List.of();

	/** Edits a value with a unit in a text cell, shown and read in the given unit. */
	public static class UnitDoubleEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;
		private final UnitDoubleFormat d_format;
		private final Predicate<? super UnitDouble> d_filter;
		private final boolean d_blankAllowed;
		private final Border d_border;
		private UnitDouble d_value;

		/** blankAllowed: an empty cell is valid and stands for null. */
		public UnitDoubleEditor(Unit unit, Predicate<? super UnitDouble> filter, boolean blankAllowed) {
			super(new JTextField());
			d_format = new UnitDoubleFormat(() -> unit);
			d_filter = filter;
			d_blankAllowed = blankAllowed;
			d_border = ((JTextField) getComponent()).getBorder();
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JTextField fld = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			fld.setBorder(d_border);
			fld.setText(value instanceof UnitDouble ud ? d_format.formatValue(ud) : "");
			return fld;
		}

		@Override
		public boolean stopCellEditing() {
			JTextField fld = (JTextField) getComponent();
			String text = fld.getText().trim();
			try {
				UnitDouble val = null;
				if (!text.isEmpty()) {
					val = d_format.parseValue(text);
					if (d_filter != null && !d_filter.test(val))
						throw new ParseException(String.valueOf(d_filter), 0);
				}
				else if (!d_blankAllowed)
					throw new ParseException("", 0);
				d_value = val;
			}
			catch (ParseException e) {
				fld.setBorder(BorderFactory.createLineBorder(Color.RED));
				return false;
			}
			return super.stopCellEditing();
		}

		@Override
		public Object getCellEditorValue() {
			return d_value;
		}
	}

	public guiTable(TableModel model) {
		super(model);
	}

	/** Makes the cells of a (model) column editable or read-only. */
	public void setColumnEditable(int col, boolean editable) {
		if (editable)
			d_readOnlyCols.remove(col);
		else
			d_readOnlyCols.add(col);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return !d_readOnlyCols.contains(convertColumnIndexToModel(col)) && super.isCellEditable(row, col);
	}

	/** Sets each column's preferred width to fit its title and cells, at most maxWidth pixels. */
	public void autoSizeColumns(int maxWidth) {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn col = getColumnModel().getColumn(c);
			TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer() : getTableHeader().getDefaultRenderer();
			int w = hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++) {
				Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
				w = Math.max(w, comp.getPreferredSize().width);
			}
			w += 2 * getIntercellSpacing().width + 4;
			col.setPreferredWidth(Math.min(w, maxWidth));
		}
	}

	/** Removes every row. */
	public void clearRows() {
		TableModel m = getModel();
		if (m instanceof DefaultTableModel dtm)
			dtm.setRowCount(0);
		else if (m instanceof ObjectTableModel<?> otm)
			otm.setRows(List.of());
		else
			throw new UnsupportedOperationException("rows of " + m.getClass() + " cannot be cleared");
	}

	/** The tooltips of the column titles, by model column. */
	void setHeaderTips(List<String> tips) {
		d_headerTips = tips;
		ToolTipManager.sharedInstance().registerComponent(getTableHeader());
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				int c = columnAtPoint(e.getPoint());
				if (c < 0)
					return null;
				int mc = getTable().convertColumnIndexToModel(c);
				return mc < d_headerTips.size() ? d_headerTips.get(mc) : null;
			}
		};
	}
}
