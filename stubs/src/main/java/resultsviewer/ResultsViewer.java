// Stand-in for the results viewer, a separate program that this build does not include: launching it opens a window naming the files it was given.
package resultsviewer;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import thunderheadeng.Intl;

/**
 * The results viewer's window, as a launch of the viewer opens it: it shows no results, only the
 * results file and visualization file it was started with, and whether they exist.
 */
public class ResultsViewer extends JFrame {
	private static final long serialVersionUID = 1L;
	private final String d_resultsFile;

	private ResultsViewer(String resultsFile, String visualizationFile) {
		super(Intl.intl("Results Viewer (stand-in)"));
		d_resultsFile = resultsFile;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel pane = new JPanel(new GridLayout(0, 1, 0, 4));
		pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		pane.add(new JLabel(Intl.intl("The results viewer is a separate program; this stand-in shows no results.")));
		pane.add(new JLabel(line(Intl.intl("Results: %s"), resultsFile)));
		pane.add(new JLabel(line(Intl.intl("Visualization: %s"), visualizationFile)));
		setContentPane(pane);
		pack();
	}

	private static String line(String format, String file) {
		return String.format(format, file) + (new File(file).isFile() ? "" : " " + Intl.intl("(not found)"));
	}

	/** Starts the viewer on the results file and its visualization file. */
	public static void launch(String resultsFile, String visualizationFile) {
		new ResultsViewer(resultsFile, visualizationFile).setVisible(true);
	}

	/** The results file the viewer was started with. */
	public String getResultsFile() {
		return d_resultsFile;
	}
}
