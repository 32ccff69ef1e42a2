// Replacement for the outside framework's thunderheadeng.gui.colorscheme.ColorButton, holding only the members the program calls.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.Intl;

/**
 * A button showing a color as a swatch; a click opens a color chooser. Observers are told (with
 * this button as argument) when the user picks another color.
 */
public class ColorButton extends JButton {
	private static final long serialVersionUID = 1L;
	private static final int SWATCH_W = 32, SWATCH_H = 14;

	private final class Observers extends Observable {
		void tell() {
			setChanged();
			notifyObservers(ColorButton.this);
		}
	}

	private final Observers d_observers = new Observers();
	private final int d_borderWidth;
	private Color d_color = Color.WHITE;

	/** borderWidth: the width in pixels of the dark frame drawn around the swatch. */
	public ColorButton(int borderWidth) {
		d_borderWidth = Math.max(0, borderWidth);
		setIcon(new Swatch());
		addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, Intl.intl("Choose Color"), d_color);
			if (c != null && !c.equals(d_color)) {
				setColor(c);
				d_observers.tell();
			}
		});
	}

	public Color getColor() {
		return d_color;
	}

	/** Shows the color; tells no observer. */
	public void setColor(Color color) {
		d_color = Objects.requireNonNullElse(color, Color.WHITE);
		repaint();
	}

	public void addObserver(Observer o) {
		d_observers.addObserver(o);
	}

	public void removeObserver(Observer o) {
		d_observers.deleteObserver(o);
	}

	private final class Swatch implements Icon {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(isEnabled() ? Color.DARK_GRAY : Color.LIGHT_GRAY);
			g.fillRect(x, y, SWATCH_W, SWATCH_H);
			g.setColor(isEnabled() ? d_color : d_color.brighter());
			g.fillRect(x + d_borderWidth, y + d_borderWidth, SWATCH_W - 2 * d_borderWidth, SWATCH_H - 2 * d_borderWidth);
		}

		@Override
		public int getIconWidth() {
			return SWATCH_W;
		}

		@Override
		public int getIconHeight() {
			return SWATCH_H;
		}
	}
}
