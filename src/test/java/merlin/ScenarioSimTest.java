package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.scenario.Scenario;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.gui.ScenarioSetupDlg;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.ScenariosDlg;

import thunderheadeng.gui.guiMultiStateCheckBox;

/** Scenarios, Monte Carlo settings, resuming a simulation and viewing results, from the main window. */
class ScenarioSimTest {
	@TempDir
	Path dir;

	static MainFrame frame(MerlinApp app) {
		return (MainFrame) app.getMainFrame();
	}

	/** Draws a room with the plan's room tool; answers it. */
	static EgressRoom room(MerlinApp app, double x1, double y1, double x2, double y2) {
		PlanView plan = frame(app).getPlan();
		MerlinData md = app.getData();
		int before = onEdt(() -> md.floors.flatten(EgressRoom.class).size());
		onEdt(() -> plan.setTool(PlanView.Tool.ROOM));
		click(plan, x1, y1);
		click(plan, x2, y2);
		onEdt(() -> plan.setTool(PlanView.Tool.SELECT));
		return waitFor(() -> md.floors.flatten(EgressRoom.class).size() > before ? md.floors.flatten(EgressRoom.class).stream().skip(before).findFirst().get() : null);
	}

	static void click(PlanView plan, double x, double y) {
		onEdt(() -> {
			Point2D a = plan.toScreen(x, y);
			SwingUtilities.invokeLater(() -> {
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, 0, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
			});
		});
		onEdt(() -> {
		});
	}

	/** The showing dialog with the title. */
	static JDialog dialog(String title) {
		return waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
					return d;
			return null;
		});
	}

	/** Types the text into the dialog's field and clicks OK. */
	static void answer(String title, String text) {
		JDialog dlg = dialog(title);
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(text));
		clickLater(dlg, "OK");
	}

	/** The component laid out after the label with the text (call on the event thread). */
	static Component after(Component root, String label) {
		Component l = find(root, javax.swing.JLabel.class, x -> label.equals(x.getText())).orElseThrow();
		java.util.List<Component> kids = java.util.List.of(l.getParent().getComponents());
		return kids.get(kids.indexOf(l) + 1);
	}

	@Test
	void scenariosAreMadeChosenInTheToolbarAndOverrideOnlyWhatTheirSetupChooses() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom room = room(app, 0, 0, 5, 4);
		// Model > Scenarios: New, then a description committed with OK
		clickMenuLater(app, "Model", "Scenarios...");
		ScenariosDlg mgr = waitForWindow(ScenariosDlg.class);
		clickLater(mgr, "New...");
		answer("New Scenario", "Fire");
		Scenario fire = waitFor(() -> md.scenarios.getMembers(Scenario.class).stream().filter(s -> s.getName().equals("Fire")).findFirst().orElse(null));
		waitFor(() -> mgr.getSelected() == fire ? Boolean.TRUE : null);
		onEdt(() -> ((JTextField) after(mgr, "Description:")).setText("Smoke in the stair"));
		clickLater(mgr, "OK");
		waitFor(() -> "Smoke in the stair".equals(fire.get(Scenario.DESCRIPTION)) ? Boolean.TRUE : null);
		// the toolbar's box makes it active
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(fire));
		assertSame(fire, onEdt(md.scenarios::getActive));
		// the scenario setup of the selected room overrides its capacity
		onEdt(() -> md.selection.set(room));
		ScenarioSetupEditor setup = onEdt(() -> find(app.getMainFrame(), ScenarioSetupEditor.class, x -> true).orElseThrow());
		assertTrue(onEdt(setup::isShowing));
		SwingUtilities.invokeLater(setup::edit);
		ScenarioSetupDlg setupDlg = waitForWindow(ScenarioSetupDlg.class);
		onEdt(() -> find(setupDlg, guiMultiStateCheckBox.class, c -> c.getText().equals("Capacity / Capacity Enabled")).orElseThrow().doClick());
		clickLater(setupDlg, "OK");
		waitFor(() -> fire.isOverridden(room, IEgressOccupiable.PROP_CAPACITY_ENABLED) ? Boolean.TRUE : null);
		// a value set now in the property panel is the scenario's own
		JCheckBox enabled = (JCheckBox) waitFor(() -> after(app.getMainFrame(), "Capacity Enabled:"));
		onEdt(() -> enabled.doClick());
		waitFor(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED) ? Boolean.TRUE : null);
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(md.scenarios.getDefault()));
		assertFalse(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
		assertEquals(true, onEdt(() -> fire.getObjValue(room, IEgressOccupiable.PROP_CAPACITY_ENABLED.asProp()).get()));
		// the manager lists the customized value
		onEdt(() -> md.scenarios.setActive(fire));
		clickMenuLater(app, "Model", "Scenarios...");
		ScenariosDlg mgr2 = waitForWindow(ScenariosDlg.class);
		javax.swing.JTable table = onEdt(() -> find(mgr2, javax.swing.JTable.class, t -> true).orElseThrow());
		assertEquals(1, onEdt(table::getRowCount));
		assertEquals("Capacity Enabled", onEdt(() -> table.getValueAt(0, 2)));
		clickLater(mgr2, "Cancel");
		// one undo takes the value back
		onEdt(() -> Undo.global().undo(md));
		assertFalse(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
	}
}
