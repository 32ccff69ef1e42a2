/*
 * Starts the application and checks launch without a license, saving and reopening models, the
 * active floor after reopening, the starting window layout, license settings, file-version checks
 * and the Help menu dialogs. Most tests begin with startApp, click through menus and dialogs, and
 * poll with waitFor until the expected window or state appears. writeHeader builds model files
 * carrying a chosen format number so that opening them runs into the version checks.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.AboutDlg;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.io.MerlinIO;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.util.TeciProps;

class StartTest {
	@TempDir
	Path dir;

	@Test
	void withoutLicenceOnlyTheActivationDialogOpens() throws Exception {
		// Disposes windows left by earlier tests so that only windows opened by this launch are
		// counted.
		onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		// main runs on another thread; the test waits up to ten seconds for it to return after
		// Close.
		CompletableFuture<Void> main = CompletableFuture.runAsync(() -> {
			try {
				MerlinApp.main(new String[0]);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		ActivationDlg dlg = waitForWindow(ActivationDlg.class);
		assertTrue(labelText(dlg).contains("No valid license"));
		clickLater(dlg, "Close");
		main.get(10, TimeUnit.SECONDS);
		assertTrue(onEdt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof MainFrame && w.isShowing())));
		// No main frame is created when activation is closed without a license.
		assertNull(MerlinApp.getApp().getMainFrame());
	}

	@Test
	void mainWindowOpensOnAnEmptyModelAndSavedModelsOpenAgain() throws Exception {
		MerlinApp app = startApp();
		assertTrue(app.getMainFrame().isShowing());
		assertEquals("Untitled", app.getMainFrame().getTitle());
		String fn = dir.resolve("model.pth").toString();
		// Save, new and open run together on the event thread; exceptions are rethrown so they
		// fail the test.
		onEdt(() -> {
			try {
				app.saveModel(fn);
				app.newModel();
				assertNull(app.getData().filename);
				app.openModel(fn);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(fn, app.getData().filename);
		// The title shows only the file name, not the full path.
		assertEquals("model.pth", app.getMainFrame().getTitle());
	}

	@Test
	void floorBoxShowsTheActiveFloorOfAnOpenedModel() throws Exception {
		MerlinApp app = startApp();
		newFloor(app, "3.5");
		// The floor created last is expected to be the active one after the model is reopened.
		Floor top = newFloor(app, "7");
		saveAndOpen(app, dir.resolve("floors.pth").toString());
		Floor active = onEdt(() -> app.getData().activeFloor());
		assertEquals(top.getName(), active.getName());
		// The floor box must hold the very floor object the reopened model reports as active.
		assertSame(active, onEdt(() -> ((MainFrame) app.getMainFrame()).getFloorBox().getSelectedItem()));
	}

	/** Whether the component is shown whole: at its preferred size at least, not cut by its parents. */
	private static boolean whole(JComponent c) {
		// A visible rectangle equal to the component's full bounds means no ancestor clips it.
		return c.isShowing() && c.getVisibleRect().equals(new Rectangle(c.getSize())) && c.getWidth() >= c.getPreferredSize().width
				&& c.getHeight() >= c.getPreferredSize().height;
	}

	@Test
	void startingLayoutShowsTheToolBarAndThePropertyRowsWhole() {
		MerlinApp app = startApp();
		MainFrame frame = (MainFrame) app.getMainFrame();
		PlanView plan = plan(app);
		onEdt(() -> plan.setTool(PlanView.Tool.ROOM));
		click(plan, 0, 0);
		click(plan, 5, 4);
		waitFor(() -> app.getData().selection.getSelected(EgressRoom.class).isEmpty() ? null : Boolean.TRUE);
		SelectionEditorPanel panel = find(frame, SelectionEditorPanel.class, p -> true).orElseThrow();
		onEdt(() -> {
			assertEquals(new Dimension(1300, 800), frame.getSize());
			// Both toolbar boxes must be shown whole at the starting frame size.
			assertTrue(whole(frame.getFloorBox()) && whole(frame.getScenarioBox()));
			assertTrue(labelText(panel).contains("Name:"));
			// Every showing label and text field of the property panel must be whole; the
			// component's text is the failure message.
			for (Component c : all(panel))
				if ((c instanceof JLabel || c instanceof JTextField) && c.isShowing())
					assertTrue(whole((JComponent) c), c.toString());
		});
	}

	@Test
	void licenceValuesFromTheHelpMenuAreSavedAndTheDialogShowsWhole() {
		MerlinApp app = startApp();
		// nanoTime makes the server value unique, so a value saved by an earlier run cannot
		// satisfy the preference check.
		String server = "27000@licences-" + System.nanoTime();
		clickMenuLater(app, "Help", "Licensing and Activation...");
		ActivationDlg act = waitForWindow(ActivationDlg.class);
		onEdt(() -> {
			// The first text field takes the license folder and the second the license server.
			List<JTextField> fields = all(act).stream().filter(c -> c instanceof JTextField).map(JTextField.class::cast).toList();
			fields.get(0).setText(dir.toString());
			fields.get(1).setText(server);
		});
		clickLater(act, "Check License");
		JButton check = onEdt(() -> find(act, JButton.class, b -> "Check License".equals(b.getText())).orElseThrow());
		// The status text names the server once the check has run.
		waitFor(() -> labelText(act).contains(server) ? Boolean.TRUE : null);
		assertTrue(labelText(act).contains("No valid license"));
		assertTrue(onEdt(() -> whole(check)));
		clickLater(act, "Close");
		waitFor(() -> act.isShowing() ? null : Boolean.TRUE);
		// The preferences are reloaded on each poll until the new server appears in them.
		TeciProps saved = waitFor(() -> server.equals(MerlinPrefs.load().get(MerlinPrefs.KEY_LICENSESERVER_PROP)) ? MerlinPrefs.load() : null);
		assertEquals(dir.toString(), saved.get(MerlinPrefs.KEY_LICENSEDIR_PROP));
	}

	private static String writeHeader(Path dir, int version) throws Exception {
		File f = dir.resolve("v" + version + ".pth").toFile();
		// Writes the format number, TECI_VERSION, a version string and an empty model through Java
		// serialization.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeInt(version);
			out.writeInt(MerlinIO.TECI_VERSION);
			out.writeObject("2099.1.1");
			out.writeObject(new MerlinData());
		}
		return f.getPath();
	}

	@Test
	void newerFilesAskBeforeOpeningAndTooOldFilesAreRefused() throws Exception {
		MerlinApp app = startApp();
		// One above the current format number makes the file newer than this version of the app.
		String newer = writeHeader(dir, MerlinIO.Version.curr().num + 1);
		CompletableFuture<Void> open = new CompletableFuture<>();
		// openModel stops on a modal question, so it is queued on the event thread and reports its
		// outcome through the future.
		onEdt(() -> javax.swing.SwingUtilities.invokeLater(() -> {
			try {
				app.openModel(newer);
				open.complete(null);
			}
			catch (Exception e) {
				open.completeExceptionally(e);
			}
		}));
		JDialog ask = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog d && d.isShowing()
				&& d.getTitle().startsWith("Newer")).map(JDialog.class::cast).findFirst().orElse(null));
		clickLater(ask, "Yes");
		open.get(10, TimeUnit.SECONDS);
		assertEquals(newer, app.getData().filename);

		String older = writeHeader(dir, MerlinIO.Version.VER_ALPHA.num);
		// A too-old file is refused by MerlinIO directly, before any window appears; tooNew tells
		// it apart from a too-new one.
		MerlinIO.BadVersionException e = assertThrows(MerlinIO.BadVersionException.class,
				() -> new MerlinIO().openModel(null, older, null, null));
		assertFalse(e.tooNew);
		assertTrue(e.getMessage().contains("old version"));
	}

	@Test
	void helpMenuShowsAboutLicensingAndUpdates() {
		MerlinApp app = startApp();
		clickMenuLater(app, "Help", "About...");
		AboutDlg about = waitForWindow(AboutDlg.class);
		String text = labelText(about);
		assertTrue(text.contains("Revision: 2026.1.211"));
		// Either wording is accepted, depending on the license state.
		assertTrue(text.contains("No valid license") || text.contains("No license"));
		assertTrue(text.contains("Java Memory Limit"));
		clickLater(about, "Credits");
		JDialog credits = waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog d && d.isShowing() && "Credits".equals(d.getTitle())).map(JDialog.class::cast)
				.findFirst().orElse(null));
		clickLater(credits, "OK");
		clickLater(about, "Disclaimer");
		JDialog disclaimer = waitFor(() -> Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof JDialog d && d.isShowing() && "Disclaimer".equals(d.getTitle())).map(JDialog.class::cast)
				.findFirst().orElse(null));
		clickLater(disclaimer, "OK");
		clickLater(about, "OK");

		clickMenuLater(app, "Help", "Licensing and Activation...");
		ActivationDlg act = waitForWindow(ActivationDlg.class);
		clickLater(act, "Close");

		clickMenuLater(app, "Help", "Check for Updates...");
		CheckForUpdatesDlg upd = waitForWindow(CheckForUpdatesDlg.class);
		// Returns the dialog itself once the update check's result text appears.
		waitFor(() -> labelText(upd).contains("No newer version is known.") ? upd : null);
		clickLater(upd, "OK");
	}
}
