// Replacement for the outside framework's thunderheadeng.gui.value.DistributionEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Edits a distribution over objects of a source (each object with its percentage): a link shows
 * the distribution, and a dialog edits the percentages. A new distribution gives 100% to the
 * default object.
 */
public class DistributionEditor<T> extends AValEditor<IUrn<T>> {
	private static final long serialVersionUID = 1L;
	private static final double EPS = 1e-6;
	private final String d_desc;
	private final ObjSource<T> d_source;
	private final BiFunction<ObjSource<T>, List<T>, T> d_getDefault;
	private final LinkLabel d_link = new LinkLabel(this::editValue);
	private final Map<Integer, String> d_buttonLabels = new HashMap<>();
	private List<T> d_avail = List.of();

	/**
	 * @param desc what is distributed, as the dialog's title
	 * @param getDefault the object a new distribution starts with, from the available ones (never empty)
	 */
	public DistributionEditor(Mediator md, String desc, ObjSource<T> source, BiFunction<ObjSource<T>, List<T>, T> getDefault) {
		super(IUrn.class);
		d_desc = desc;
		d_source = source;
		d_getDefault = getDefault;
		setLayout(new BorderLayout());
		add(d_link, BorderLayout.CENTER);
		updateAvailable();
		setModified(false);
	}

	/** The label of a button (guiDialog.IDOK...) of the editing dialog. */
	public void setButtonLabel(int buttonId, String label) {
		d_buttonLabels.put(buttonId, label);
	}

	/**
	 * Reads the available objects again; objects that are no longer available leave the
	 * distribution (an emptied or unset distribution gives 100% to the default object).
	 */
	public void updateAvailable() {
		List<T> avail = new ArrayList<>();
		for (T t : d_source.getObjs())
			if (t != null)
				avail.add(t);
		d_avail = avail;
		IUrn<T> val = getValue();
		Map<T, Double> weights = new LinkedHashMap<>();
		if (val != null)
			val.getWeights().forEach((t, w) -> {
				if (d_avail.contains(t) && w > 0)
					weights.put(t, w);
			});
		if (weights.isEmpty() && !d_avail.isEmpty())
			weights.put(d_getDefault.apply(d_source, d_avail), 1.0);
		if (weights.isEmpty())
			showLink();
		else if (val == null || !weights.equals(val.getWeights())) {
			boolean modified = isModified();
			setValue(new Urn<>(weights));
			setModified(modified);
		}
		else
			showLink();
	}

	/** Opens the dialog; answers true when it was closed with OK (the edited distribution is then taken). */
	public boolean editValue() {
		updateAvailable();
		IUrn<T> old = getValue();
		Model model = new Model(old);
		JTable table = new JTable(model);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(360, Math.min(300, 40 + 20 * d_avail.size())));
		guiDialog dlg = new guiDialog(this, d_desc, guiDialog.IDOK | guiDialog.IDCANCEL) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (table.isEditing())
					table.getCellEditor().stopCellEditing();
				double sum = model.sum();
				if (Math.abs(sum - 100) > 0.01) {
					if (showWarn)
						showInvalidEntryMessage(this, String.format(Intl.intl("The percentages must add up to 100 (they add up to %s)."), sum));
					return false;
				}
				return super.validateData(showWarn, allowModify);
			}
		};
		d_buttonLabels.forEach((id, label) -> {
			if (dlg.getButton(id) != null)
				dlg.getButton(id).setText(label);
		});
		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new JLabel(Intl.intl("Percentages:")));
		gb.addRow(sp, new double[] { 1.0, 1.0 });
		dlg.setResizable(true);
		if (dlg.doModal() != guiDialog.IDOK)
			return false;
		IUrn<T> val = model.toUrn();
		if (!Objects.equals(old, val)) {
			setValue(val);
			fireValueChanged(old, val);
		}
		return true;
	}

	private void showLink() {
		IUrn<T> val = getValue();
		d_link.setLink(val == null ? Intl.intl("[mixed]") : val.format2(o -> d_source.format(o, true)));
	}

	@Override
	protected void loadValue(IUrn<T> value) {
		showLink();
	}

	@Override
	protected IUrn<T> saveValue(Mediator mediator) {
		return getValue();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		d_link.setEnabled(enabled);
	}

	@Override
	public boolean isLive() {
		return false;
	}

	@Override
	public String formatNonLiveValue() {
		IUrn<T> val = getValue();
		return val == null ? Intl.intl("[mixed]") : val.format2(o -> d_source.format(o, true));
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, 1.0);
	}

	/** The available objects with their percentages. */
	private final class Model extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final double[] d_percent;

		Model(IUrn<T> val) {
			d_percent = new double[d_avail.size()];
			Map<T, Double> w = val == null ? Map.of() : val.getWeights();
			for (int i = 0; i < d_avail.size(); i++)
				d_percent[i] = 100 * w.getOrDefault(d_avail.get(i), 0.0);
		}

		double sum() {
			double s = 0;
			for (double p : d_percent)
				s += p;
			return s;
		}

		IUrn<T> toUrn() {
			Map<T, Double> w = new LinkedHashMap<>();
			for (int i = 0; i < d_percent.length; i++)
				if (d_percent[i] > EPS)
					w.put(d_avail.get(i), d_percent[i]);
			return new Urn<>(w);
		}

		@Override
		public int getRowCount() {
			return d_avail.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? d_desc : Intl.intl("Percent");
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return col == 0 ? String.class : Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return col == 1;
		}

		@Override
		public Object getValueAt(int row, int col) {
			return col == 0 ? d_source.format(d_avail.get(row), false) : d_percent[row];
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (value instanceof Number n && n.doubleValue() >= 0) {
				d_percent[row] = n.doubleValue();
				fireTableCellUpdated(row, col);
			}
		}
	}
}
