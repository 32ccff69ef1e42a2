/*
 * Edits a list of mutable Row objects that the inner table model reads and writes directly. load
 * replaces the rows and clears the modified flag, and save builds filters from the rows. Add, Edit
 * Groups and a double click all go through chooseGroups, which opens a checklist of the model's
 * occupant groups. Each change to the rows fires the matching table event and then marks the panel
 * modified.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.BooleanListDlg;

/**
 * Edits the occupant filters of the Monte Carlo settings: each row names occupant groups and what
 * the variations randomize for their occupants. A double click on the groups of a row (or Edit
 * Groups) chooses them.
 */
public class MonteCarloOccFilterPnl extends guiPanel {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { Intl.intl("Occupant Groups"), Intl.intl("Positions"), Intl.intl("Properties"),
			Intl.intl("Profiles") };

	/** A filter being edited. */
	private static final class Row {
		/**
		 * Always a LinkedHashSet, from load or chooseGroups, so the groups keep their order in the
		 * cell text; editGroups replaces the set rather than changing it.
		 */
		Set<IMerlinObj> groups;
		boolean positions;
		boolean properties;
		boolean profiles;

		Row(Set<IMerlinObj> groups, boolean positions, boolean properties, boolean profiles) {
			this.groups = groups;
			this.positions = positions;
			this.properties = properties;
			this.profiles = profiles;
		}
	}

	private final MerlinData d_md;
	private final List<Row> d_rows = new ArrayList<>();
	private final Model d_model = new Model();
	private final JTable d_table = new JTable(d_model);

	public MonteCarloOccFilterPnl(MerlinData md) {
		super(new BorderLayout(0, 6));
		d_md = md;
		d_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(260);
		d_table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = d_table.rowAtPoint(e.getPoint());
				// Only the groups column opens the chooser; the other columns are check boxes
				// edited in place, since isCellEditable allows every column but 0.
				if (e.getClickCount() == 2 && row >= 0 && d_table.columnAtPoint(e.getPoint()) == 0)
					editGroups(row);
			}
		});
		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(520, 180));
		add(sp, BorderLayout.CENTER);

		JButton addBtn = new JButton(Intl.intl("Add..."));
		addBtn.addActionListener(e -> {
			// The chooser opens with nothing ticked, and a row is added only when at least one
			// group is chosen; a new row randomizes positions only.
			Set<IMerlinObj> groups = chooseGroups(Set.of());
			if (groups != null && !groups.isEmpty()) {
				d_rows.add(new Row(groups, true, false, false));
				d_model.fireTableDataChanged();
				setModified(true);
			}
		});
		JButton editBtn = new JButton(Intl.intl("Edit Groups..."));
		editBtn.addActionListener(e -> {
			if (d_table.getSelectedRow() >= 0)
				editGroups(d_table.getSelectedRow());
		});
		JButton removeBtn = new JButton(Intl.intl("Remove"));
		removeBtn.addActionListener(e -> {
			// The table has no sorter, so the selected view row is also the index into d_rows.
			int row = d_table.getSelectedRow();
			if (row >= 0) {
				d_rows.remove(row);
				d_model.fireTableDataChanged();
				setModified(true);
			}
		});
		JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		btns.add(addBtn);
		btns.add(editBtn);
		btns.add(removeBtn);
		add(btns, BorderLayout.SOUTH);
	}

	/** Shows the filters. */
	public void load(List<VariationOccFilter> filters) {
		d_rows.clear();
		for (VariationOccFilter f : filters)
			d_rows.add(new Row(new LinkedHashSet<>(f.groups()), f.randomizePositions(), f.randomizeProperties(), f.randomizeProfiles()));
		d_model.fireTableDataChanged();
		// Loaded data counts as unedited, so the flag is cleared after the rows are replaced.
		setModified(false);
	}

	/** The filters as edited; rows without groups are left out. */
	public List<VariationOccFilter> save() {
		List<VariationOccFilter> filters = new ArrayList<>();
		for (Row r : d_rows)
			if (!r.groups.isEmpty())
				filters.add(new VariationOccFilter(r.groups, r.positions, r.properties, r.profiles));
		// The result is an unmodifiable list.
		return List.copyOf(filters);
	}

	private void editGroups(int row) {
		Row r = d_rows.get(row);
		Set<IMerlinObj> groups = chooseGroups(r.groups);
		// Set equality ignores order, so confirming the same groups in any order leaves the row
		// and the modified flag untouched.
		if (groups != null && !groups.equals(r.groups)) {
			r.groups = groups;
			d_model.fireTableRowsUpdated(row, row);
			setModified(true);
		}
	}

	/** Lets the user choose occupant groups of the model; null when cancelled. */
	private Set<IMerlinObj> chooseGroups(Set<IMerlinObj> init) {
		// Read again on each call, so groups added to the model since the panel opened are
		// offered.
		List<IMerlinObj> avail = new ArrayList<>(d_md.agents.getDeepMembers(EgressAgentComp.class));
		BooleanListDlg<IMerlinObj> dlg = new BooleanListDlg<>(guiUtil.getWindow(this), Intl.intl("Occupant Groups"),
				Intl.intl("Occupant Groups"), Intl.intl("Select the occupant groups whose occupants the filter selects:"), 0, true,
				(obj, brief) -> MerlinUtil.getName(obj), false);
		dlg.setAvailObjs(avail);
		dlg.setObjectSelectionState(new LinkedHashSet<>(init));
		if (dlg.doModal() != BooleanListDlg.IDOK)
			return null;
		return new LinkedHashSet<>(dlg.getSelectedObjs(IMerlinObj.class));
	}

	private final class Model extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return d_rows.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// Boolean columns make JTable draw and edit the cells as check boxes.
			return col == 0 ? String.class : Boolean.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return col > 0;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Row r = d_rows.get(row);
			switch (col) {
				case 0:
					return MerlinUtil.formatNamedSet(r.groups, Intl.intl("<none>"));
				case 1:
					return r.positions;
				case 2:
					return r.properties;
				default:
					return r.profiles;
			}
		}

		@Override
		public void setValueAt(Object val, int row, int col) {
			Row r = d_rows.get(row);
			// Any value other than Boolean.TRUE, null included, clears the flag.
			boolean b = Boolean.TRUE.equals(val);
			if (col == 1)
				r.positions = b;
			else if (col == 2)
				r.properties = b;
			else if (col == 3)
				r.profiles = b;
			else
				return;
			fireTableCellUpdated(row, col);
			setModified(true);
		}
	}
}
