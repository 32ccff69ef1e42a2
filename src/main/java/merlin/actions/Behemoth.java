package merlin.actions;

import java.io.File;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;

/**
 * Opens the results of a simulation in the results viewer. The viewer is a separate program that
 * is not part of this build, so this stand-in tells the user where the results files are.
 */
public final class Behemoth {
	private Behemoth() {
	}

	/** Shows the results file and its visualization file. */
	public static void runBehemoth(MerlinApp app, String resultsFile, String visualizationFile) {
		String msg = String.format(Intl.intl("The results viewer is not available.\nResults: %s%s\nVisualization: %s%s"), resultsFile,
				new File(resultsFile).isFile() ? "" : Intl.intl(" (not found)"), visualizationFile,
				new File(visualizationFile).isFile() ? "" : Intl.intl(" (not found)"));
		JOptionPane.showMessageDialog(app == null ? null : app.getActiveFrame(), msg, Intl.intl("View Results"), JOptionPane.INFORMATION_MESSAGE);
	}
}
