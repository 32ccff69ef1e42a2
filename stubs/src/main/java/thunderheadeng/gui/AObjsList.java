// Replacement for the outside framework's thunderheadeng.gui.AObjsList, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * A titled list of objects, named by the subclass. When the user selects rows,
 * {@link #selectionChanged(List)} is told (a subclass may select the objects in its domain).
 */
public abstract class AObjsList<T> extends guiPanel {
	private static final long serialVersionUID = 1L;
	private final boolean d_autoSort;
	private final DefaultListModel<T> d_model = new DefaultListModel<>();
	private final JList<T> d_list = new JList<>(d_model);
	private boolean d_sortPending;

	/**
	 * @param desc the title over the list
	 * @param autoSort the objects are listed sorted by name (else in the given order)
	 */
	protected AObjsList(String desc, boolean autoSort, Collection<? extends T> objs) {
		super(new BorderLayout());
		d_autoSort = autoSort;
		setBorder(BorderFactory.createTitledBorder(desc));
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, getObjName((T) value), index, isSelected, cellHasFocus);
			}
		});
		d_list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				selectionChanged(getSelectedObjs());
		});
		add(new JScrollPane(d_list), BorderLayout.CENTER);
		// The subclass is not set up yet, so naming (for sorting) waits until the list is shown.
		objs.forEach(d_model::addElement);
		d_sortPending = autoSort;
	}

	/** The text of an object's row. */
	protected abstract String getObjName(T obj);

	/** Told of the objects the user selected in the list. */
	protected void selectionChanged(List<T> selected) {
	}

	public void setObjs(Collection<? extends T> objs) {
		List<T> list = new ArrayList<>(objs);
		if (d_autoSort)
			sort(list);
		d_model.clear();
		list.forEach(d_model::addElement);
		d_sortPending = false;
	}

	public List<T> getObjs() {
		return Collections.list(d_model.elements());
	}

	public List<T> getSelectedObjs() {
		return d_list.getSelectedValuesList();
	}

	/** Selects the object's row (none when it is not listed) and scrolls to it. */
	public void setSelectedObj(T obj) {
		int ix = d_model.indexOf(obj);
		if (ix < 0)
			d_list.clearSelection();
		else {
			d_list.setSelectedIndex(ix);
			d_list.ensureIndexIsVisible(ix);
		}
	}

	private void sort(List<T> list) {
		list.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(getObjName(a)), String.valueOf(getObjName(b))));
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if (d_sortPending)
			setObjs(getObjs());
	}
}
