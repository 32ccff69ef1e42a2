// Stand-in for the outside framework's update check (thunderheadeng.util.VersionUtil), holding only the members the
// program calls. There is no network here: its version source knows of no newer version.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import thunderheadeng.Intl;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.license3.LicenseManager;

public final class VersionUtil {
	private VersionUtil() {
	}

	/** Where the newest released version is learnt. */
	public interface IVersionSource {
		/** The newest released version, when one is known. */
		public Optional<String> getNewestVersion();
	}

	/** The version source: with no network, it knows of no newer version. */
	public static CompletableFuture<IVersionSource> getVersionSource() {
		return CompletableFuture.completedFuture(Optional::empty);
	}

	/** Supplies the version that the licence covers. */
	public static Supplier<String> getVersionSupplier(LicenseManager lm) {
		return lm::getVersion;
	}

	/** Tells whether a newer version than this one is known, and lets the user skip it. */
	public static class CheckForUpdatesDlg extends guiDialog {
		private static final long serialVersionUID = 1L;

		public CheckForUpdatesDlg(JFrame owner, CompletableFuture<IVersionSource> source, boolean isCheckOnStart,
				Icon icon, Supplier<String> licensedVersion, String currentVersion, Consumer<String> skipVersion) {
			super(owner, Intl.intl("Check for Updates"), IDOK);
			JLabel result = new JLabel(Intl.intl("Checking for updates..."));
			JButton skip = new JButton(Intl.intl("Skip This Version"));
			skip.setVisible(false);
			guiPanel pnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(pnl);
			gb.addRow(String.format(Intl.intl("Current version: %s"), currentVersion));
			gb.addRow(String.format(Intl.intl("Licensed version: %s"), licensedVersion.get()));
			gb.addRow(result, 1.0);
			gb.addRow(skip);
			gb.finalizeRows();
			getDialogPane().add(new JLabel(icon), BorderLayout.WEST);
			getDialogPane().add(pnl, BorderLayout.CENTER);
			source.thenAccept(src -> SwingUtilities.invokeLater(() -> {
				Optional<String> newest = src.getNewestVersion().filter(v -> v.compareTo(currentVersion) > 0);
				result.setText(newest.map(v -> String.format(Intl.intl("Version %s is available."), v))
						.orElse(Intl.intl("No newer version is known.")));
				newest.ifPresent(v -> {
					skip.setVisible(true);
					skip.addActionListener(e -> {
						skipVersion.accept(v);
						dispose();
					});
				});
				pack();
			}));
		}
	}
}
