/*
 * Drives the running application through its menus and dialogs to check materials, background
 * images, and saving and reopening a model that holds scenarios, Monte Carlo settings, materials
 * and images. Most tests start the app, trigger GUI steps with the "Later" click helpers and
 * answer prompts, then poll with waitFor until the model shows the change, reading model state on
 * the event thread through onEdt. The static helpers write small image files into the per-test
 * folder, pick a file in whichever file chooser is showing, and sample one plan view pixel. The
 * transform test works on a BGImage directly without the GUI.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static merlin.ScenarioSimTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.Component;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.AddObject;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.image.BGImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.geom.Geometry;
import merlin.gui.MaterialDlg;
import merlin.gui.PlanView;
import merlin.gui.ScenariosDlg;
import merlin.mv.gui.SelectionEditorPanel;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Materials and background images, from the main window. */
class MaterialImageTest {
	/**
	 * JUnit injects a fresh temporary directory here for each test and deletes it afterwards, so
	 * image and model files written by one test never reach another.
	 */
	@TempDir
	Path dir;

	/** A PNG or JPEG file of the size, in the folder. */
	static File image(Path dir, String name, int w, int h) throws Exception {
		File f = dir.resolve(name).toFile();
		// The text after the last dot is used as the ImageIO format name, so "tiles.png" is
		// written as "png" and "bg.jpg" as "jpg"; the new image's pixels are all zero, so callers
		// rely only on its width and height.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	/** Chooses the file in the showing file chooser. */
	static void chooseFile(File f) {
		// Scans every window until a showing dialog contains a JFileChooser; returning null means
		// no chooser is up yet.
		JDialog dlg = waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && find(d, JFileChooser.class, c -> true).isPresent())
					return d;
			return null;
		});
		// approveSelection acts like the user pressing the chooser's approve button, so the menu
		// action that opened the chooser receives this file.
		onEdt(() -> {
			JFileChooser fc = find(dlg, JFileChooser.class, c -> true).orElseThrow();
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	static Material material(MerlinData md, String name) {
		// Polls until a material with exactly this name is among the flattened materials; if names
		// repeat, the first match is returned.
		return waitFor(() -> md.materials.flatten(Material.class).stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null));
	}

	static void deleteDB() {
		// listFiles returns null when the folder does not exist, which leaves nothing to delete.
		File[] files = MaterialDB.getDBDir().listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
	}

	@Test
	void materialsAreMadeImportedEditedAndRemovedAndARoomTakesOne() throws Exception {
		// Runs before startApp, so the app starts with the material database folder empty.
		deleteDB();
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		EgressRoom room = room(app, 0, 0, 5, 4);
		File png = image(dir, "tiles.png", 4, 2);
		clickMenuLater(app, "Model", "Materials...");
		MaterialDlg dlg = waitForWindow(MaterialDlg.class);
		clickLater(dlg, "New...");
		answer("Input", "Brick");
		Material brick = material(md, "Brick");
		assertFalse(md.materials.isLocal(brick));
		clickLater(dlg, "Import...");
		chooseFile(png);
		// The imported material takes the file name without its extension, so "tiles.png" becomes
		// "tiles".
		Material tiles = material(md, "tiles");
		Texture tex = (Texture) tiles.getAttributes().get(MatAttrs.DIFFUSE_TEXTURE);
		// A width of 4 matches the 4 by 2 image written above, showing the texture holds the
		// imported pixels.
		assertEquals(4, ((IImage) tex.image()).getWidth());
		// edit the chosen material and commit it
		JList<?> list = onEdt(() -> find(dlg, JList.class, l -> true).orElseThrow());
		// Index 0 is expected to be Brick, because the Apply below is checked against brick's
		// width.
		onEdt(() -> list.setSelectedIndex(0));
		onEdt(() -> ((JTextField) after(dlg, "Width (m):")).setText("2.5"));
		clickLater(dlg, "Apply");
		// Reading the width back in meters as 2.5 confirms that Apply committed the typed value to
		// the selected material.
		waitFor(() -> brick.getWidth().getValue(SI.METER) == 2.5 ? Boolean.TRUE : null);
		// remove the textured one
		onEdt(() -> list.setSelectedIndex(1));
		// Index 1 is expected to be tiles, the material whose removal is awaited next.
		clickLater(dlg, "Remove");
		waitFor(() -> md.materials.contains(tiles) ? null : Boolean.TRUE);
		clickLater(dlg, "Close");
		// Waits for the dialog to close before the room is selected in the main window.
		waitFor(() -> dlg.isShowing() ? null : Boolean.TRUE);
		// the room's material is chosen from them
		onEdt(() -> md.selection.set(room));
		// The Material: combo only appears in the main frame after the room is selected, hence the
		// wait.
		JComboBox<?> box = (JComboBox<?>) waitFor(() -> after(app.getMainFrame(), "Material:"));
		onEdt(() -> box.setSelectedItem(brick));
		waitFor(() -> room.getMaterial() == brick ? Boolean.TRUE : null);
		// Remove Unused leaves the materials of the user's database and those in use
		clickMenuLater(app, "Model", "Materials...");
		MaterialDlg dlg2 = waitForWindow(MaterialDlg.class);
		clickLater(dlg2, "New...");
		answer("Input", "Wood");
		Material wood = material(md, "Wood");
		clickLater(dlg2, "Remove Unused");
		// The first pass raises a Delete Warning dialog, dismissed with OK; Wood's removal is only
		// awaited after the second pass.
		clickLater(dialog("Delete Warning"), "OK");
		// Emptying the database folder between the two passes is what lets the second Remove
		// Unused drop Wood, which no room uses, while Brick stays as the room's material.
		deleteDB();
		clickLater(dlg2, "Remove Unused");
		waitFor(() -> md.materials.contains(wood) ? null : Boolean.TRUE);
		assertTrue(onEdt(() -> md.materials.contains(brick)));
		clickLater(dlg2, "Close");
	}

	/** The color of the plan view's pixel at the model point, as the plan paints itself. */
	static int planPixel(PlanView plan, double x, double y) {
		return onEdt(() -> {
			// Paints the plan into an off-screen image of the plan's own size, so the check sees
			// what the plan draws without relying on the screen.
			BufferedImage shot = new BufferedImage(plan.getWidth(), plan.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = shot.createGraphics();
			plan.paint(g);
			g.dispose();
			Point2D p = plan.toScreen(x, y);
			// The mask drops the top byte that getRGB returns, leaving 0xRRGGBB for comparison;
			// the model point must map inside the plan's bounds, or getRGB throws.
			return shot.getRGB((int) p.getX(), (int) p.getY()) & 0xffffff;
		});
	}

	@Test
	void aBackgroundImageIsPlacedOnTheActiveFloorByTwoPointsAndADistanceAndDrawnInThePlan() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		BufferedImage red = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = red.createGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 20, 10);
		g.dispose();
		File png = dir.resolve("plan.png").toFile();
		ImageIO.write(red, "png", png);
		Floor ground = onEdt(md::activeFloor);
		clickMenuLater(app, "Model", "New Floor...");
		answer("Input", "3");
		// Waits until the new floor at 3 m is active, so the image is imported onto it rather than
		// onto the ground floor.
		waitFor(() -> md.activeFloor() != ground ? Boolean.TRUE : null);
		clickMenuLater(app, "File", "Import Background Image...");
		chooseFile(png);
		JDialog place = dialog("Place Background Image");
		onEdt(() -> {
			// Fields are picked by their position among the dialog's text fields; with these
			// values each image pixel is 0.5 m and pixel (0, 0) sits at model point (2, 1), as the
			// existing comment below records.
			List<Component> fields = all(place).stream().filter(c -> c instanceof JTextField).toList();
			((JTextField) fields.get(4)).setText("10");
			((JTextField) fields.get(5)).setText("2");
			((JTextField) fields.get(6)).setText("1");
		});
		clickLater(place, "OK");
		BGImage img = waitFor(() -> md.images.flatten(BGImage.class).stream().findFirst().orElse(null));
		assertEquals("plan.png", img.getName());
		assertTrue(onEdt(() -> md.selection.isSelected(img)));
		// the chosen image shows one Opacity row
		assertEquals(1L, waitFor(() -> {
			long rows = all(find(app.getMainFrame(), SelectionEditorPanel.class, p -> true).orElseThrow()).stream()
					.filter(c -> c instanceof JLabel l && "Opacity:".equals(l.getText())).count();
			return rows > 0 ? rows : null;
		}));
		// pixels of 0.5 m from (2, 1) on the floor at 3 m
		Point3d far = onEdt(() -> img.getRasterGeom().toModel(20, 10));
		// Pixel (20, 10) times 0.5 m is (10, 5); added to (2, 1) this gives (12, 6), at the new
		// floor's height of 3.
		assertEquals(0, far.distance(new Point3d(12, 6, 3)), 1e-9);
		PlanView plan = frame(app).getPlan();
		// Model point (7, 3.5) lies inside the image's span of x 2 to 12 and y 1 to 6, so it
		// paints red; (13, 3.5) lies past x 12 and paints white.
		assertEquals(0xff0000, planPixel(plan, 7, 3.5));
		assertEquals(0xffffff, planPixel(plan, 13, 3.5));
		// With the ground floor active, the same point paints white, so the image is drawn only
		// with the floor it was placed on.
		onEdt(() -> frame(app).getFloorBox().setSelectedItem(ground));
		assertEquals(0xffffff, planPixel(plan, 7, 3.5));
		// A single undo removes the imported image, leaving md.images empty.
		onEdt(() -> merlin.actions.Undo.global().undo(md));
		assertTrue(onEdt(() -> md.images.isEmpty()));
	}

	static void assertPoint(Point3d expected, Point3d actual) {
		// The message supplier is only evaluated when the distance exceeds 1e-9.
		assertEquals(0, expected.distance(actual), 1e-9, () -> "expected " + expected + " but was " + actual);
	}

	@Test
	void theImageTransformPlacesPointAAtTheModelPointAndScalesAndTurnsAToB() throws Exception {
		thunderheadeng.image.Image image = ImageManager.getImage(image(dir, "t.png", 100, 50).getPath(), 4, 0);
		UnitPoint3D anchor = new UnitPoint3D(new Point3d(10, 20, 3), Geometry.LENGTH_UNIT);
		BGImage bg = new BGImage("t.png", image);
		// 100 pixels from A to B are 5 m
		bg.setTransformInfo(new Point2d(0, 0), anchor, new Point2d(0, 0), new Point2d(100, 0), new UnitDouble(5, Geometry.LENGTH_UNIT), null);
		// 100 pixels for 5 m gives 0.05 m per pixel, so pixel (100, 50) lies 5 m in x and 2.5 m in
		// y from the anchor (10, 20).
		assertPoint(new Point3d(15, 22.5, 3), bg.getRasterGeom().toModel(100, 50));
		// an angle of A to B in the model: 90 degrees puts B above A
		bg.setTransformInfo(new Point2d(0, 0), anchor, new Point2d(0, 0), new Point2d(100, 0), new UnitDouble(5, Geometry.LENGTH_UNIT),
				new UnitDouble(Math.PI / 2, Geometry.ANGLE_UNIT));
		// With a 90 degree angle, B at pixel (100, 0) lands 5 m straight along +y from (10, 20).
		assertPoint(new Point3d(10, 25, 3), bg.getRasterGeom().toModel(100, 0));
		// without an angle the image keeps its orientation, also when A to B points down
		bg.setTransformInfo(new Point2d(0, 50), anchor, new Point2d(0, 50), new Point2d(100, 0),
				new UnitDouble(Math.hypot(100, 50) * 0.05, Geometry.LENGTH_UNIT), null);
		// A at pixel (0, 50) sits on the anchor, so pixel (100, 0) is offset (+100, -50) pixels,
		// giving (+5, -2.5) m and (15, 17.5); the getLWXform transform and getRasterGeom must
		// agree on it.
		assertPoint(new Point3d(15, 17.5, 3), Util3D.xform(bg.getLWXform(), new Point3d(100, 0, 0)));
		assertPoint(new Point3d(15, 17.5, 3), bg.getRasterGeom().toModel(100, 0));
	}

	@Test
	void scenariosMonteCarloMaterialsAndImagesSurviveSaveAndOpen() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		room(app, 0, 0, 5, 4);
		thunderheadeng.image.Image image = ImageManager.getImage(image(dir, "bg.jpg", 30, 20).getPath(), 4, 0);
		onEdt(() -> {
			// All setup runs on the event thread under one write lock.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				EgressRoom room = md.floors.flatten(EgressRoom.class).iterator().next();
				Scenario fire = new Scenario("Fire");
				fire.set(Scenario.DESCRIPTION, "Smoke");
				AddObject.add(md, md.scenarios, 1, fire);
				EgressAgentComp staff = new EgressAgentComp("Staff");
				AddObject.add(md, md.agents, 0, staff);
				md.monteCarlo.set(MonteCarlo.VARIATION_COUNT, 3);
				md.monteCarlo.set(MonteCarlo.OCC_FILTERS, List.of(new VariationOccFilter(Set.of(staff), false, true, false)));
				Material brick = new Material("Brick", new MatAttrs(java.util.Map.of(MatAttrs.DIFFUSE_TEXTURE, Texture.repeated(image, "uvset"))));
				AddObject.add(md, md.materials, 0, brick);
				room.setMaterial(brick);
				BGImage bg = new BGImage("bg.jpg", image);
				bg.setTransformInfo(new Point2d(0, 0), new UnitPoint3D(new Point3d(1, 2, 0), Geometry.LENGTH_UNIT), new Point2d(0, 0),
						new Point2d(30, 0), new UnitDouble(3, Geometry.LENGTH_UNIT), null);
				AddObject.add(md, md.images, 0, bg);
				md.scenarios.setActive(fire);
				// Marks the room's capacity properties as overridden in Fire before capacity is
				// enabled, so the enabled value belongs to Fire: after reopening it reads true
				// under Fire and false under the default scenario.
				ScenarioUtil.applyScenarioOverrideState(md, fire, List.of(room), new ScenarioUtil.MixedOverrideState(
						new java.util.LinkedHashSet<>(List.of(IEgressOccupiable.PROP_CAPACITY, IEgressOccupiable.PROP_CAPACITY_ENABLED)), Set.of()));
				room.set(IEgressOccupiable.PROP_CAPACITY_ENABLED, true);
			}
		});
		// The same md object is read afterwards, so opening refills it rather than replacing it.
		saveAndOpen(app, dir.resolve("all.pth").toString());
		EgressRoom room = onEdt(() -> md.floors.flatten(EgressRoom.class).iterator().next());
		// Fire is still the active scenario after reopening, because setActive ran before the
		// save.
		Scenario fire = onEdt(md.scenarios::getActive);
		assertEquals("Fire", fire.getName());
		assertEquals("Smoke", fire.get(Scenario.DESCRIPTION));
		assertTrue(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(md.scenarios.getDefault()));
		assertFalse(onEdt(() -> room.get(IEgressOccupiable.PROP_CAPACITY_ENABLED)));
		assertEquals(3, onEdt(() -> md.monteCarlo.get(MonteCarlo.VARIATION_COUNT)));
		VariationOccFilter filter = onEdt(() -> md.monteCarlo.get(MonteCarlo.OCC_FILTERS)).get(0);
		// Compares with the reopened model's agents rather than the old staff object, so the
		// filter must point at the reloaded group.
		assertEquals(onEdt(() -> md.agents.getDeepMembers(EgressAgentComp.class)), filter.groups());
		assertTrue(filter.randomizeProperties());
		Material brick = material(md, "Brick");
		// The room must reference the very material instance held in the reopened materials list,
		// not a copy.
		assertSame(brick, room.getMaterial());
		assertEquals(30, ((IImage) ((Texture) brick.getAttributes().get(MatAttrs.DIFFUSE_TEXTURE)).image()).getWidth());
		BGImage bg = onEdt(() -> md.images.flatten(BGImage.class).iterator().next());
		assertEquals("bg.jpg", bg.getName());
		// Pixel (30, 20) at 0.1 m per pixel is (3, 2), added to the anchor (1, 2) gives (4, 4) on
		// floor height 0.
		assertPoint(new Point3d(4, 4, 0), onEdt(() -> bg.getRasterGeom().toModel(30, 20)));
		// the scenario manager shows the customized value
		onEdt(() -> frame(app).getScenarioBox().setSelectedItem(fire));
		clickMenuLater(app, "Model", "Scenarios...");
		ScenariosDlg mgr = waitForWindow(ScenariosDlg.class);
		javax.swing.JTable table = onEdt(() -> find(mgr, javax.swing.JTable.class, t -> true).orElseThrow());
		assertEquals("Enabled", onEdt(() -> table.getValueAt(0, 4)));
		clickLater(mgr, "Cancel");
	}
}
