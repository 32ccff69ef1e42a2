/*
 * Lists the model's scenarios in a manager dialog and adds new ones. The anonymous manager gives
 * the base dialog the data, the scenarios' container as its root, and a sorted copy of the
 * container's members. init then wires in the scenario editor and the single New action, and the
 * list starts on the active scenario. New asks for a name, checks it, and adds the scenario under
 * the write lock as one undo step.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;

/**
 * Model &gt; Scenarios: the model's scenarios, the default one first, with the editor of the chosen
 * one (its description, color and the values it customizes), and New to add a scenario.
 */
public class ScenariosDlg extends ManagerDlg<Scenario, ManagerDlg.IManager<Scenario>> {
	private static final long serialVersionUID = 1L;

	public ScenariosDlg(JFrame owner, MerlinData md) {
		super(owner, Intl.intl("Scenarios"), Scenario.class);
		IManager<Scenario> mgr = new IManager<>() {
			@Override
			public MerlinData getData() {
				return md;
			}

			@Override
			public Class<Scenario> getType() {
				return Scenario.class;
			}

			@Override
			public Composite<?> getRoot() {
				return md.scenarios;
			}

			@Override
			public List<Scenario> getObjs() {
				// Copies the members first, so the sort reorders this list and not the collection
				// getMembers returned.
				List<Scenario> list = new ArrayList<>(md.scenarios.getMembers(Scenario.class));
				list.sort(ScenarioUtil.SCENARIO_SORTER);
				return list;
			}
		};
		init(md, mgr, new ScenarioEditorPanel(), new Action[] { newAction(e -> newScenario()) });
		getList().select(md.scenarios.getActive());
	}

	@Override
	public void updateActions() {
		// Index 0 is the New action, the only action passed to init.
		updateActionEnabled(0, shouldEnableNew());
	}

	/** Asks for the name of a new scenario and adds it, as one undo step. */
	private void newScenario() {
		Object input = JOptionPane.showInputDialog(this, Intl.intl("Name of the new scenario:"), Intl.intl("New Scenario"),
				JOptionPane.PLAIN_MESSAGE, null, null, "");
		if (input == null)
			return;
		String name = input.toString().trim();
		// The check ignores case, so with "Fire" present, "fire" or "FIRE" is rejected.
		boolean used = d_md.scenarios.getMembers(Scenario.class).stream().anyMatch(s -> s.getName().equalsIgnoreCase(name));
		if (used || name.isEmpty() || !ScenarioUtil.getValidScenarioNamePredicate().test(name)) {
			JOptionPane.showMessageDialog(this, String.format(Intl.intl("%s cannot name a new scenario: the name is used, or is not a valid folder name."), name),
					Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		Scenario scenario = new Scenario(name);
		String undoName = Intl.intl("New Scenario");
		UIHook.run(this, undoName, new MerlinOpImpl((app, md) -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				// Index size() places the new scenario after all the existing members.
				AddObject.add(md, md.scenarios, md.scenarios.size(), scenario);
				Undo.end(md);
			}
		}), 0);
		getList().select(scenario);
	}
}
