// Replacement for the outside framework's thunderheadeng.gui.GridBagHelper, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Lays out a container in rows with a GridBagLayout. A row is a list of items: a String becomes a
 * label, a Component is placed as it is; after an item, a Double (or double[] {weightx, weighty})
 * gives its weight and makes it fill, an Integer its column span ({@link #REMAINING} for the rest
 * of the row), an Anchor its anchor.
 */
public class GridBagHelper {
	/** Span to the end of the row. */
	public static final int REMAINING = 0;

	public enum Anchor {
		LEFT(GridBagConstraints.WEST), TOP_LEFT(GridBagConstraints.NORTHWEST), CENTER(GridBagConstraints.CENTER),
		RIGHT(GridBagConstraints.EAST);

		final int value;

		Anchor(int value) {
			this.value = value;
		}
	}

	public enum Fill {
		NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL), BOTH(GridBagConstraints.BOTH);

		final int value;

		Fill(int value) {
			this.value = value;
		}
	}

	private static final int INDENT = 16;
	private final Container d_container;
	private final boolean d_fillLastRow;
	private final int d_indentSize;
	/** Pixels between rows. */
	public int rowSpace;
	/** How an item with a weight fills its cell. */
	public Fill fill = Fill.HORIZONTAL;
	private int d_row, d_col, d_indent;
	/** The groups begun and not yet ended; each placed component joins them all. */
	private final Deque<ComponentGroup2<Component>> d_groups = new ArrayDeque<>();

	public GridBagHelper(Container container) {
		this(container, true);
	}

	/** fillLastRow: {@link #finalizeRows()} gives the space left over to an empty last row. */
	public GridBagHelper(Container container, boolean fillLastRow) {
		this(container, fillLastRow, INDENT, 4);
	}

	public GridBagHelper(Container container, boolean fillLastRow, int indentSize, int rowSpace) {
		d_container = container;
		d_fillLastRow = fillLastRow;
		d_indentSize = indentSize;
		this.rowSpace = rowSpace;
		container.setLayout(new GridBagLayout());
	}

	public void indent() {
		d_indent++;
	}

	public void unindent() {
		d_indent = Math.max(0, d_indent - 1);
	}

	/** Adds the items to the current row, after what it holds. */
	public void add(Object... items) {
		GridBagConstraints gc = null;
		Component comp = null;
		for (Object item : items) {
			if (item instanceof Double w) {
				gc.weightx = w;
				gc.fill = fill.value;
			}
			else if (item instanceof double[] w) {
				gc.weightx = w[0];
				gc.weighty = w[1];
				gc.fill = w[1] > 0 ? GridBagConstraints.BOTH : fill.value;
			}
			else if (item instanceof Integer span)
				gc.gridwidth = span == REMAINING ? GridBagConstraints.REMAINDER : span;
			else if (item instanceof Anchor a)
				gc.anchor = a.value;
			else if (item instanceof Fill f)
				gc.fill = f.value;
			else {
				if (comp != null)
					place(comp, gc);
				comp = item instanceof Component c ? c : new JLabel(String.valueOf(item));
				gc = newConstraints();
			}
		}
		if (comp != null)
			place(comp, gc);
	}

	private GridBagConstraints newConstraints() {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = d_col;
		gc.gridy = d_row;
		gc.anchor = GridBagConstraints.WEST;
		int left = d_col == 0 ? d_indent * d_indentSize : 4;
		gc.insets = new Insets(d_row == 0 ? 0 : rowSpace, left, 0, 0);
		return gc;
	}

	private void place(Component comp, GridBagConstraints gc) {
		d_container.add(comp, gc);
		for (ComponentGroup2<Component> g : d_groups)
			g.add(comp);
		d_col += gc.gridwidth == GridBagConstraints.REMAINDER ? 1000 : gc.gridwidth;
	}

	/** Starts a group: the components laid out until the matching {@link #endGroup()} belong to it. */
	public void beginGroup(String name) {
		d_groups.push(new ComponentGroup2<>(name));
	}

	/** Ends the group begun last and answers it. */
	public ComponentGroup2<Component> endGroup() {
		return d_groups.pop();
	}

	/** Ends the current row. */
	public void nextRow() {
		d_row++;
		d_col = 0;
	}

	/** Adds one row of items. */
	public void addRow(Object... items) {
		add(items);
		nextRow();
	}

	/** Adds one row of items, indented one step. */
	public void addIdentRow(Object... items) {
		indent();
		addRow(items);
		unindent();
	}

	/** Adds a row holding one item that spans the row and fills it. */
	public void addFilledRow(Object item) {
		addRow(item, 1.0, REMAINING);
	}

	/** Adds a bold title row. */
	public void addTitle(String title) {
		JLabel lbl = new JLabel(title);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		addRow(lbl, REMAINING);
	}

	/** Ends the layout: an empty last row takes the space left over, so the rows stay at the top. */
	public void finalizeRows() {
		if (d_col > 0)
			nextRow();
		if (d_fillLastRow)
			addRow(Box.createGlue(), new double[] { 1.0, 1.0 }, REMAINING);
	}
}
