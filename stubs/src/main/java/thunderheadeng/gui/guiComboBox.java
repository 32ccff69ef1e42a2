// Replacement for the outside framework's thunderheadeng.gui.guiComboBox, holding only the members the program calls.
package thunderheadeng.gui;

import java.util.Collection;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of items of type T. A selection filter keeps items (such as group headings) from
 * being selected. A change of the selection marks the box and the enclosing panel or dialog
 * changed.
 */
public class guiComboBox<T> extends JComboBox<T> {
	private static final long serialVersionUID = 1L;
	private Predicate<? super T> d_selectionFilter;
	private boolean d_modified;
	private boolean d_quiet;

	public guiComboBox() {
		super();
		listenForChanges();
	}

	public guiComboBox(ComboBoxModel<T> model) {
		super(model);
		listenForChanges();
	}

	public guiComboBox(Collection<? extends T> items) {
		super(new DefaultComboBoxModel<>(new Vector<T>(items)));
		listenForChanges();
	}

	public guiComboBox(T[] items) {
		super(items);
		listenForChanges();
	}

	private void listenForChanges() {
		addActionListener(e -> {
			if (d_quiet)
				return;
			d_modified = true;
			guiPanel.touchParent(this);
		});
	}

	/**
	 * Replaces the items, keeping the selected item when it is still there (else selecting the
	 * first); this is not a change by the user.
	 */
	protected void setItems(Collection<? extends T> items) {
		Object sel = getSelectedItem();
		d_quiet = true;
		try {
			DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new Vector<T>(items));
			if (items.contains(sel))
				model.setSelectedItem(sel);
			setModel(model);
		}
		finally {
			d_quiet = false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getSelectedItem() {
		return (T) super.getSelectedItem();
	}

	/** Selects the item unless the selection filter refuses it (the selection then stays). */
	@SuppressWarnings("unchecked")
	@Override
	public void setSelectedItem(Object item) {
		if (d_selectionFilter != null && !d_selectionFilter.test((T) item))
			return;
		super.setSelectedItem(item);
	}

	/** Only items that pass the filter can be selected. */
	public void setSelectionFilter(Predicate<? super T> filter) {
		d_selectionFilter = filter;
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}
}
