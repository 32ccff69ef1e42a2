/*
 * Reads OBJ text into imported-geometry objects, writes it back out, and turns it into egress
 * rooms, doors, stairs, occupants and profiles with the generate action. `box` builds OBJ boxes in
 * model coordinates. The file-based tests run through the menus with `choose` and `importObj`,
 * while `load` adds objects straight to the model under a write lock. `generate` runs the action
 * with changed settings and collects problem text. `triangles` and `rooms` turn results into
 * sorted strings, so comparisons do not depend on output order. Several tests call `generate`
 * repeatedly on one model and undo after each call, so every run starts from the same imported
 * geometry.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.ImportObj;
import merlin.actions.Undo;
import merlin.actions.floorextract.Evac4BIMParseUtil;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.actions.floorextract.GenerateModelPropsDlg;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.unitsystem.SIUS;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;

class ImportedGeomTest {
	@TempDir
	Path dir;

	/** A box in OBJ (y up), its faces facing out, with the model corners (x1, y1, z1) and (x2, y2, z2). */
	static String box(String name, double x1, double y1, double z1, double x2, double y2, double z2) {
		// Each box is its own OBJ object, so `ImportObj.read` gives one imported object per box.
		StringBuilder sb = new StringBuilder("o " + name + "\n");
		// Bit 0 of `i` picks x, bit 1 picks y and bit 2 picks z. The line writes x, then the model
		// height, then the negated model y, which is OBJ's y-up axis order; for example, i = 6
		// gives x1, z2, -y2.
		for (int i = 0; i < 8; i++)
			sb.append("v " + ((i & 1) == 0 ? x1 : x2) + " " + ((i & 4) == 0 ? z1 : z2) + " " + -((i & 2) == 0 ? y1 : y2) + "\n");
		// Subtracting 8 makes OBJ-relative indices that count back from the last vertex, so boxes
		// can be concatenated without tracking offsets. For example, "4 5 7 6" becomes -4 -3 -1
		// -2, the four corners with z2, which is the top face.
		for (String f : new String[] { "4 5 7 6", "0 2 3 1", "0 1 5 4", "2 6 7 3", "0 4 6 2", "1 3 7 5" })
			sb.append("f").append(Arrays.stream(f.split(" ")).map(v -> " " + (Integer.parseInt(v) - 8)).reduce("", String::concat)).append('\n');
		return sb.toString();
	}

	private Path write(String name, String text) throws Exception {
		// Writes into the per-test temporary directory; a later call with the same name overwrites
		// the file.
		return Files.writeString(dir.resolve(name), text);
	}

	/** Chooses the file in the file chooser that the menu item opens. */
	private static void choose(MerlinApp app, Path file, String... menu) {
		// Clicked later, because the file chooser is modal; the chooser is then found inside
		// whichever showing dialog holds one.
		clickMenuLater(app, menu);
		JFileChooser fc = waitFor(() -> Arrays.stream(java.awt.Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog)
				.map(w -> find(w, JFileChooser.class, x -> true).orElse(null)).filter(x -> x != null).findFirst().orElse(null));
		onEdt(() -> {
			fc.setSelectedFile(file.toFile());
			// Approving the selection acts like pressing the chooser's accept button, so the menu
			// action goes on with the file.
			fc.approveSelection();
		});
	}

	/** File > Import Geometry of the file; the imported objects. */
	private static List<ImportedGeom> importObj(MerlinApp app, Path file) {
		MerlinData md = app.getData();
		// Imported objects are appended after the existing ones, so the count taken before the
		// import marks where the new ones begin.
		int before = onEdt(() -> md.sceneGeom.size());
		choose(app, file, "File", "Import Geometry...");
		// Copies the sublist, because later edits to the scene would otherwise show through the
		// view.
		return waitFor(() -> md.sceneGeom.size() > before ? new ArrayList<>(md.sceneGeom.getMembers().subList(before, md.sceneGeom.size())).stream()
				.map(ImportedGeom.class::cast).toList() : null);
	}

	/** The imported objects of the OBJ text added to the model, as an IFC reader would give them. */
	private List<ImportedGeom> load(MerlinData md, String text) throws Exception {
		List<ImportedGeom> objs = ImportObj.read(write("scene.obj", text).toFile());
		onEdt(() -> {
			// The write lock is released by try-with-resources even if adding an object throws.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				objs.forEach(md.sceneGeom::add);
			}
		});
		return objs;
	}

	/** Generates with the settings changed; what it made. */
	private static List<IMerlinObj> generate(MerlinData md, Consumer<GenerateModelFromBIMProps> settings, List<String> problems) {
		GenerateModelFromBIMProps props = new GenerateModelFromBIMProps();
		// Starts from default settings, which only the consumer changes; an empty consumer runs
		// the defaults.
		settings.accept(props);
		return onEdt(() -> GenerateModelFromBIM.generate(md, props, problems));
	}

	/** The triangles of the objects' faces, each as its sorted corners. */
	private static List<String> triangles(Collection<ImportedGeom> objs) {
		List<String> tris = new ArrayList<>();
		for (ImportedGeom g : objs)
			for (IFace face : GeomUtil.explode(g.getGeom().flatten().getLocalGeom(), IFace.class)) {
				Mesh mesh = face.triangulate(0.01);
				for (int i = 0; i < mesh.indices.length; i += 3)
					tris.add(Arrays.stream(mesh.indices, i, i + 3).mapToObj(ix -> String.format(Locale.ROOT, "(%.6f %.6f %.6f)", mesh.vertices[ix].x + 0.0,
							mesh.vertices[ix].y + 0.0, mesh.vertices[ix].z + 0.0)).sorted().toList().toString());
			}
		// Sorting the whole list ignores the order of faces and objects, so an import and a
		// reimport compare equal if they cover the same triangles.
		tris.sort(null);
		return tris;
	}

	/** The rooms among the objects, as "name z area". */
	private static List<String> rooms(List<IMerlinObj> made) {
		return made.stream().filter(o -> o instanceof EgressRoom).map(o -> (EgressRoom) o)
				.map(r -> String.format(Locale.ROOT, "%s %.2f %.2f", r.getName(), r.getZ(), r.getArea().getValue(Geometry.AREA_UNIT))).sorted().toList();
	}

	private static double m(UnitDouble ud) {
		return ud.getValue(Geometry.LENGTH_UNIT);
	}

	/** A ground slab cut in two by a wall with a door, a stair of nine steps and an upper slab. */
	static final String SCENE;
	static {
		// The ground slab runs from (0, 0) to (10, 4) with its top at 0. Walls at x 4.9 to 5.1
		// leave a gap from y 1.5 to 2.5, which door D1 fills. The outer door straddles the west
		// edge, and the upper slab's top is at 3 from x 12.7 to 16.
		StringBuilder sb = new StringBuilder(box("IfcSlab Ground", 0, 0, -0.2, 10, 4, 0) + box("Wall A", 4.9, 0, 0, 5.1, 1.5, 3)
				+ box("Wall B", 4.9, 2.5, 0, 5.1, 4, 3) + box("IfcDoor D1", 4.9, 1.5, 0, 5.1, 2.5, 2.1) + box("IfcDoor Outer", -0.1, 1, 0, 0.1, 2, 2.1)
				+ box("IfcSlab Upper", 12.7, 0, 2.8, 16, 4, 3));
		for (int i = 1; i <= 9; i++)
			sb.append(box("IfcStairFlight S1", 10 + (i - 1) * 0.3, 1, 0.3 * i - 0.05, 10 + (i - 1) * 0.3 + 0.25, 2.2, 0.3 * i));
		SCENE = sb.toString();
	}

	@Test
	void importReadsObjectsGuessesTheirImportTypesAndThePropertyPanelSetsThem() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		MainFrame frame = (MainFrame) app.getMainFrame();
		// The face comes before any "o" line, so it takes the file's base name "site". Its OBJ z
		// of -3 becomes model y 3, and the "vertex/texture" form of its face indices is read as
		// well.
		Path file = write("site.obj", "# a face before any name, then named objects\nv 20 0 0\nv 24 0 0\nv 24 0 -3\nv 20 0 -3\nvt 0 0\nf 1/1 2/1 3/1 4/1\n"
				+ box("IfcSlab A", 0, 0, -0.2, 10, 4, 0) + box("IfcDoor D", 4.9, 1.5, 0, 5.1, 2.5, 2.1) + box("IfcStairFlight S", 10, 1, 0, 11, 2, 1)
				+ box("IfcSpace Office", 0, 0, 0, 4, 4, 2.5) + box("Wall", 0, 5, 0, 4, 5.2, 3));
		List<ImportedGeom> objs = importObj(app, file);
		// Objects keep the file order, with the unnamed leading face first.
		assertEquals(List.of("site", "IfcSlab A", "IfcDoor D", "IfcStairFlight S", "IfcSpace Office", "Wall"), objs.stream().map(ImportedGeom::getName).toList());
		assertEquals(List.of(ImportType.OBSTRUCTION, ImportType.FLOOR, ImportType.DOOR, ImportType.STAIR, ImportType.ROOM, ImportType.OBSTRUCTION),
				objs.stream().map(ImportedGeom::getImportedType).toList());
		assertEquals(BIMType.StairFlight, objs.get(3).getBIMType());
		// OBJ's y is up: the face lies at height 0 from (20, 0) to (24, 3)
		ImportedGeom site = objs.get(0);
		AABox b = site.getBounds();
		assertArrayEquals(new double[] { 20, 0, 0, 24, 3, 0 }, new double[] { b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ() },
				1e-12);
		assertNotNull(onEdt(() -> frame.getTree().pathOf(site)));
		// a click in the plan selects it, and the property panel sets its import type
		PlanView plan = frame.getPlan();
		onEdt(() -> plan.setTool(PlanView.Tool.SELECT));
		// Dispatches the press and release directly on the event thread, unlike the `click`
		// helper, so selection is checked right after.
		onEdt(() -> {
			Point2D s = plan.toScreen(22, 1);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				plan.dispatchEvent(new MouseEvent(plan, id, 0, 0, (int) s.getX(), (int) s.getY(), 1, false, MouseEvent.BUTTON1));
		});
		waitFor(() -> md.selection.isSelected(site) ? Boolean.TRUE : null);
		@SuppressWarnings("unchecked")
		JComboBox<Object> types = waitFor(() -> find(frame, JComboBox.class, cb -> cb.getItemCount() > 0 && cb.getItemAt(0) instanceof ImportType).orElse(null));
		onEdt(() -> types.setSelectedItem(ImportType.FLOOR));
		waitFor(() -> site.getImportedType() == ImportType.FLOOR ? Boolean.TRUE : null);
		// the import is one undo step
		onEdt(() -> {
			Undo.global().undo(md);
			Undo.global().undo(md);
			// Three undo calls take back the type change and the import before it, leaving no
			// imported geometry.
			Undo.global().undo(md);
		});
		assertEquals(0, onEdt(() -> md.sceneGeom.size()));
	}

	@Test
	void importRefusesBadFaces() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// In order: a face naming a third vertex that does not exist, a face with two corners, a
		// non-numeric coordinate, and vertices with no face.
		for (String text : List.of("v 0 0 0\nv 1 0 0\nf 1 2 3\n", "v 0 0 0\nv 1 0 0\nv 1 1 0\nf 1 2\n", "v 0 0 x\n", "v 0 0 0\n")) {
			choose(app, write("bad.obj", text), "File", "Import Geometry...");
			JDialog error = waitFor(() -> Arrays.stream(java.awt.Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog d
					&& labelText(d).contains("Could not import bad.obj")).map(JDialog.class::cast).findFirst().orElse(null));
			// Each error dialog is closed before the next file, so the next wait cannot find the
			// previous dialog.
			onEdt(error::dispose);
		}
		assertEquals(0, onEdt(() -> md.sceneGeom.size()));
	}

	@Test
	void exportWritesTrianglesThatImportAsTheSameFaces() throws Exception {
		MerlinApp app = startApp();
		// The quad gives 2 triangles and the box's six quads give 12, which is the 14 face lines
		// expected in the export.
		List<ImportedGeom> objs = importObj(app, write("in.obj", "v 0 0 0\nv 4 0 0\nv 4 0 -3\nv 0 0 -3\nf 1 2 3 4\n" + box("Box", 5, 0, 0, 6, 1, 2)));
		// No extension is given, so the export writes out.obj.
		choose(app, dir.resolve("out"), "File", "Export Imported Geometry...");
		Path out = dir.resolve("out.obj");
		waitFor(() -> Files.exists(out) ? Boolean.TRUE : null);
		List<String> lines = waitFor(() -> {
			try {
				List<String> l = Files.readAllLines(out);
				// Waits until all 14 face lines are present, not only until the file exists.
				return l.stream().filter(s -> s.startsWith("f ")).count() == 14 ? l : null;
			}
			catch (java.io.IOException e) {
				return null;
			}
		});
		// "f" plus three indices splits into four parts, so every exported face is a triangle.
		assertTrue(lines.stream().filter(s -> s.startsWith("f ")).allMatch(s -> s.trim().split(" ").length == 4));
		// the model point (4, 3, 0) is written with y and z swapped, y negated
		assertTrue(lines.contains("v 4.0 0.0 -3.0"), lines.toString());
		List<ImportedGeom> again = ImportObj.read(out.toFile());
		// Reimporting the export gives the same triangles as the original import, compared as
		// sorted corner strings.
		assertEquals(triangles(objs), triangles(again));
	}

	@Test
	void exportToANameWithoutTheObjExtensionWritesAnObjFile() throws Exception {
		MerlinApp app = startApp();
		importObj(app, write("in.obj", box("Box", 5, 0, 0, 6, 1, 2)));
		// The name already has a dot suffix, yet ".obj" is still appended.
		choose(app, dir.resolve("plan.v2"), "File", "Export Imported Geometry...");
		waitFor(() -> Files.exists(dir.resolve("plan.v2.obj")) ? Boolean.TRUE : null);
	}

	@Test
	void generateBuildsRoomsDoorsAndStairsFromTheImportedGeometry() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		importObj(app, write("scene.obj", SCENE));
		clickMenuLater(app, "Model", "Generate Model From Imported Geometry...");
		GenerateModelPropsDlg dlg = waitForWindow(GenerateModelPropsDlg.class);
		clickLater(dlg, "Generate");
		// The stair corridor is the sign that generation has finished, since the Generate click
		// runs later.
		EgressCorridor stair = waitFor(() -> md.floors.flatten(EgressCorridor.class).stream().findFirst().orElse(null));
		List<IMerlinObj> rooms = onEdt(() -> new ArrayList<IMerlinObj>(md.floors.flatten(EgressRoom.class)));
		// the wall and the doors are cut from the ground slab, which leaves two rooms
		// the outer door leaves a notch in the west room
		assertEquals(List.of("IfcSlab Ground 0.00 19.50", "IfcSlab Ground 0.00 19.60", "IfcSlab Upper 3.00 13.20"), rooms(rooms));
		// The west room starts at x 0 and the east room at x 5.1; the upper room is the only one
		// above 1 m.
		EgressRoom west = (EgressRoom) rooms.stream().filter(r -> ((EgressRoom) r).getBounds().getMinX() < 1).findFirst().orElseThrow();
		EgressRoom east = (EgressRoom) rooms.stream().filter(r -> ((EgressRoom) r).getBounds().getMinX() > 5).filter(r -> ((EgressRoom) r).getZ() < 1)
				.findFirst().orElseThrow();
		EgressRoom upper = (EgressRoom) rooms.stream().filter(r -> ((EgressRoom) r).getZ() > 1).findFirst().orElseThrow();
		// a door where the door object joins the two; none at the outer wall
		List<EgressDoor> doors = onEdt(() -> new ArrayList<>(md.floors.flatten(EgressDoor.class)));
		assertEquals(1, doors.size());
		assertEquals("IfcDoor D1", doors.get(0).getName());
		assertEquals(Set.of(west, east), Set.of(doors.get(0).getRoom1(), doors.get(0).getRoom2()));
		// The door's width is its extent along the wall, 2.5 - 1.5 = 1.0 m.
		assertEquals(1.0, m(doors.get(0).getUDWidth()), 1e-3);
		// the stair from the ground to the upper slab, on a floor made at its height
		assertEquals("IfcStairFlight S1", stair.getName());
		assertEquals(Set.of(east, upper), Set.of(stair.getDoor1().getRoom(), stair.getDoor2().getRoom()));
		// The stair's width is the treads' span in y, 2.2 - 1 = 1.2 m.
		assertEquals(1.2, m(stair.getWidth()), 1e-3);
		Floor top = onEdt(() -> md.hierarchy.getAncestor(upper, Floor.class));
		assertEquals(3.0, m(top.getWorkingZ()), 1e-9);
		// The settings used are stored in the model's action properties.
		assertNotNull(onEdt(() -> md.actionProps.getActionProps(GenerateModelFromBIMProps.KEY)));
		// one undo step
		onEdt(() -> Undo.global().undo(md));
		// One undo removes every generated room and the added floor, leaving the single starting
		// floor.
		assertTrue(onEdt(() -> md.floors.flatten(EgressRoom.class).isEmpty() && md.floors.size() == 1));
	}

	@Test
	void roomsTakeWalkableFacesWithinTheSlopeAndAreaLimits() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// The gentle ramp rises 0.7 over 4 m and the steep ramp rises 4 over 4 m, which is 45
		// degrees. Both cover 4 × 4 in plan.
		load(md, box("IfcSlab Flat", 0, 0, -0.2, 4, 4, 0) + box("Desk", 1, 1, 0, 2, 2, 0.75) + box("Lamp", 3, 3, 2.5, 3.5, 3.5, 2.6)
				+ "o IfcRamp Gentle\nv 10 0 0\nv 14 0 0\nv 14 0.7 -4\nv 10 0.7 -4\nf -4 -3 -2 -1\n"
				+ "o IfcRamp Steep\nv 20 0 0\nv 24 0 0\nv 24 4 -4\nv 20 4 -4\nf -4 -3 -2 -1\n" + box("IfcSlab Small", 30, 0, -0.2, 31, 1, 0));
		// the desk within head height is cut, the lamp above it not; 45 degrees is steeper than allowed
		List<String> problems = new ArrayList<>();
		// The flat slab is 16 m² less the 1 m² desk, giving 15. The gentle ramp's room sits at its
		// mean height of 0.35, and the 1 m² slab is kept with the default limits.
		assertEquals(List.of("IfcRamp Gentle 0.35 16.00", "IfcSlab Flat 0.00 15.00", "IfcSlab Small 0.00 1.00"), rooms(generate(md, p -> {
		}, problems)));
		// Each run is undone before the next, so the runs do not see each other's rooms.
		onEdt(() -> Undo.global().undo(md));
		// A 50-degree limit admits the steep ramp at its mean height of 2. A 2 m² minimum drops
		// the small slab, and names come from a counter instead of the objects.
		assertEquals(List.of("Room00 0.00 15.00", "Room01 0.35 16.00", "Room02 2.00 16.00"), rooms(generate(md, p -> {
			p.set(GenerateModelFromBIMProps.MAX_SLOPE, new UnitDouble(50, NonSI.DEGREE_ANGLE));
			p.set(GenerateModelFromBIMProps.MIN_ROOM_AREA, new UnitDouble(2, SI.METER.pow(2)));
			p.set(GenerateModelFromBIMProps.NAME_FROM_IMPORTED_GEOM, false);
		}, problems)));
		onEdt(() -> Undo.global().undo(md));
		// Small rooms are kept despite the 2 m² minimum, and the inclusive slope test lets the
		// 45-degree ramp in, for four rooms.
		assertEquals(4, rooms(generate(md, p -> {
			p.set(GenerateModelFromBIMProps.MIN_ROOM_AREA, new UnitDouble(2, SI.METER.pow(2)));
			p.set(GenerateModelFromBIMProps.DEL_SMALL_ROOMS, false);
			p.set(GenerateModelFromBIMProps.SLOPE_INCLUSIVE, true);
		}, problems)).size());
		assertTrue(problems.isEmpty());
	}

	@Test
	void solidsNarrowGapsAndBottomFacesFollowTheirSettings() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// a floor face buried in a slab, and a strip 0.1 m wide left beside an obstruction
		load(md, box("IfcSlab Thick", 0, 0, -0.5, 4, 4, 0) + "o IfcSlab Buried\nv 0 -0.2 0\nv 4 -0.2 0\nv 4 -0.2 -4\nv 0 -0.2 -4\nf -4 -3 -2 -1\n"
				+ box("IfcSlab Strip", 10, 0, -0.2, 11, 30, 0) + box("Block", 10, 0, 0, 10.9, 30, 1));
		// With the defaults, only the thick slab's top remains: the buried face is dropped and the
		// narrow gap is closed.
		assertEquals(List.of("IfcSlab Thick 0.00 16.00"), rooms(generate(md, p -> {
		}, new ArrayList<>())));
		onEdt(() -> Undo.global().undo(md));
		// bottom faces too, when not only the tops are taken
		assertEquals(List.of("IfcSlab Buried -0.20 16.00", "IfcSlab Strip -0.20 3.00", "IfcSlab Strip 0.00 3.00", "IfcSlab Thick -0.50 16.00",
				"IfcSlab Thick 0.00 16.00"), rooms(generate(md, p -> {
					// With these three settings off, bottom faces at the slab undersides, the
					// buried face and the 3 m² strip all become rooms.
					p.set(GenerateModelFromBIMProps.DEL_ROOMS_IN_SOLIDS, false);
					p.set(GenerateModelFromBIMProps.CLOSE_GAPS, false);
					p.set(GenerateModelFromBIMProps.EXTRACT_ONLY_TOPS_OF_SOLIDS, false);
				}, new ArrayList<>())));
	}

	@Test
	void doorsAndStairsFollowTheirSettingsAndLimits() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		load(md, SCENE);
		record Counts(long rooms, long doors, long stairs) {
		}
		// Defaults, then doors off, stairs off, a riser limit below the 0.3 riser, a tread-gap
		// limit below the 0.05 gap, and a minimum width above the stair's 1.2.
		List<Consumer<GenerateModelFromBIMProps>> settings = List.of(p -> {
		}, p -> p.set(GenerateModelFromBIMProps.EXTRACT_DOORS, false), p -> p.set(GenerateModelFromBIMProps.EXTRACT_STAIRS, false),
				p -> p.set(GenerateModelFromBIMProps.MAX_STAIR_RISER, new UnitDouble(0.25, SI.METER)),
				p -> p.set(GenerateModelFromBIMProps.MAX_STAIR_TREAD_GAP, new UnitDouble(0.02, SI.METER)),
				p -> p.set(GenerateModelFromBIMProps.MIN_COMP_WIDTH, new UnitDouble(1.5, SI.METER)));
		List<Counts> counts = new ArrayList<>();
		for (Consumer<GenerateModelFromBIMProps> s : settings) {
			List<IMerlinObj> made = generate(md, s, new ArrayList<>());
			counts.add(new Counts(made.stream().filter(EgressRoom.class::isInstance).count(), made.stream().filter(EgressDoor.class::isInstance).count(),
					made.stream().filter(EgressCorridor.class::isInstance).count()));
			// Undoing after each run restores the loaded geometry for the next setting.
			onEdt(() -> Undo.global().undo(md));
		}
		// without doors, the door openings join the ground slab in one room
		assertEquals(List.of(new Counts(3, 1, 1), new Counts(2, 0, 1), new Counts(3, 1, 0), new Counts(3, 1, 0), new Counts(3, 1, 0), new Counts(3, 1, 0)),
				counts);
	}

	@Test
	void roomObjectsGiveOccupantsAndTheBuildingItsProfiles() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// Office is 4 × 5 = 20 m² and Hall is 4 × 4 = 16 m²; the building object only carries the
		// profile list.
		List<ImportedGeom> objs = load(md, box("IfcSpace Office", 0, 0, 0, 4, 5, 2.5) + box("IfcSpace Hall", 5, 0, 0, 9, 4, 2.5)
				+ box("IfcBuilding", -10, -10, 0, -9, -9, 1));
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				objs.get(0).set(ImportedGeom.PROP_SPACE_OCCUPANCY_NUMBER, 6);
				// Six people are placed in the office, and 16 / 4 = 4 in the hall, which makes the
				// 10 occupants expected.
				objs.get(1).set(ImportedGeom.PROP_SPACE_AREA_PER_OCCUPANT, new UnitDouble(4, SI.METER.pow(2)));
				objs.get(2).set(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST, "{name=Walker;speedProfile=Constant;speed=1.4}{name=Chair;speedProfile=Uniform(0.5,0.8)}");
			}
		});
		List<IMerlinObj> made = generate(md, p -> {
		}, new ArrayList<>());
		assertEquals(List.of("IfcSpace Hall 0.00 16.00", "IfcSpace Office 0.00 20.00"), rooms(made));
		List<EgressAgent> occs = made.stream().filter(EgressAgent.class::isInstance).map(EgressAgent.class::cast).toList();
		assertEquals(10, occs.size());
		assertEquals(6, occs.stream().filter(a -> a.getRoom().getName().equals("IfcSpace Office")).count());
		// Every occupant is placed at a walkable point of its own room.
		assertTrue(occs.stream().allMatch(a -> ((EgressRoom) a.getRoom()).isWalkable(a.getLocPoint())));
		assertEquals(Set.of("Walker", "Chair"), Set.copyOf(occs.stream().map(a -> a.getProfile().getName()).toList()));
		assertTrue(onEdt(() -> md.profiles.flatten(OccProfile.class).stream().anyMatch(p -> p.getName().equals("Walker"))));
		onEdt(() -> Undo.global().undo(md));
		// without the settings, neither; bad profile text is told
		made = generate(md, p -> {
			p.set(GenerateModelFromBIMProps.GENERATE_OCCUPANTS, false);
			p.set(GenerateModelFromBIMProps.GENERATE_PROFILES, false);
		}, new ArrayList<>());
		assertTrue(made.stream().noneMatch(o -> o instanceof EgressAgent || o instanceof OccProfile));
		onEdt(() -> Undo.global().undo(md));
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The text lacks the opening brace, so it yields one problem, and the occupants
				// fall back to the default profile.
				objs.get(2).set(ImportedGeom.PROP_BUILDING_OCC_PROFILES_LIST, "name=Walker}");
			}
		});
		List<String> problems = new ArrayList<>();
		made = generate(md, p -> {
		}, problems);
		assertEquals(1, problems.size(), problems.toString());
		assertTrue(made.stream().filter(EgressAgent.class::isInstance).allMatch(a -> ((EgressAgent) a).getProfile() == md.profiles.DEFAULT));
	}

	@Test
	void evac4BimTextGivesCurvesAndProfiles() {
		MerlinApp app = startApp();
		Unit<?> u = SIUS.unit(5);
		// The text is trimmed and a comma is read as the decimal point.
		assertEquals(new ConstantCurve<>(new UnitDouble(1.2, u)), Evac4BIMParseUtil.parseDist(" 1,2 ", u, 9));
		// "Constant" with no number takes the default given as the third argument.
		assertEquals(new ConstantCurve<>(new UnitDouble(9, u)), Evac4BIMParseUtil.parseDist("Constant", u, 9));
		assertEquals(new UniformCurve(new UnitDouble(0.8, u), new UnitDouble(1.2, u)), Evac4BIMParseUtil.parseDist("Uniform(0.8,1.2)", u, 0));
		assertEquals(new StdNormCurve(new UnitDouble(0.5, u), new UnitDouble(1.5, u), new UnitDouble(1, u), new UnitDouble(0.2, u)),
				Evac4BIMParseUtil.parseDist("Normal(0.5,1.5,1,0.2)", u, 0));
		assertEquals(new LogNormCurve(new UnitDouble(0.5, u), new UnitDouble(1.5, u), new UnitDouble(0.1, u), new UnitDouble(0.3, u)),
				Evac4BIMParseUtil.parseDist("LogNormal(0.5,1.5,0.1,0.3)", u, 0));
		// Wrong argument counts, an unknown curve name, non-numeric arguments and empty text each
		// throw.
		for (String bad : List.of("", "Uniform(1)", "Normal(1,2,3)", "LogNormal(1)", "Weibull(1,2)", "Uniform(a,b)"))
			assertThrows(IllegalArgumentException.class, () -> Evac4BIMParseUtil.parseDist(bad, u, 0), bad);
		// The third block has no name and is not kept, so only two profiles come back.
		List<OccProfile> profiles = new ArrayList<>(onEdt(() -> Evac4BIMParseUtil.parseProfiles(
				"{name=Walker;speedProfile=Uniform(1,1.5);diameter=0.5}{name=Chair;speedProfile=Constant;speed=0.8;isMobilityImpaired=true}{speed=1}",
				app.getData())));
		assertEquals(List.of("Walker", "Chair"), profiles.stream().map(OccProfile::getName).toList());
		assertEquals(new UniformCurve(new UnitDouble(1, u), new UnitDouble(1.5, u)), profiles.get(0).get(OccProfile.PROP_MAXVEL));
		assertEquals(new ConstantCurve<>(new UnitDouble(0.5, SIUS.unit(6))), profiles.get(0).get(OccProfile.PROP_DIAMETER));
		assertEquals(new ConstantCurve<>(new UnitDouble(0.8, u)), profiles.get(1).get(OccProfile.PROP_MAXVEL));
		// isMobilityImpaired=true becomes a requires-assistance urn holding true.
		assertEquals(new Urn<>(true), profiles.get(1).get(OccProfile.PROP_REQUIRES_ASSISTANCE));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Evac4BIMParseUtil.parseProfiles("name=A}", app.getData()));
		assertEquals("Profile description must begin with {", e.getMessage());
	}

	@Test
	void aProfileEndingInAnEmptyValueIsKept() {
		MerlinApp app = startApp();
		// An empty last value still keeps the profile.
		Collection<OccProfile> profiles = onEdt(() -> Evac4BIMParseUtil.parseProfiles("{name=A;diameter=}", app.getData()));
		assertEquals(List.of("A"), profiles.stream().map(OccProfile::getName).toList());
	}

	@Test
	void importedGeometrySurvivesSaveAndOpen() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		List<ImportedGeom> objs = importObj(app, write("scene.obj", box("IfcSlab A", 0, 0, -0.2, 10, 4, 0) + box("Wall", 0, 5, 0, 4, 5.2, 3)));
		List<String> tris = triangles(objs);
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The wall's type and visibility are changed so the reopened file can show that
				// both were saved.
				objs.get(1).setImportedType(ImportType.IGNORED);
				objs.get(1).setVisible(false);
			}
		});
		String fn = dir.resolve("imported.pth").toString();
		onEdt(() -> {
			try {
				app.saveModel(fn);
				app.newModel();
				// A new model has no imported geometry, so the objects seen after opening came
				// from the file.
				assertEquals(0, md.sceneGeom.size());
				app.openModel(fn);
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		List<ImportedGeom> opened = onEdt(() -> md.sceneGeom.getMembers().stream().map(ImportedGeom.class::cast).toList());
		assertEquals(List.of("IfcSlab A", "Wall"), opened.stream().map(ImportedGeom::getName).toList());
		assertEquals(List.of(ImportType.FLOOR, ImportType.IGNORED), opened.stream().map(ImportedGeom::getImportedType).toList());
		assertEquals(BIMType.Slab, opened.get(0).getBIMType());
		assertFalse(opened.get(1).isVisible());
		// The reopened geometry has the same triangles as before saving.
		assertEquals(tris, triangles(opened));
	}
}
