// Replacement for the outside framework's thunderheadeng.license3.TopBanner, holding only the members the program calls.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The coloured banner at the top of the activation dialog: an icon, a title and a subtitle. */
public class TopBanner extends JPanel {
	private static final long serialVersionUID = 1L;

	public TopBanner(String title, String subtitle, Color color, Icon icon) {
		super(new BorderLayout(8, 0));
		setBackground(color);
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		add(new JLabel(icon), BorderLayout.WEST);
		JLabel titleLbl = new JLabel(title);
		titleLbl.setFont(titleLbl.getFont().deriveFont(Font.BOLD, 16f));
		add(titleLbl, BorderLayout.CENTER);
		if (!subtitle.isEmpty())
			add(new JLabel(subtitle), BorderLayout.SOUTH);
	}
}
