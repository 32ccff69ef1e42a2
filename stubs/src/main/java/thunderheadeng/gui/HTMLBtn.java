// Replacement for the outside framework's thunderheadeng.gui.HTMLBtn, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * A button whose text is an HTML fragment (without the html tag, so "&amp;lt;none&amp;gt;" shows
 * "&lt;none&gt;"). The text wraps at the preferred width when one is set, unless wrapping is off.
 */
public class HTMLBtn extends JButton {
	private static final long serialVersionUID = 1L;
	// No initializers: JButton's constructor calls setText before they would run.
	private String d_text;
	private int d_width;
	private boolean d_noWrap;

	public HTMLBtn(String html) {
		super(html);
		setHorizontalAlignment(SwingConstants.LEFT);
	}

	@Override
	public void setText(String html) {
		d_text = html;
		super.setText(toHtml());
	}

	/** The width in pixels at which the text wraps and that the button asks for. */
	public void setPreferredWidth(int width) {
		d_width = width;
		super.setText(toHtml());
	}

	public void setWrapEnabled(boolean wrap) {
		d_noWrap = !wrap;
		super.setText(toHtml());
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		if (d_width > 0 && !isPreferredSizeSet())
			d.width = d_width;
		return d;
	}

	private String toHtml() {
		String body = d_text == null ? "" : d_text;
		if (d_noWrap)
			return "<html><nobr>" + body + "</nobr></html>";
		if (d_width > 0) {
			int textWidth = Math.max(10, d_width - 20);
			return "<html><div style='width:" + textWidth + "px'>" + body + "</div></html>";
		}
		return "<html>" + body + "</html>";
	}
}
