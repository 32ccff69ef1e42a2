// Replacement for the outside framework's thunderheadeng.gui.guiUtil, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import thunderheadeng.Intl;

/** GUI helpers of the framework. */
public final class guiUtil {
	private static final Pattern SIZE = Pattern.compile("(\\d+)(?:x(\\d+))?\\D*$");
	private static final String ELLIPSIS = "...";

	/** The gray filter with which disabled images are drawn. */
	public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

	private guiUtil() {
	}

	/**
	 * Loads one of the framework's icons. The framework's art is not shipped: a name with no file
	 * gives a blank icon of the size the name ends with ("Undo16.gif" is 16 by 16), else 16 by 16.
	 */
	public static Icon loadTeciIcon(String name) {
		URL url = guiUtil.class.getResource("graphics/" + name);
		if (url != null)
			return new ImageIcon(url);
		Matcher m = SIZE.matcher(name);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 16;
		int h = sized && m.group(2) != null ? Integer.parseInt(m.group(2)) : w;
		return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}

	/** The window that holds the component (the component itself when it is a window), or null. */
	public static Window getWindow(Component c) {
		if (c == null)
			return null;
		return c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c);
	}

	/** Enables the components (and everything inside them) while the button is selected. */
	public static void link(AbstractButton button, Component... comps) {
		LinkStatus.link2(button, comps);
	}

	/** Enables the components of the group while the button is selected. */
	public static void link(AbstractButton button, ComponentGroup2<? extends Component> group) {
		LinkStatus.link2(button, group.getComponents().toArray(new Component[0]));
	}

	/**
	 * Shows a message with a "Do not show this message again" box; when the user checks it,
	 * doNotShowAgain runs after the message is closed.
	 */
	public static void showMessageDialogWithDoNotShowAgainOption(Component parent, Object msg, String title, int messageType,
			Runnable doNotShowAgain) {
		JCheckBox cb = new JCheckBox(Intl.intl("Do not show this message again"));
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
		JComponent body = msg instanceof JComponent jc ? jc : new JLabel(String.valueOf(msg));
		body.setAlignmentX(Component.LEFT_ALIGNMENT);
		cb.setAlignmentX(Component.LEFT_ALIGNMENT);
		pnl.add(body);
		pnl.add(cb);
		JOptionPane.showMessageDialog(parent, pnl, title, messageType);
		if (cb.isSelected())
			doNotShowAgain.run();
	}

	/**
	 * The text cut to fit the given width in pixels, with "..." at the end when cut; the text as it is
	 * when it fits.
	 */
	public static String shorten(String text, int width, FontMetrics fm) {
		if (text == null || fm.stringWidth(text) <= width)
			return text;
		int room = width - fm.stringWidth(ELLIPSIS);
		int n = text.length();
		while (n > 0 && fm.stringWidth(text.substring(0, n)) > room)
			n--;
		return text.substring(0, n) + ELLIPSIS;
	}
}
