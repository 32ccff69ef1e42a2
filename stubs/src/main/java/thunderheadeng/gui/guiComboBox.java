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
			d_modified = true;
			guiPanel.touchParent(this);
		});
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
