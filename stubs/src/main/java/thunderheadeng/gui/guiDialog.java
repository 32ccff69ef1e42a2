// Replacement for the outside framework's thunderheadeng.gui.guiDialog, holding only the members the program calls.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import thunderheadeng.Intl;

/**
 * A modal dialog with a content pane and a row of buttons chosen by flags (OK, Cancel, No).
 * {@link #doModal()} shows it and answers the flag of the button that closed it; OK closes only
 * when {@link #validateData(boolean, boolean)} passes.
 */
public class guiDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	public static final int IDOK = 1;
	public static final int IDCANCEL = 8;
	public static final int IDNO = 16;

	private final guiPanel d_dialogPane = new guiPanel(new BorderLayout());
	private final JPanel d_buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
	private int d_result = IDCANCEL;
	private boolean d_modified;

	public guiDialog(Component owner, String title, int buttons) {
		super(owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner), title,
				ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);
		if ((buttons & IDOK) != 0)
			addButton(IDOK, (buttons & IDNO) != 0 ? Intl.intl("Yes") : Intl.intl("OK"));
		if ((buttons & IDNO) != 0)
			addButton(IDNO, Intl.intl("No"));
		if ((buttons & IDCANCEL) != 0)
			addButton(IDCANCEL, Intl.intl("Cancel"));
		if (d_buttons.containsKey(IDOK))
			getRootPane().setDefaultButton(d_buttons.get(IDOK));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				d_result = IDCANCEL;
			}
		});
	}

	private void addButton(int id, String label) {
		JButton btn = new JButton(label);
		btn.addActionListener(e -> close(id));
		d_buttons.put(id, btn);
		d_buttonPanel.add(btn);
	}

	private void close(int id) {
		if (id == IDOK && !validateData(true, true))
			return;
		d_result = id;
		dispose();
	}

	/** The panel that holds the dialog's content. */
	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	public JPanel getButtonPanel() {
		return d_buttonPanel;
	}

	/** The button of the given flag, or null. */
	public JButton getButton(int id) {
		return d_buttons.get(id);
	}

	/** Replaces the row of buttons with the given components, in this order. */
	public void setButtons(JComponent... comps) {
		d_buttonPanel.removeAll();
		for (JComponent c : comps)
			d_buttonPanel.add(c);
		d_buttonPanel.revalidate();
	}

	/** Puts the component in the dialog pane, in place of what was there. */
	public void setDialogComponent(Component comp) {
		d_dialogPane.removeAll();
		d_dialogPane.add(comp, BorderLayout.CENTER);
	}

	/** Shows the dialog and waits; answers the flag of the button that closed it (IDCANCEL when closed by the window). */
	public int doModal() {
		d_result = IDCANCEL;
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return d_result;
	}

	/** Shows the dialog without blocking; its buttons close it. */
	public void doModeless() {
		setModalityType(ModalityType.MODELESS);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean modified) {
		d_modified = modified;
	}

	/** Checks the entries of the panels in the dialog; subclasses add their own checks. */
	public boolean validateData(boolean showWarn, boolean allowModify) {
		return guiPanel.validateChildren(d_dialogPane, showWarn, allowModify);
	}

	public void showMessageBox(String msg) {
		JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	public static void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}
}
