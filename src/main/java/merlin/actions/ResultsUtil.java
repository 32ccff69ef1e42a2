/*
 * Results dialog helpers. pickScenario has the user choose one scenario variation from a combo
 * box. promptLegacyFile locates a results file in the current output location, or in a legacy
 * location if the user confirms.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Nullable;

public class ResultsUtil {
  /**
   * Returns null when there are no scenarios or the dialog is not confirmed with OK; with exactly
   * one scenario it returns that scenario without showing a dialog.
   */
  public static ScenarioUtil.ScenarioVariationKey pickScenario(MerlinData md, Component parent, Collection<ScenarioUtil.ScenarioVariationKey> scenarios, Function<ScenarioUtil.ScenarioVariationKey,String> formatScenario, ScenarioUtil.ScenarioVariationKey defScenario, String msg) {
    if (scenarios.isEmpty()) {
      return null;
    }
    // A default that is not in the collection is replaced by the first scenario in iteration
    // order, which then becomes the preselected item.
    if (!scenarios.contains(defScenario)) {
      defScenario = scenarios.iterator().next();
    }
    if (scenarios.size() == 1) {
      return defScenario;
    }
    guiComboBox<ScenarioUtil.ScenarioVariationKey> scenarioChooser = new guiComboBox<>(scenarios);
    scenarioChooser.setRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Scenario items are decorated and labelled through formatScenario, and the combo takes
        // the renderer's font; any other value sets the combo's font to plain.
        if (value instanceof ScenarioUtil.ScenarioVariationKey s) {
          guiUtil.decorateComboRenderer(MerlinApp.getAppData(), scenarioChooser, list, MerlinUtil::getName, value, this, isSelected, cellHasFocus, true);
          setText(formatScenario.apply(s));
          scenarioChooser.setFont(getFont());
        } else {
          scenarioChooser.setFont(getFont().deriveFont(Font.PLAIN));
        }
        return this;
      }
    });
    scenarioChooser.setSelectedItem(defScenario);
    guiPanel msgPanel = new guiPanel();
    GridBagHelper gb = new GridBagHelper(msgPanel);
    gb.addRow(msg);
    gb.addFilledRow(scenarioChooser);
    gb.finalizeRows();
    int choice = JOptionPane.showConfirmDialog(parent, msgPanel, Intl.intl("Select Scenario"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE); //$NON-NLS-1$
    if (choice != JOptionPane.OK_OPTION) {
      return null;
    }
    return (ScenarioUtil.ScenarioVariationKey) scenarioChooser.getSelectedItem();
  }

  /**
   * Returns one of four outcomes: the current file if it exists; a null Nullable if neither it nor
   * any legacy file exists; the first existing legacy file if the user answers Yes; or an empty
   * Optional if the user declines.
   */
  public static Optional<Nullable<File>> promptLegacyFile(Component parent, SimOutputDir outDir, Function<SimOutputDir.ResolvedOutputDir,File> getExpectedFile) {
    File currentFile = getExpectedFile.apply(outDir.current);
    if (currentFile.exists()) {
      return Optional.of(Nullable.of(currentFile));
    }
    File existingLegacy = null;
    // Legacy locations are checked in iteration order, and the first existing file is used.
    for (SimOutputDir.ResolvedOutputDir legacyDir : outDir.legacies) {
      File legacyFile = getExpectedFile.apply(legacyDir);
      if (legacyFile.exists()) {
        existingLegacy = legacyFile;
        break;
      }
    }
    if (existingLegacy == null) {
      return Optional.of(Nullable.getNull());
    }
    int legacyChoice = JOptionPane.showConfirmDialog(parent, Intl.intl("Results files were not found in the expected location. However, some existing results were found in a location used by a previous version of Pathfinder. Do you want to show these results?"), Intl.intl("Current Results Not Found"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
    if (legacyChoice == JOptionPane.YES_OPTION) {
      return Optional.of(Nullable.of(existingLegacy));
    }
    return Optional.empty();
  }
}
