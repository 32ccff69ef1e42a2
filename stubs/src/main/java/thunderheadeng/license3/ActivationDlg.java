// Stand-in for the outside licence client's activation dialog (thunderheadeng.license3.ActivationDlg). It lets the
// user name a licence folder and server, kept in the preferences, and check again; the stand-in licence manager
// always refuses.
package thunderheadeng.license3;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.TeciProps;

/** Shows the licence status and where licences are looked for. */
public class ActivationDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	public ActivationDlg(JFrame owner, LicenseManager lm, String title, String product, String productVersion,
			TopBanner banner, TeciProps prefs, Prop<String> dirKey, Prop<String> serverKey, Prop<String> pwdKey) {
		super(owner, title, IDCANCEL);
		getButton(IDCANCEL).setText(Intl.intl("Close"));
		JLabel status = new JLabel("<html>" + lm.getDescription() + "</html>");
		JTextField dir = new JTextField(prefs.get(dirKey), 30);
		JTextField server = new JTextField(prefs.get(serverKey), 30);
		JPasswordField pwd = new JPasswordField(prefs.get(pwdKey), 30);
		JButton check = new JButton(Intl.intl("Check License"));
		check.addActionListener(e -> {
			prefs.set(dirKey, dir.getText());
			prefs.set(serverKey, server.getText());
			prefs.set(pwdKey, new String(pwd.getPassword()));
			lm.startFromPrefs(prefs, dirKey, serverKey, pwdKey);
			status.setText("<html>" + lm.getDescription() + "</html>");
			pack();
		});
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		gb.addRow(String.format(Intl.intl("%s requires a license."), product), GridBagHelper.REMAINING);
		gb.addRow(status, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("License Folder:"), dir, 1.0);
		gb.addRow(Intl.intl("License Server:"), server, 1.0);
		gb.addRow(Intl.intl("Server Password:"), pwd, 1.0);
		gb.addRow("", check);
		gb.finalizeRows();
		getDialogPane().add(banner, BorderLayout.NORTH);
		getDialogPane().add(pnl, BorderLayout.CENTER);
	}
}
