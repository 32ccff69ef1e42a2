package merlin.gui;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** The program's GUI helpers. */
public final class guiUtil {
	private static final Pattern SIZE = Pattern.compile("(\\d+)(?:x(\\d+))?\\D*$");

	private guiUtil() {
	}

	/** The text with the characters HTML gives meaning to written as entities. */
	public static String escapeHTML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Loads an icon of the program from merlin/gui/graphics. */
	public static Icon loadMerlinIcon(String name) {
		return loadIcon("merlin/gui/graphics/" + name);
	}

	/**
	 * Loads an icon resource. The art is not shipped: a path with no file gives a blank icon of
	 * the size its name ends with ("Undo16.gif" is 16 by 16, "x_40x40.png" 40 by 40), else 16 by 16.
	 */
	public static Icon loadIcon(String path) {
		URL url = guiUtil.class.getClassLoader().getResource(path);
		if (url != null)
			return new ImageIcon(url);
		Matcher m = SIZE.matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 16;
		int h = sized && m.group(2) != null ? Integer.parseInt(m.group(2)) : w;
		return new ImageIcon(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
	}
}
