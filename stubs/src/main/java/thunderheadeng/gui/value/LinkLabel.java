// Stand-in helper of the value editors of this replacement framework: a label drawn as a link.
package thunderheadeng.gui.value;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import thunderheadeng.gui.guiUtil;

/** A label that shows a summary as a link; a click runs the action while the label is enabled. */
class LinkLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	private static final int MAX_WIDTH = 200;

	LinkLabel(Runnable action) {
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (isEnabled())
					action.run();
			}
		});
	}

	/** Shows the text (cut to fit, the whole text then as tooltip) as a link. */
	void setLink(String text) {
		String shown = guiUtil.shorten(text, MAX_WIDTH, getFontMetrics(getFont()));
		setToolTipText(shown.equals(text) ? null : text);
		setText("<html><a href=''>" + escape(shown) + "</a></html>");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
