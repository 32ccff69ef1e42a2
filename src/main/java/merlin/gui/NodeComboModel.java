package merlin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

/**
 * The items of a {@link NodeComboBox}: the nodes of type T under a root of the model tree, in tree
 * order, each with its depth under the root.
 */
public class NodeComboModel<T extends IMerlinObj> extends AbstractListModel<NodeComboModel.CompositeItem<T>>
		implements ComboBoxModel<NodeComboModel.CompositeItem<T>> {
	private static final long serialVersionUID = 1L;

	/** A node of the tree and its depth under the root (0 for the root). */
	public static class CompositeItem<T> {
		public final T composite;
		public final int depth;

		public CompositeItem(T composite, int depth) {
			this.composite = composite;
			this.depth = depth;
		}

		@Override
		public String toString() {
			return MerlinUtil.getName(composite);
		}
	}

	private final IMerlinObj d_root;
	private final Class<T> d_type;
	private final Predicate<? super T> d_filter;
	private final List<CompositeItem<T>> d_items = new ArrayList<>();
	private CompositeItem<T> d_selected;

	/** The nodes of the type under the root (the root included) that pass the filter. */
	public NodeComboModel(IMerlinObj root, Class<T> type, Predicate<? super T> filter) {
		d_root = root;
		d_type = type;
		d_filter = filter;
		reload();
	}

	/** Reads the nodes from the tree again; the selected node stays selected while it is there. */
	public void reload() {
		T sel = getSelectedNode();
		int oldSize = d_items.size();
		d_items.clear();
		collect(d_root, 0);
		if (oldSize > 0)
			fireIntervalRemoved(this, 0, oldSize - 1);
		if (!d_items.isEmpty())
			fireIntervalAdded(this, 0, d_items.size() - 1);
		setSelectedNode(sel);
	}

	private void collect(IMerlinObj node, int depth) {
		if (d_type.isInstance(node) && d_filter.test(d_type.cast(node)))
			d_items.add(new CompositeItem<>(d_type.cast(node), depth));
		for (Object child : node.getChildren())
			if (child instanceof IMerlinObj c)
				collect(c, depth + 1);
	}

	/** The selected node, or null. */
	public T getSelectedNode() {
		return d_selected == null ? null : d_selected.composite;
	}

	/** Selects the item of the node (none when it is not listed). */
	public void setSelectedNode(T node) {
		CompositeItem<T> item = null;
		for (CompositeItem<T> i : d_items)
			if (i.composite == node)
				item = i;
		setSelectedItem(item);
	}

	@Override
	public int getSize() {
		return d_items.size();
	}

	@Override
	public CompositeItem<T> getElementAt(int index) {
		return d_items.get(index);
	}

	@Override
	public void setSelectedItem(Object item) {
		CompositeItem<T> sel = null;
		for (CompositeItem<T> i : d_items)
			if (i == item)
				sel = i;
		if (sel == d_selected)
			return;
		d_selected = sel;
		fireContentsChanged(this, -1, -1);
	}

	@Override
	public Object getSelectedItem() {
		return d_selected;
	}
}
