// Replacement for the outside framework's thunderheadeng.gui.guiURLLabel, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

/** A link label: clicking it opens the address in the desktop's browser, where there is one. */
public class guiURLLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public guiURLLabel(String url) {
		super("<html><a href=''>" + url + "</a></html>");
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
						Desktop.getDesktop().browse(new URI(url));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
}
