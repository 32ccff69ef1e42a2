// Replacement for the outside framework's thunderheadeng.gui.guiMultiStateCheckBox, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, mixed state (for a selection whose objects disagree), drawn as a dash
 * in the box. A click by the user leaves the mixed state and marks the enclosing panel or dialog
 * changed.
 */
public class guiMultiStateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;
	private boolean d_mixed;

	public guiMultiStateCheckBox(String text) {
		super(text);
		Icon box = UIManager.getIcon("CheckBox.icon");
		if (box != null)
			setIcon(new MixedIcon(box));
		addActionListener(e -> {
			setMixed(false);
			guiPanel.touchParent(this);
		});
	}

	/** True, false, or null for mixed. */
	public Boolean getValue() {
		return d_mixed ? null : isSelected();
	}

	/** True, false, or null for mixed. */
	public void setValue(Boolean value) {
		setSelected(value != null && value);
		setMixed(value == null);
	}

	public boolean isMixed() {
		return d_mixed;
	}

	public void setMixed(boolean mixed) {
		d_mixed = mixed;
		repaint();
	}

	@Override
	public void setSelected(boolean b) {
		d_mixed = false;
		super.setSelected(b);
	}

	/** The look-and-feel's box, with a dash drawn over it while mixed. */
	private final class MixedIcon implements Icon {
		private final Icon d_base;

		MixedIcon(Icon base) {
			d_base = base;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			d_base.paintIcon(c, g, x, y);
			if (d_mixed) {
				int w = getIconWidth(), h = getIconHeight();
				g.setColor(isEnabled() ? getForeground() : UIManager.getColor("CheckBox.disabledText"));
				g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 2);
			}
		}

		@Override
		public int getIconWidth() {
			return d_base.getIconWidth();
		}

		@Override
		public int getIconHeight() {
			return d_base.getIconHeight();
		}
	}
}
