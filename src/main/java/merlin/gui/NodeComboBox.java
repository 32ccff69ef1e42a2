/*
 * Combo box whose items wrap tree nodes together with their depth. Its renderer draws each node
 * through the shared combo decoration and indents it by depth, while getSelectedNode and
 * setSelectedNode work on the wrapped nodes, not the wrapper items.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.NodeComboModel.CompositeItem;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiComboBox;

public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<CompositeItem<T>> {
	private static final long serialVersionUID = 7895768520555305671L;

	public NodeComboBox(final NodeComboModel<T> model) {
		super(model);
		setRenderer(new CompositeListRenderer());
	}

	@Override
	public Dimension getPreferredSize() {
		final Dimension s = super.getPreferredSize();
		// Sets a 150-pixel minimum width, so short names still leave room for the indented rows.
		if (s.width < 150)
			s.width = 150;
		return s;
	}

	public T getSelectedNode() {
		final CompositeItem<T> sel = getSelectedItem();
		return sel != null ? sel.composite : null;
	}

	public void setSelectedNode(final T node) {
		// The cast depends on the model still being the NodeComboModel given to the constructor.
		final NodeComboModel<T> model = (NodeComboModel<T>) getModel();
		model.setSelectedNode(node);
	}

	private class CompositeListRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 632357205839199325L;

		// indentation per tree level, in pixels
		private static final int OFFSET = 16;

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object obj, final int index, final boolean isSelected, final boolean cellHasFocus) {
			// Items that are already components are shown unchanged, with no decoration or indent.
			if (obj instanceof Component)
				return (Component) obj;

			final MerlinData d = MerlinApp.getApp().getData();
			final JLabel label = (JLabel) super.getListCellRendererComponent(list, obj, index, isSelected, cellHasFocus);
			if (obj instanceof CompositeItem) {
				final CompositeItem<?> item = (CompositeItem<?>) obj;
				guiUtil.decorateComboRenderer(d, NodeComboBox.this, list, MerlinUtil::getName, item.composite, label, isSelected, cellHasFocus, true);
				// The indent adds to the label's own left inset, e.g. an inset of 2 at depth 2
				// gives 2 + 2 × 16 = 34 pixels.
				final int indent = label.getInsets().left + item.depth * OFFSET;
				label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
			}
			return label;
		}
	}
}
