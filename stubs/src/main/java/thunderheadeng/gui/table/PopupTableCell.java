// Replacement for the outside framework's thunderheadeng.gui.table.PopupTableCell, holding only the members the program calls.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.function.Function;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A cell whose value is edited in a popup (a file chooser, a dialog): editing the cell runs the
 * edit function on the current value, which answers the new value or null to keep the old one.
 * The cell shows the value through the format function.
 */
public class PopupTableCell<T> extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
	private static final long serialVersionUID = 1L;
	private final Function<T, T> d_edit;
	private final Function<T, String> d_format;
	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();
	private final JLabel d_editorLabel = new JLabel();
	private T d_value;

	public PopupTableCell(Function<T, T> edit, Function<T, String> format) {
		d_edit = edit;
		d_format = format;
	}

	/** Starts on a double click (or a key or programmatic start), not on a single click. */
	@Override
	public boolean isCellEditable(EventObject e) {
		return !(e instanceof MouseEvent me) || me.getClickCount() >= 2;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		T curr = (T) value;
		d_value = curr;
		d_editorLabel.setText(d_format.apply(curr));
		// The popup opens once the table has installed the editor.
		SwingUtilities.invokeLater(() -> {
			T result = d_edit.apply(curr);
			if (result == null)
				cancelCellEditing();
			else {
				d_value = result;
				stopCellEditing();
			}
		});
		return d_editorLabel;
	}

	@Override
	public Object getCellEditorValue() {
		return d_value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return d_renderer.getTableCellRendererComponent(table, d_format.apply((T) value), isSelected, hasFocus, row, column);
	}
}
