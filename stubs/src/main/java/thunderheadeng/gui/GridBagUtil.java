// Replacement for the outside framework's thunderheadeng.gui.GridBagUtil, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Adds a component to a container laid out by a GridBagLayout, with its constraints given in one call. */
public final class GridBagUtil {
	private GridBagUtil() {
	}

	/** Cell (x, y), span (w, h), insets (top, left, bottom, right), fill and weights; anchored at the center. */
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double weightx, double weighty) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	/** As above, with the anchor given. */
	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left, int bottom,
			int right, int fill, double weightx, double weighty, int anchor) {
		GridBagConstraints gc = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0);
		c.add(comp, gc);
	}
}
