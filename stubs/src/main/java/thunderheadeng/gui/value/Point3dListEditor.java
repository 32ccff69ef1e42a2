// Replacement for the outside framework's thunderheadeng.gui.value.Point3dListEditor, holding only the members the program calls.
package thunderheadeng.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a list of points in a table of X, Y and Z, shown in the display unit and kept in the
 * storage unit. A row left empty stands for a null point; a note is shown under the table.
 */
public class Point3dListEditor extends AValEditor<List<Point3d>> {
	private static final long serialVersionUID = 1L;
	private final Unit d_displayUnit;
	private final Unit d_storeUnit;
	private final guiTable d_table;

	public Point3dListEditor(Unit displayUnit, Unit storeUnit, String note) {
		super(List.class);
		d_displayUnit = displayUnit;
		d_storeUnit = storeUnit;
		String u = displayUnit.toString().isEmpty() ? "" : " (" + displayUnit + ")";
		d_table = guiTableUtil.fixedColumnTable(new String[] { "X" + u, "Y" + u, "Z" + u }, new Class<?>[] { Double.class, Double.class, Double.class }, 22);
		guiTableEditor tableEditor = new guiTableEditor(d_table, 24);
		tableEditor.setPreferredSize(new Dimension(360, 200));
		setLayout(new BorderLayout(0, 6));
		add(tableEditor, BorderLayout.CENTER);
		if (note != null && !note.isEmpty()) {
			MultiLineLabel lbl = new MultiLineLabel(note);
			lbl.setColumns(30);
			add(lbl, BorderLayout.SOUTH);
		}
	}

	@Override
	public List<Point3d> getValue() {
		stopEditing();
		List<Point3d> pts = new ArrayList<>();
		for (int r = 0; r < d_table.getModel().getRowCount(); r++) {
			Double[] xyz = row(r);
			pts.add(xyz[0] == null || xyz[1] == null || xyz[2] == null ? null
					: new Point3d(toStore(xyz[0]), toStore(xyz[1]), toStore(xyz[2])));
		}
		return pts;
	}

	private Double[] row(int r) {
		Double[] xyz = new Double[3];
		for (int c = 0; c < 3; c++)
			xyz[c] = d_table.getModel().getValueAt(r, c) instanceof Number n ? n.doubleValue() : null;
		return xyz;
	}

	private double toStore(double v) {
		return UnitDouble.convert(v, d_displayUnit, d_storeUnit);
	}

	private double toDisplay(double v) {
		return UnitDouble.convert(v, d_storeUnit, d_displayUnit);
	}

	private void stopEditing() {
		if (d_table.isEditing())
			d_table.getCellEditor().stopCellEditing();
	}

	@Override
	protected void loadValue(List<Point3d> value) {
		d_table.clearRows();
		if (value == null)
			return;
		for (int r = 0; r < value.size(); r++) {
			Point3d p = value.get(r);
			d_table.getModel().setValueAt(p == null ? null : toDisplay(p.x), r, 0);
			d_table.getModel().setValueAt(p == null ? null : toDisplay(p.y), r, 1);
			d_table.getModel().setValueAt(p == null ? null : toDisplay(p.z), r, 2);
		}
	}

	@Override
	protected List<Point3d> saveValue(Mediator mediator) {
		return getValue();
	}

	/** A row must hold all three coordinates or none. */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		stopEditing();
		for (int r = 0; r < d_table.getModel().getRowCount(); r++) {
			Double[] xyz = row(r);
			int n = (xyz[0] != null ? 1 : 0) + (xyz[1] != null ? 1 : 0) + (xyz[2] != null ? 1 : 0);
			if (n != 0 && n != 3) {
				if (showWarn)
					guiDialog.showInvalidEntryMessage(this, String.format(Intl.intl("Row %d must give X, Y and Z, or be left empty."), r + 1));
				return false;
			}
		}
		return super.validateData(showWarn, allowModify);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.add(this, new double[] { 1.0, 1.0 });
	}
}
