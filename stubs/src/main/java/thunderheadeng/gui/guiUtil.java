// Replacement for the outside framework's thunderheadeng.gui.guiUtil, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** GUI helpers of the framework. */
public final class guiUtil {
	private static final Pattern SIZE = Pattern.compile("(\\d+)(?:x(\\d+))?\\D*$");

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
}
