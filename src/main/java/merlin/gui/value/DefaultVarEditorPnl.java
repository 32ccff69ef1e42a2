package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;

import merlin.Intl;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.UnitDoubleFormat;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/**
 * Edits a value that changes over time: a table whose first row holds the initial value (at time
 * 0) and whose other rows each hold the time of a change and the value from then on. The values
 * are edited with the formatter of a prototype field; the times are shown in a unit of time.
 */
public class DefaultVarEditorPnl<T> extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final ValueField<T> d_protoField;
	private final RowTable d_table;

	private DefaultVarEditorPnl(IUnitSrc timeUnit, ValueField<T> protoField, List<String> messages) {
		d_protoField = protoField;
		UnitDoubleFormat timeFormat = new UnitDoubleFormat(timeUnit);
		guiFormattedFld.Formatter<UnitDouble> timeFormatter = new guiFormattedFld.Formatter<>(timeFormat);
		timeFormatter.setFilter(t -> t != null && t.getValue(SI.SECOND) >= 0);
		d_table = new RowTable(List.of(
				new RowTable.Column(Intl.intl("Time"), new DefaultFormatterFactory(timeFormatter), v -> v == null ? "" : timeFormat.formatValue(v)),
				new RowTable.Column(Intl.intl("Value"), protoField.getFormatterFactory(), this::formatValue)), 1, 1);
		d_table.setCellEditable((row, col) -> !(row == 0 && col == 0));
		d_table.setOnChange(() -> setModified(true));
		setLayout(new BorderLayout(0, 4));
		add(d_table, BorderLayout.CENTER);
		if (!messages.isEmpty()) {
			JPanel msgs = new JPanel();
			msgs.setLayout(new BoxLayout(msgs, BoxLayout.Y_AXIS));
			for (String m : messages)
				msgs.add(new guiLabel(m));
			add(msgs, BorderLayout.SOUTH);
		}
	}

	/** A panel editing values of the type with the prototype field's formatter, times in timeUnit; messages are shown below the table. */
	public static <T> DefaultVarEditorPnl<T> newPnl(IUnitSrc timeUnit, Class<T> type, ValueField<T> protoField, List<String> messages) {
		return new DefaultVarEditorPnl<>(timeUnit, protoField, messages);
	}

	private String formatValue(Object value) {
		try {
			return d_protoField.getFormatter().valueToString(value);
		}
		catch (ParseException e) {
			return String.valueOf(value);
		}
	}

	/** True when the prototype field takes an empty entry (no value). */
	private boolean isNullAllowed() {
		try {
			return d_protoField.getFormatter().stringToValue("") == null;
		}
		catch (ParseException e) {
			return false;
		}
	}

	/** Shows the variant: its initial value, then each change. */
	public void load(IVariant<T> variant) {
		List<Object[]> rows = new ArrayList<>();
		if (variant == null)
			rows.add(new Object[] { new UnitDouble(0.0, SI.SECOND), null });
		else
			for (DiscreteVariant.Entry<T> e : VariantUtil.getDiscreteValues(variant, false))
				rows.add(new Object[] { new UnitDouble(e.t, SI.SECOND), e.val });
		d_table.setRows(rows);
		setModified(false);
	}

	/** The variant the table holds, or null (with a message) when a time or a needed value is missing. */
	@SuppressWarnings("unchecked")
	public IVariant<T> save() {
		d_table.stopEditing();
		List<DiscreteVariant.Entry<T>> entries = new ArrayList<>();
		boolean nullAllowed = isNullAllowed();
		for (Object[] row : d_table.getRows()) {
			UnitDouble t = (UnitDouble) row[0];
			if (t == null || (row[1] == null && !nullAllowed)) {
				guiDialog.showInvalidEntryMessage(this, Intl.intl("Each row needs a time and a value."));
				return null;
			}
			entries.add(new DiscreteVariant.Entry<>(t.getValue(SI.SECOND), (T) row[1]));
		}
		return VariantUtil.newVariant(entries);
	}

	/**
	 * A table of rows of values, each column read and shown through its own formatter, with buttons
	 * that add a row after the selected one and remove the selected rows (keeping a minimum).
	 */
	static final class RowTable extends JPanel {
		private static final long serialVersionUID = 1L;

		/** A column: its header, the formatters of its entries and how a value is shown. */
		static final class Column {
			final String name;
			final JFormattedTextField.AbstractFormatterFactory factory;
			final Function<Object, String> render;

			Column(String name, JFormattedTextField.AbstractFormatterFactory factory, Function<Object, String> render) {
				this.name = name;
				this.factory = factory;
				this.render = render;
			}
		}

		/** Whether a cell may be edited. */
		interface CellEditable {
			boolean test(int row, int col);
		}

		private final List<Column> d_cols;
		private final int d_minRows;
		private final int d_fixedRows;
		private final List<Object[]> d_rows = new ArrayList<>();
		private final Model d_model = new Model();
		private final JTable d_table;
		private CellEditable d_editable = (row, col) -> true;
		private Runnable d_onChange = () -> {
		};

		/** At least minRows rows; the first fixedRows rows cannot be removed. */
		RowTable(List<Column> cols, int minRows, int fixedRows) {
			super(new BorderLayout(0, 4));
			d_cols = cols;
			d_minRows = minRows;
			d_fixedRows = fixedRows;
			// made once the columns are known: the table asks the model for them
			d_table = new JTable(d_model);
			d_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			d_table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			for (int c = 0; c < cols.size(); c++) {
				Column col = cols.get(c);
				d_table.getColumnModel().getColumn(c).setCellRenderer(new DefaultTableCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					protected void setValue(Object value) {
						super.setValue(col.render.apply(value));
					}
				});
				d_table.getColumnModel().getColumn(c).setCellEditor(new FieldEditor(col.factory));
			}
			JScrollPane scroll = new JScrollPane(d_table);
			scroll.setPreferredSize(new Dimension(120 * cols.size() + 40, 180));
			add(scroll, BorderLayout.CENTER);
			JButton addBtn = new JButton(Intl.intl("Add Row"));
			JButton removeBtn = new JButton(Intl.intl("Remove Rows"));
			addBtn.addActionListener(e -> addRow());
			removeBtn.addActionListener(e -> removeRows());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			buttons.add(addBtn);
			buttons.add(removeBtn);
			add(buttons, BorderLayout.SOUTH);
		}

		void setCellEditable(CellEditable editable) {
			d_editable = editable;
		}

		/** Runs after each change the user makes. */
		void setOnChange(Runnable onChange) {
			d_onChange = onChange;
		}

		void setRows(List<Object[]> rows) {
			stopEditing();
			d_rows.clear();
			for (Object[] r : rows)
				d_rows.add(r.clone());
			while (d_rows.size() < d_minRows)
				d_rows.add(new Object[d_cols.size()]);
			d_model.fireTableDataChanged();
		}

		/** The rows, each a copy. */
		List<Object[]> getRows() {
			List<Object[]> rows = new ArrayList<>();
			for (Object[] r : d_rows)
				rows.add(r.clone());
			return rows;
		}

		/** Ends an edit in progress, taking its entry when it is valid. */
		void stopEditing() {
			if (d_table.isEditing() && !d_table.getCellEditor().stopCellEditing())
				d_table.getCellEditor().cancelCellEditing();
		}

		private void addRow() {
			stopEditing();
			int at = Math.max(d_fixedRows, d_table.getSelectedRow() < 0 ? d_rows.size() : d_table.getSelectedRow() + 1);
			d_rows.add(at, new Object[d_cols.size()]);
			d_model.fireTableRowsInserted(at, at);
			d_table.getSelectionModel().setSelectionInterval(at, at);
			d_onChange.run();
		}

		private void removeRows() {
			stopEditing();
			int[] sel = d_table.getSelectedRows();
			for (int i = sel.length - 1; i >= 0; i--)
				if (sel[i] >= d_fixedRows && d_rows.size() > d_minRows)
					d_rows.remove(sel[i]);
			d_model.fireTableDataChanged();
			d_onChange.run();
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			d_table.setEnabled(enabled);
			for (Component c : getComponents()) {
				c.setEnabled(enabled);
				if (c instanceof JPanel buttons)
					for (Component b : buttons.getComponents())
						b.setEnabled(enabled);
			}
		}

		private final class Model extends AbstractTableModel {
			private static final long serialVersionUID = 1L;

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
			public boolean isCellEditable(int row, int col) {
				return d_editable.test(row, col);
			}

			@Override
			public Object getValueAt(int row, int col) {
				return d_rows.get(row)[col];
			}

			@Override
			public void setValueAt(Object value, int row, int col) {
				d_rows.get(row)[col] = value;
				fireTableCellUpdated(row, col);
				d_onChange.run();
			}
		}

		/** Edits a cell in a formatted field; an entry that is not valid keeps the edit open. */
		private static final class FieldEditor extends DefaultCellEditor {
			private static final long serialVersionUID = 1L;
			private final JFormattedTextField d_field;

			FieldEditor(JFormattedTextField.AbstractFormatterFactory factory) {
				super(new JFormattedTextField(factory));
				d_field = (JFormattedTextField) getComponent();
				d_field.setFocusLostBehavior(JFormattedTextField.PERSIST);
			}

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
				d_field.setValue(value);
				return d_field;
			}

			@Override
			public Object getCellEditorValue() {
				return d_field.getValue();
			}

			@Override
			public boolean stopCellEditing() {
				try {
					d_field.commitEdit();
				}
				catch (ParseException e) {
					return false;
				}
				return super.stopCellEditing();
			}
		}
	}
}
