/*
 * Opens a chosen simulation's results in the results viewer. run copies the filename, the scenario
 * variations and a default choice (the active scenario's first variation) under a read lock, and
 * shows every dialog after the lock is released. It then resolves the output folder, lets
 * ResultsUtil pick the results file, and passes that file and the matching visualization file to
 * Behemoth.runBehemoth.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioVariationKey;
import merlin.data.scenario.SimOutputDir;

import thunderheadeng.util.Nullable;

/**
 * Simulation &gt; View Results: the user chooses a scenario and variation of the saved model (no
 * choice when there is one), and its results file, found where this version writes it or, after
 * asking, where an earlier version did, opens in the results viewer.
 */
public class ViewResults extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new ViewResults(), Intl.intl("&View Results...,-,View the results of a simulation"));

	@Override
	public void run(MerlinApp app, MerlinData md) {
		String filename;
		List<ScenarioVariationKey> keys;
		ScenarioVariationKey def;
		// Everything the dialogs need is copied here, so no dialog below runs while the read lock
		// is held.
		try (MerlinData.ReadLock lock = md.lockRead()) {
			filename = md.filename;
			keys = ScenarioUtil.streamVariations(md).toList();
			Scenario active = md.scenarios.getActive();
			def = new ScenarioVariationKey(active, 0, ScenarioUtil.getVariationCount(md, active));
		}
		JFrame parent = app.getActiveFrame();
		// A null filename stops the action with an error before any choice is offered.
		if (filename == null) {
			JOptionPane.showMessageDialog(parent, Intl.intl("An existing model must first be loaded."), Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		ScenarioVariationKey key = ResultsUtil.pickScenario(md, parent, keys, ScenarioVariationKey::toString, def,
				Intl.intl("Choose the results to view:"));
		if (key == null)
			return;
		SimOutputDir outDir;
		try {
			outDir = ScenarioUtil.getOutputDir(md, key.scenario(), key.variationIndex());
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(parent, String.format(Intl.intl("The output folder could not be found:\n%s"), e.getLocalizedMessage()),
					Intl.intl("View Results"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// An empty Optional ends the action without a message, while a present one holding null is
		// reported below as missing results.
		Optional<Nullable<File>> found = ResultsUtil.promptLegacyFile(parent, outDir, dir -> dir.getResultsFile().toFile());
		if (found.isEmpty())
			return;
		File results = found.get().value();
		if (results == null) {
			JOptionPane.showMessageDialog(parent, String.format(Intl.intl("There are no results for %s. Run the simulation first."), key),
					Intl.intl("No Results"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Finds which folder holds the chosen results file, trying the current one first and then
		// the legacies in order. The visualization file is taken from that same folder, or from
		// the current one when none matches.
		SimOutputDir.ResolvedOutputDir where = Stream.concat(Stream.of(outDir.current), outDir.legacies.stream())
				.filter(dir -> dir.getResultsFile().toFile().equals(results)).findFirst().orElse(outDir.current);
		Behemoth.runBehemoth(app, results.getPath(), where.visualizationFile().toString());
	}
}
