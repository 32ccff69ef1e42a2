package merlin.actions;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.gui.guiUtil;

/**
 * A Swing action that runs an {@link AMerlinOp} on the application's model. Its spec is
 * "Label,Accel,Short,Long": '&amp;' in the label marks the mnemonic, Accel is the letter used with
 * Ctrl ('-' or empty for none), Short the tooltip and Long the status text.
 */
public class UIHook extends AbstractAction {
	private static final long serialVersionUID = 1L;
	private final AMerlinOp d_op;
	private final int d_flags;

	public UIHook(AMerlinOp op, String spec) {
		this(op, spec, null, 0);
	}

	public UIHook(AMerlinOp op, String spec, Icon icon) {
		this(op, spec, icon, 0);
	}

	/** flags are handed to {@link #run} each time the hook runs. */
	public UIHook(AMerlinOp op, String spec, Icon icon, int flags) {
		d_op = op;
		d_flags = flags;
		String[] parts = spec.split(",", -1);
		setName(parts[0]);
		if (parts.length > 1 && parts[1].length() == 1 && !parts[1].equals("-"))
			setKeyStroke(KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(parts[1].charAt(0)),
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		if (parts.length > 2)
			setShortDesc(parts[2]);
		if (parts.length > 3)
			setLongDesc(parts[3]);
		if (icon != null)
			putValue(SMALL_ICON, icon);
		op.addHook(this);
		setEnabled(op.isEnabled());
	}

	public AMerlinOp getMerOp() {
		return d_op;
	}

	/** Sets the label; '&amp;' marks the mnemonic. */
	public void setName(String label) {
		int amp = label.indexOf('&');
		if (amp >= 0 && amp + 1 < label.length()) {
			putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(label.charAt(amp + 1)));
			label = label.substring(0, amp) + label.substring(amp + 1);
		}
		putValue(NAME, label);
	}

	public String getName() {
		return (String) getValue(NAME);
	}

	public void setShortDesc(String desc) {
		putValue(SHORT_DESCRIPTION, desc);
	}

	public void setLongDesc(String desc) {
		putValue(LONG_DESCRIPTION, desc);
	}

	public void setKeyStroke(KeyStroke key) {
		putValue(Action.ACCELERATOR_KEY, key);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		run(getComponent(e), getName(), d_op, d_flags);
	}

	/** The component an event came from, or the active frame. */
	public static Component getComponent(ActionEvent e) {
		return e != null && e.getSource() instanceof Component c ? c : MerlinApp.getApp().getActiveFrame();
	}

	/**
	 * Runs the operation on the application's model; a failure is reported to the user. flags are
	 * the caller's hints, which this runner does not need.
	 */
	public static void run(Component c, String name, AMerlinOp op, int flags) {
		MerlinApp app = MerlinApp.getApp();
		try {
			op.run(app, app.getData());
		}
		catch (RuntimeException | Error ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(c, String.format(Intl.intl("%s failed:\n%s"), name, ex),
					Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Loads an icon resource by its path. */
	public static Icon loadIcon(String path) {
		return guiUtil.loadIcon(path);
	}
}
