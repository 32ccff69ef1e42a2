/*
 * Resumes a simulation from a saved snapshot of the loaded model. run gathers snapshots from the
 * snapshot files of every scenario variation, lets the user pick one in SnapshotDlg, and then
 * opens a modeless run dialog. A background thread opens the snapshot into an engine and starts it
 * through RunInferno, posting log lines and the dialog connection back to the Swing event thread.
 * Model reads happen under read locks that are released before any dialog is shown.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.RunSimDlg;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class ResumeInferno extends AMerlinOp {
  public static final UIHook                            UI_HOOK                              = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null); //$NON-NLS-1$
  private static final Logger                           LOGGER                               = Logger.getLogger(ResumeInferno.class.getName());

  @Override
  public void run(MerlinApp app, MerlinData md) {
    String filename;
    // The filename is read under the lock. The lock is released before any dialog opens.
    try (MerlinData.ReadLock lock = md.lockRead()) {
      filename = md.filename;
    }
    // A model that has no filename has no output directories that can be derived.
    if (filename == null) {
      JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("An existing model must first be loaded."), Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);  //$NON-NLS-1$//$NON-NLS-2$
      return;
    }
    List<SnapshotReader.SnapshotInfo> snapshots = new ArrayList<>();
    // Each variation's output directory is derived from the model filename, the scenario name, the
    // scenario count and the variation index; only variations whose snapshot path is an existing
    // regular file add snapshots.
    try (MerlinData.ReadLock lock = md.lockRead()) {
      Collection<Scenario> scenarios = md.scenarios.flatten(Scenario.class);
      for (Scenario scenario : scenarios) {
        int variationCount = ScenarioUtil.getVariationCount(md, scenario);
        for (int i = 0; i < variationCount; i++) {
          try {
            SimOutputDir outputDir = ScenarioUtil.getOutputDir(filename, scenario.getName(), scenarios.size(), i, variationCount);
            File snapshotFile = outputDir.current.getSnapshotFile().toFile();
            if (snapshotFile.exists() && snapshotFile.isFile()) {
              snapshots.addAll(SnapshotReader.getSnapshots(outputDir));
            }
          } catch (IOException ioe) {
            // Output location or snapshots could not be read; skip this variation.
          }
        }
      }
    }
    if (snapshots.isEmpty()) {
      JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no snapshots for the current model."), Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);  //$NON-NLS-1$//$NON-NLS-2$
      return;
    }
    JFrame parent = app.getActiveFrame();
    // The list keeps collection order: scenario, then variation index, then the order getSnapshots
    // returns.
    SnapshotDlg ssdlg = new SnapshotDlg(parent, snapshots);
    if (ssdlg.doModal() != guiDialog.IDOK) {
      return;
    }
    SnapshotReader.SnapshotInfo snapshot = ssdlg.getSnapshot();
    RunSimDlg dlg = new RunSimDlg(parent);
    dlg.setTitleFromPath(snapshot.outDir.current.outputDir().toString(), snapshot.outDir.scenarioName(), snapshot.outDir.variationIndex(), snapshot.outDir.variationCount(), 0, 1);
    dlg.doModeless();

    // Opening the snapshot and starting the run happen off the event thread, and dialog updates
    // are posted back with invokeLater.
    Thread thr = new Thread(new Runnable() {
      @Override
      public void run() {
        dlg.beginWaitCursor();
        Consumer<String> printToLog = message -> SwingUtilities.invokeLater(() -> dlg.printToLog(message));
        Engine engine;
        try {
          printToLog.accept(Intl.intl("Opening simulation snapshot...")); //$NON-NLS-1$
          // The finally block ends the wait cursor whether opening succeeds or fails.
          engine = SnapshotReader.openSnapshot(snapshot.outDir.current.getSnapshotFile().toFile(), snapshot, true);
        } catch (IOException e) {
          // Falls back to the exception's simple class name when it has no localized message;
          // after logging, the thread returns without starting a run.
          String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName()); //$NON-NLS-1$
          printToLog.accept(msg);
          TeciLogging.log(LOGGER, e);
          return;
        } finally {
          dlg.endWaitCursor();
        }
        // The engine factory ignores its dialog argument and hands back the engine already opened;
        // the trailing runnable does nothing.
        RunInferno.InfernoData infernoData = new RunInferno.InfernoData(snapshot.outDir, dialog -> engine, () -> {
        });
        // Not run here; it is passed to connect, which the dialog can use to show this output
        // directory's results and visualization files.
        Runnable showResults = () -> Behemoth.runBehemoth(app, snapshot.outDir.current.getResultsFile().toString(), snapshot.outDir.current.visualizationFile().toString());
        // RunInferno.run is called on the worker thread; only the connect call is posted to the
        // event thread.
        final RunInferno.IRunApi api = RunInferno.run(dlg, dlg.prepareRunCallback(), app.getPrefs(), List.of(infernoData), null);
        SwingUtilities.invokeLater(() -> dlg.connect(api, false, showResults));
      }
    });
    thr.start();
  }

  private static class SnapshotDlg extends guiDialog {
    private static final long               serialVersionUID = 1L;
    private final JList<SnapshotReader.SnapshotInfo> d_list;

    public SnapshotDlg(Window owner, List<SnapshotReader.SnapshotInfo> snapshots) {
      super(owner, Intl.intl("Choose Snapshot"), 9); //$NON-NLS-1$
      d_list = new JList<>(theUtil.toArray(snapshots, SnapshotReader.SnapshotInfo.class));
      d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      d_list.setCellRenderer(new DefaultListCellRenderer() {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          SnapshotReader.SnapshotInfo snapshot = (SnapshotReader.SnapshotInfo)value;
          String text = String.format("%1$s %2$s", ScenarioUtil.formatScenarioAndVariation(snapshot.outDir.scenarioName(), snapshot.outDir.variationIndex(), snapshot.outDir.variationCount()), Global.format(snapshot.t, SI.SECOND)); //$NON-NLS-1$
          setText(text);
          return c;
        }
      });

      // A double left-click presses the OK button.
      d_list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getClickCount() == 2) {
              getButton(IDOK).doClick();
            }
          }
        }
      });
      JScrollPane listsp = new JScrollPane(d_list);

      // The last snapshot is preselected and scrolled into view.
      if (!snapshots.isEmpty()) {
        int lastix = snapshots.size() - 1;
        d_list.setSelectedIndex(lastix);
        d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
      }

      guiPanel panel = getDialogPane();
      panel.setLayout(new MigLayout("insets 0, gap 6, fill"));  //$NON-NLS-1$
      panel.add(new guiLabel(Intl.intl("Choose the snapshot to resume from:")), "grow 0, wrap"); //$NON-NLS-1$
      panel.add(listsp, "grow, push, wrap");  //$NON-NLS-1$
      setResizable(true);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      if (!super.validateData(showWarn, allowModify)) {
        return false;
      }
      int selIndex = d_list.getSelectedIndex();
      if (selIndex < 0) {
        if (showWarn) {
          JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."), Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return false;
      }
      // Any snapshot but the last of its run asks for confirmation, because the run's later
      // snapshots will be overwritten. When showWarn is false, no prompt is shown and the choice is accepted.
      if (selIndex < d_list.getModel().getSize() - 1 && d_list.getModel().getElementAt(selIndex + 1).outDir == getSnapshot().outDir) {
        if (showWarn) {
          SnapshotReader.SnapshotInfo snapshot = getSnapshot();
          int option = JOptionPane.showConfirmDialog(this, String.format(Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"), Global.format(snapshot.t, SI.SECOND)), Intl.intl("Resume Snapshot?"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$ //$NON-NLS-2$
          if (option != JOptionPane.YES_OPTION) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Returns null when nothing is selected; validateData rejects that case, so after OK is
     * accepted there is a selection.
     */
    public SnapshotReader.SnapshotInfo getSnapshot() {
      return d_list.getSelectedValue();
    }
  }
}
