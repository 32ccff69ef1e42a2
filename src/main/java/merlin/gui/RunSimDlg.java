package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.actions.RunInferno;
import merlin.data.scenario.ScenarioUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Global;

/**
 * Shows simulations running: the run and simulation time reached, and a log of messages. While
 * the runs go on, Cancel stops them after the one under way; once they end, Show Results opens the
 * results.
 */
public class RunSimDlg extends guiDialog {
	private static final long serialVersionUID = 1L;

	private final guiLabel d_status = new guiLabel(" ");
	private final JTextArea d_log = new JTextArea(12, 60);
	private final JButton d_cancelBtn = new JButton(Intl.intl("Cancel"));
	private final JButton d_resultsBtn = new JButton(Intl.intl("Show Results"));
	private final JButton d_closeBtn = new JButton(Intl.intl("Close"));
	private RunInferno.IRunApi d_api;
	private Runnable d_showResults;
	private boolean d_autoShowResults;
	private boolean d_finished;
	private boolean d_completed;

	public RunSimDlg(Window parent) {
		super(parent, Intl.intl("Run Simulation"), 0);
		setResizable(true);
		d_log.setEditable(false);
		d_log.setLineWrap(true);
		d_log.setWrapStyleWord(true);
		JScrollPane sp = new JScrollPane(d_log);
		sp.setPreferredSize(new Dimension(560, 240));
		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(0, 6));
		pane.add(d_status, BorderLayout.NORTH);
		pane.add(sp, BorderLayout.CENTER);

		d_cancelBtn.addActionListener(e -> {
			if (d_api != null) {
				d_api.cancel();
				d_cancelBtn.setEnabled(false);
				printToLog(Intl.intl("Cancelling after the current run..."));
			}
		});
		d_resultsBtn.setEnabled(false);
		d_resultsBtn.addActionListener(e -> {
			if (d_showResults != null)
				d_showResults.run();
		});
		d_closeBtn.addActionListener(e -> {
			if (d_api != null && !d_api.isDone())
				d_api.cancel();
			dispose();
		});
		setButtons(d_cancelBtn, d_resultsBtn, d_closeBtn);
	}

	/**
	 * Titles the dialog with the model file (by its output folder), the scenario and variation,
	 * and which of the runs (index among count) it is.
	 */
	public void setTitleFromPath(String path, String scenarioName, int variationIndex, int variationCount, int runIndex, int runCount) {
		String name = path == null ? "" : new File(path).getName();
		String title = String.format(Intl.intl("Simulation: %s - %s"), name,
				ScenarioUtil.formatScenarioAndVariation(scenarioName, variationIndex, variationCount));
		if (runCount > 1)
			title += String.format(Intl.intl(" (%d of %d)"), runIndex + 1, runCount);
		setTitle(title);
	}

	/** Adds a line to the log. */
	public void printToLog(String message) {
		d_log.append(message);
		d_log.append("\n");
		d_log.setCaretPosition(d_log.getDocument().getLength());
	}

	/** Shows the wait cursor (from any thread). */
	public void beginWaitCursor() {
		onEDT(() -> setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));
	}

	public void endWaitCursor() {
		onEDT(() -> setCursor(Cursor.getDefaultCursor()));
	}

	private static void onEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** The callback through which the runs report to this dialog. */
	public RunInferno.IRunCallback prepareRunCallback() {
		d_finished = false;
		return new RunInferno.IRunCallback() {
			@Override
			public void started(RunInferno.InfernoData data, int index, int count) {
				onEDT(() -> setTitleFromPath(data.outDir.current.outputDir().toString(), data.outDir.scenarioName(), data.outDir.variationIndex(),
						data.outDir.variationCount(), index, count));
			}

			@Override
			public void progress(RunInferno.InfernoData data, double time) {
				onEDT(() -> d_status.setText(String.format(Intl.intl("Simulation time: %s"), Global.format(time, SI.SECOND))));
			}

			@Override
			public void log(String message) {
				onEDT(() -> printToLog(message));
			}

			@Override
			public void finished(boolean completed) {
				onEDT(() -> runsFinished(completed));
			}
		};
	}

	/**
	 * Connects the buttons to the runs. autoShowResults: the results are shown as soon as the
	 * runs complete; otherwise Show Results shows them.
	 */
	public void connect(RunInferno.IRunApi api, boolean autoShowResults, Runnable showResults) {
		d_api = api;
		d_autoShowResults = autoShowResults;
		d_showResults = showResults;
		d_cancelBtn.setEnabled(!api.isDone());
		if (d_finished)
			runsFinished(d_completed);
	}

	private void runsFinished(boolean completed) {
		d_finished = true;
		d_completed = completed;
		d_cancelBtn.setEnabled(false);
		d_status.setText(completed ? Intl.intl("Simulation complete.") : Intl.intl("Simulation stopped."));
		if (d_api == null)
			return;
		d_resultsBtn.setEnabled(completed && d_showResults != null);
		if (completed && d_autoShowResults && d_showResults != null)
			d_showResults.run();
	}
}
