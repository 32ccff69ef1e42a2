package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.util.ILabeledEnum;

import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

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

	/** The window that holds the component (the component itself when it is a window), or null. */
	public static Window getWindow(Component c) {
		if (c == null)
			return null;
		return c instanceof Window w ? w : SwingUtilities.getWindowAncestor(c);
	}

	/** Shows an error message, with the error's own message below it. */
	public static void showError(Component parent, String title, String message, Throwable e) {
		String detail = e == null || e.getMessage() == null ? "" : "\n" + e.getMessage();
		JOptionPane.showMessageDialog(getWindow(parent), message + detail, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the error over the application's main window. */
	public static void showError(MerlinApp app, String title, String message, Throwable e) {
		showError(app.getMainFrame(), title, message, e);
	}

	/** Shows a message written in HTML; clicks on its links go to the listener. */
	public static void showHTMLMessageDialog(Component parent, String title, String html, HyperlinkListener listener) {
		JEditorPane pane = new JEditorPane("text/html", html.startsWith("<html>") ? html : "<html>" + html + "</html>");
		pane.setEditable(false);
		pane.setOpaque(false);
		if (listener != null)
			pane.addHyperlinkListener(listener);
		JOptionPane.showMessageDialog(getWindow(parent), pane, title, JOptionPane.INFORMATION_MESSAGE);
	}

	/** A label with the text and, when desc is not empty, desc as its tooltip. */
	public static guiLabel lbl(String text, String desc) {
		guiLabel lbl = new guiLabel(text);
		if (desc != null && !desc.isEmpty())
			lbl.setToolTipText(desc);
		return lbl;
	}

	/** A label whose text may span lines ("\n" breaks a line); desc as for {@link #lbl}. */
	public static guiLabel lblHtml(String text, String desc) {
		String html = text.startsWith("<html>") ? text : "<html>" + escapeHTML(text).replace("\n", "<br>");
		return lbl(html, desc);
	}

	/** The text as HTML for a label or tooltip, its lines ("\n") kept as lines. */
	public static String encodeToHtmlLabel(String text) {
		return "<html>" + escapeHTML(text).replace("\n", "<br>") + "</html>";
	}

	/** The label of a property: its name and a colon, with its description (lines kept) as tooltip. */
	public static guiLabel lblProp(String name, String desc) {
		String tip = desc == null || desc.isEmpty() || desc.startsWith("<html>") ? desc : encodeToHtmlLabel(desc);
		return lbl(name + ":", tip);
	}

	/**
	 * Enables the components, and everything inside them, while the button is selected; inverted,
	 * while it is not.
	 */
	public static void link(AbstractButton button, boolean inverted, Component... comps) {
		LinkStatus.link2(button, inverted, comps);
	}

	/** Enables the components, and everything inside them, while the button is selected. */
	public static void link(AbstractButton button, Component... comps) {
		link(button, false, comps);
	}

	/** Makes the buttons a group of which one at a time is selected. */
	public static ButtonGroup group(AbstractButton[] buttons) {
		ButtonGroup group = new ButtonGroup();
		for (AbstractButton b : buttons)
			group.add(b);
		return group;
	}

	/** A combo box of the values given each followed by its name, such as (true, "Yes", false, "No"). */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Object... valuesAndNames) {
		Map<T, String> names = new LinkedHashMap<>();
		for (int i = 0; i + 1 < valuesAndNames.length; i += 2)
			names.put((T) valuesAndNames[i], (String) valuesAndNames[i + 1]);
		return newCombo(v -> new Pair<>(names.get(v), null), names.keySet());
	}

	/** A combo box of the items, each shown by the name and tooltip that label gives it. */
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> label, T[] items) {
		return newCombo(label, Arrays.asList(items));
	}

	/** A combo box of the items, each shown by the name and tooltip that label gives it. */
	public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> label, Collection<? extends T> items) {
		guiComboBox<T> combo = new guiComboBox<>(items);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Pair<String, String> lbl = label.apply((T) value);
				super.getListCellRendererComponent(list, lbl.v1, index, isSelected, cellHasFocus);
				setToolTipText(lbl.v2 == null || lbl.v2.isEmpty() ? null : lbl.v2);
				return this;
			}
		});
		return combo;
	}

	/** A combo box of the enum's constants, shown by name and description when they are labeled. */
	public static <E extends Enum<E>> guiComboBox<E> newEnumCombo(Class<E> type) {
		return newCombo(e -> e instanceof ILabeled l ? new Pair<>(l.getName(), l.getDescription())
				: e instanceof ILabeledEnum le ? new Pair<>(le.getName(), le.getDescription())
				: new Pair<>(e.toString(), null), type.getEnumConstants());
	}

	/**
	 * A label of HTML text whose links run the action when clicked (the action's command is the
	 * link's address).
	 */
	public static JEditorPane getHtmlLabel(String html, ActionListener onClick) {
		JEditorPane pane = new JEditorPane("text/html", html);
		pane.setEditable(false);
		pane.setOpaque(false);
		pane.setBorder(null);
		pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		pane.setFont(new JLabel().getFont());
		pane.addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && pane.isEnabled())
				onClick.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, e.getDescription()));
		});
		return pane;
	}

	/** The text cut (with "...") to fit the width in the font, or the text itself when it fits. */
	public static String shorten(String text, int width, FontMetrics fm) {
		return thunderheadeng.gui.guiUtil.shorten(text, width, fm);
	}

	/**
	 * Shows an object of the model in a combo box cell: its name, the font the navigation tree
	 * shows it in (bold for the active scenario, italic for a disabled object) and, when asked, an
	 * icon in the color of a scenario.
	 */
	public static Component decorateComboRenderer(MerlinData md, JComponent combo, JList<?> list, Function<Object, String> name, Object value,
			JLabel c, boolean isSelected, boolean cellHasFocus, boolean showIcon) {
		c.setText(value == null ? " " : name.apply(value));
		if (value != null && md != null)
			c.setFont(EntryPointFactory.get(value).tvEntryPoint.getFont(md, value));
		c.setIcon(showIcon && value instanceof Scenario s ? new ColorIcon(s.get(Scenario.PROP_COLOR)) : null);
		c.setEnabled(combo == null || combo.isEnabled());
		return c;
	}

	/** As {@link #decorateComboRenderer(MerlinData, JComponent, JList, Function, Object, JLabel, boolean, boolean, boolean)}, named by the format. */
	@SuppressWarnings("unchecked")
	public static <T> Component decorateComboRenderer(MerlinData md, JComponent combo, JList<?> list, ObjSource.IFormat<T> format, T value,
			JLabel c, boolean isSelected, boolean cellHasFocus, boolean showIcon) {
		return decorateComboRenderer(md, combo, list, obj -> format.apply((T) obj, false), value, c, isSelected, cellHasFocus, showIcon);
	}

	/**
	 * Shows the value in a list cell as the navigation tree shows it: its name in its font, and
	 * (with showIcon) a scenario's color; repaint redraws the list.
	 */
	public static Component decorateCellRenderer(MerlinData md, Runnable repaint, Function<Object, String> name, Object value, JLabel c,
			boolean isSelected, boolean cellHasFocus, boolean showIcon, boolean enabled) {
		Component result = decorateComboRenderer(md, null, null, name, value, c, isSelected, cellHasFocus, showIcon);
		c.setEnabled(enabled);
		return result;
	}

	/** A small square of a color, with a dark edge. */
	private static final class ColorIcon implements Icon {
		private final Color d_color;

		ColorIcon(Color color) {
			d_color = color == null ? Color.WHITE : color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(d_color);
			g.fillRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
		}

		@Override
		public int getIconWidth() {
			return 12;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}
