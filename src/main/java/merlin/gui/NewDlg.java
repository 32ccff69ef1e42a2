/*
 * Collects the name and an optional base object for a new object of type T. The combo lists every
 * object of that type found in the model's root groups and shows each by name; the check box is
 * linked to it. getBaseObject returns the combo's choice only while the box is ticked.
 * validateData refuses a blank name before the dialog's own checks run.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

/**
 * Asks for the name of a new object of a type and, optionally, an object of the model of that
 * type to copy.
 */
public class NewDlg<T extends IMerlinObj> extends guiDialog implements INewDlg<T> {
	private static final long serialVersionUID = 1L;

	private final guiTextField d_nameFld;
	private final guiCheckBox d_baseCheckBox = new guiCheckBox(Intl.intl("Based On:"));
	private final guiComboBox<T> d_baseCB;

	public NewDlg(Window owner, MerlinData md, Class<T> type, String title, String suggestedName, T suggestedBasedOn) {
		super(owner, title, IDOK | IDCANCEL);
		// A null suggestion leaves the field empty, and validateData then refuses the dialog until
		// a name is typed.
		d_nameFld = new guiTextField(suggestedName == null ? "" : suggestedName);
		d_nameFld.setColumns(20);
		d_baseCB = new guiComboBox<>(objectsOf(md, type));
		d_baseCB.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, MerlinUtil.getName(value), index, isSelected, cellHasFocus);
			}
		});
		LinkStatus.link(d_baseCheckBox, d_baseCB);
		if (suggestedBasedOn != null) {
			d_baseCB.setSelectedItem(suggestedBasedOn);
			// Ticking the box makes getBaseObject return the suggested object without the user
			// doing anything.
			d_baseCheckBox.setSelected(true);
		}
		else
			d_baseCheckBox.setSelected(false);
		d_baseCheckBox.setEnabled(d_baseCB.getItemCount() > 0);

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		gb.addRow(d_baseCheckBox, d_baseCB, 1.0);
		gb.finalizeRows();
		// Selecting the whole suggested name means typing replaces it.
		d_nameFld.selectAll();
	}

	/** The objects of the type in the model, in tree order. */
	private static <T> List<T> objectsOf(MerlinData md, Class<T> type) {
		List<T> objs = new ArrayList<>();
		for (IMerlinObj root : md.getRoots())
			if (root instanceof Composite<?> c)
				objs.addAll(c.getDeepMembers(type));
		return objs;
	}

	@Override
	public String getName() {
		// The text is trimmed, so a name made only of spaces counts as empty in validateData.
		return d_nameFld.getText().trim();
	}

	@Override
	public T getBaseObject() {
		return d_baseCheckBox.isSelected() ? d_baseCB.getSelectedItem() : null;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (getName().isEmpty()) {
			if (showWarn)
				JOptionPane.showMessageDialog(this, Intl.intl("Enter a name."), Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}
}
