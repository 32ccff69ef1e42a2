// Replacement for the outside framework's thunderheadeng.gui.table.guiTableEditor, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.Intl;
import thunderheadeng.gui.guiPanel;

/**
 * A table in a scroll pane. With a button space, a column of that width beside it holds buttons
 * that add a row and remove the selected rows. A change of the table's data marks the panel (and
 * its enclosing panel or dialog) changed.
 */
public class guiTableEditor extends guiPanel {
	private static final long serialVersionUID = 1L;
	private final guiTable d_table;

	/** buttonSpace: the width in pixels of the button column; 0 for no buttons. */
	public guiTableEditor(guiTable table, int buttonSpace) {
		super(new BorderLayout(4, 0));
		d_table = table;
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.setFillsViewportHeight(true);
		add(new JScrollPane(table), BorderLayout.CENTER);
		TableModel model = table.getModel();
		if (buttonSpace > 0 && (model instanceof ObjectTableModel || model instanceof DefaultTableModel)) {
			JButton addBtn = new JButton("+");
			addBtn.setToolTipText(Intl.intl("Add Row"));
			addBtn.addActionListener(e -> addRow());
			JButton removeBtn = new JButton("\u2212");
			removeBtn.setToolTipText(Intl.intl("Remove Selected Rows"));
			removeBtn.addActionListener(e -> removeSelectedRows());
			JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
			for (JButton b : new JButton[] { addBtn, removeBtn }) {
				b.setMargin(new java.awt.Insets(0, 0, 0, 0));
				b.setPreferredSize(new Dimension(buttonSpace, buttonSpace));
				buttons.add(b);
			}
			JPanel east = new JPanel(new BorderLayout());
			east.add(buttons, BorderLayout.NORTH);
			add(east, BorderLayout.EAST);
		}
		model.addTableModelListener(e -> setModified(true));
	}

	public guiTable getTable() {
		return d_table;
	}

	private void addRow() {
		stopEditing();
		TableModel model = d_table.getModel();
		int row;
		if (model instanceof ObjectTableModel<?> otm)
			row = otm.addRow();
		else {
			DefaultTableModel dtm = (DefaultTableModel) model;
			dtm.addRow(new Object[dtm.getColumnCount()]);
			row = dtm.getRowCount() - 1;
		}
		int viewRow = d_table.convertRowIndexToView(row);
		d_table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
		d_table.scrollRectToVisible(d_table.getCellRect(viewRow, 0, true));
	}

	private void removeSelectedRows() {
		stopEditing();
		int[] rows = d_table.getSelectedRows();
		TableModel model = d_table.getModel();
		for (int i = rows.length - 1; i >= 0; i--) {
			int row = d_table.convertRowIndexToModel(rows[i]);
			if (model instanceof ObjectTableModel<?> otm)
				otm.removeRow(row);
			else
				((DefaultTableModel) model).removeRow(row);
		}
	}

	private void stopEditing() {
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
	}
}
