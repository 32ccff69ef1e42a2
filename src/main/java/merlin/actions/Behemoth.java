package merlin.actions;

import merlin.MerlinApp;

import resultsviewer.ResultsViewer;

/**
 * Opens the results of a simulation in the results viewer, a separate program (in this build a
 * stand-in, {@link ResultsViewer}).
 */
public final class Behemoth {
	private Behemoth() {
	}

	/** Starts the viewer on the results file and its visualization file. */
	public static void runBehemoth(MerlinApp app, String resultsFile, String visualizationFile) {
		ResultsViewer.launch(resultsFile, visualizationFile);
	}
}
