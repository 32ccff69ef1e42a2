/*
 * Tests the animation library end to end: JSON animation files are parsed and written back with
 * unknown keys kept, the library copies clip and base pose files into its own folders and deletes
 * them once no animation uses them, and the Edit Animations and New Animation dialogs edit, create
 * and delete animations. GUI tests start the app, empty its library and write source files into a
 * temporary folder. They then drive the dialogs with later clicks while state is read and changed
 * on the event thread through onEdt. Results are checked by reading the written JSON back.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.data.animation.AnimationTransform;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.JsonAnimationParser;
import merlin.data.animation.JsonAnimationWriter;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;
import merlin.gui.AnimationNewDlg;
import merlin.gui.AnimationsDlg;
import merlin.gui.AnimationsPanel;
import merlin.gui.StrTagsField;

import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropertySet;

class AnimationTest {
	/**
	 * Each test gets its own temporary folder, used for source clips and for written files.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the text to a file under the temporary folder, making missing parent folders, and
	 * answers its path; an existing file is overwritten.
	 */
	private Path file(String rel, String content) throws IOException {
		Path p = dir.resolve(rel);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content);
	}

	/** The first (only) animation of an animation file. */
	private static JSONObject anim(Path info) throws Exception {
		// The path goes file text, top object, its "anims" list, first element; a file without
		// that shape throws instead of answering null.
		return (JSONObject) ((List<?>) ((JSONObject) new JSONParser().parse(Files.readString(info))).get("anims")).get(0);
	}

	/** The application's animation library (under the tests' home) emptied, then scanned after the files are written. */
	private static Path emptyLibrary(MerlinData md) throws IOException {
		Path lib = md.animations.getAnimDir();
		// Members are removed on the event thread while holding the model's write lock, which
		// try-with-resources releases even if a removal throws.
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				for (Animation a : md.animations.getMembers(Animation.class))
					md.animations.remove(a, false);
			}
		});
		// Paths are walked in reverse order so each file comes before its folder and every folder
		// is empty when deleted; the library folder itself is kept.
		try (Stream<Path> s = Files.walk(lib)) {
			s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(lib)).forEach(p -> p.toFile().delete());
		}
		return lib;
	}

	private static void scan(MerlinData md) {
		// Rescans the library folder under the write lock so files written since become members.
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				md.animations.scan();
			}
		});
	}

	/**
	 * An idle animation tagged "rest" whose clip is the given file, built from the idle clip
	 * defaults.
	 */
	private static Animation idle(String name, Path clip) {
		Animation a = new Animation();
		a.setName(name);
		a.setTags(Set.of("rest"));
		PropertySet v = IdleAnimationClip.getDefaults();
		v.set(AAnimationClip.FILE, clip.toString());
		a.setIdleClip(new IdleAnimationClip(v));
		return a;
	}

	private static List<guiUnitDoubleField> showingFields(Component root) {
		// Only fields on screen count, so fields of hidden panels do not shift the indexes the
		// tests use; the order is that of all(root).
		return all(root).stream().filter(c -> c instanceof guiUnitDoubleField && c.isShowing()).map(c -> (guiUnitDoubleField) c).toList();
	}

	private static void closeOk(AnimationsDlg dlg) {
		// Clicks OK later, then waits until the dialog has closed; waitFor keeps polling while the
		// lambda answers null.
		clickLater(dlg, "OK");
		waitFor(() -> dlg.isShowing() ? null : true);
	}

	@Test
	void editAnimationsListsTheLibrarySavesEditedClipsAndDeletesTheirFiles() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Path lib = emptyLibrary(md);
		Path clip = file("src/wave.fbx", "wave");
		// The library entry points at a clip outside the library by absolute path, with a frame
		// offset of 2.
		Files.writeString(lib.resolve("wave.json"), "{\"anims\":[{\"type\":\"idle\",\"tags\":[\"greet\"],\"path\":\"" + clip + "\",\"frameOffset\":2}]}");
		scan(md);
		clickMenuLater(app, "Model", "Edit Animations...");
		// The dialog opens with the one library animation selected.
		AnimationsDlg dlg = waitForWindow(AnimationsDlg.class);
		Animation wave = onEdt(() -> dlg.getSelected());
		assertEquals("wave", wave.getName());
		onEdt(() -> {
			// The first showing field is the frame offset read from the file, the second the
			// scale.
			List<guiUnitDoubleField> fields = showingFields(dlg);
			assertEquals(new UnitDouble(2, Unit.ONE), fields.get(0).getValue());
			fields.get(0).setValue(new UnitDouble(5, Unit.ONE));
			fields.get(1).setValue(new UnitDouble(1.5, Unit.ONE));
		});
		closeOk(dlg);
		// OK rewrote the file; json-simple reads whole numbers as Long and decimals as Double, so
		// 5.0 shows the offset was written as a decimal.
		JSONObject a = anim(lib.resolve("wave.json"));
		assertEquals(5.0, a.get("frameOffset"));
		assertEquals(1.5, ((JSONObject) ((List<?>) a.get("transform")).get(0)).get("scale"));
		// The clip was copied into the library's clips folder and the file now points at the copy
		// relative to the library, while the loaded animation holds the full path of the copy.
		assertEquals("clips/wave.fbx", a.get("path"));
		assertEquals("wave", Files.readString(lib.resolve("clips/wave.fbx")));
		assertEquals(lib.resolve("clips/wave.fbx").toString(), wave.getIdleClip().getPath());

		clickMenuLater(app, "Model", "Edit Animations...");
		AnimationsDlg dlg2 = waitForWindow(AnimationsDlg.class);
		// Delete removes the selected animation; the wait ends once the library holds no member.
		clickLater(dlg2, "Delete");
		waitFor(() -> md.animations.isEmpty() ? true : null);
		closeOk(dlg2);
		// Closing with OK deleted the animation file and its library copy of the clip, but the
		// source clip outside the library stays.
		assertFalse(Files.exists(lib.resolve("wave.json")));
		assertFalse(Files.exists(lib.resolve("clips/wave.fbx")));
		assertTrue(Files.exists(clip));
	}

	@Test
	void newAnimationIsMadeFromItsTypeTagsClipAndBasePoseFiles() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Path lib = emptyLibrary(md);
		// The source clip and base pose files sit outside the library.
		Path clip = file("src/run.md5anim", "run"), pose = file("src/body.fbx", "body");
		clickMenuLater(app, "Model", "Edit Animations...");
		AnimationsDlg dlg = waitForWindow(AnimationsDlg.class);
		clickLater(dlg, "New...");
		AnimationNewDlg nd = waitForWindow(AnimationNewDlg.class);
		onEdt(() -> {
			// The dialog is filled on the event thread: the name, the combo box whose items are
			// animation types, the tags as text, then the clip and base pose choosers in the order
			// they are found.
			find(nd, AnimationsPanel.NameField.class, f -> true).orElseThrow().setText("run");
			find(nd, guiComboBox.class, c -> c.getItemAt(0) instanceof AnimType).orElseThrow().setSelectedItem(AnimType.MOVE);
			find(nd, StrTagsField.class, f -> true).orElseThrow().setText("fast, adult");
			List<AnimationsPanel.FileChooserField> files = all(nd).stream().filter(AnimationsPanel.FileChooserField.class::isInstance)
					.map(AnimationsPanel.FileChooserField.class::cast).toList();
			files.get(0).setSelectedFile(clip.toString());
			files.get(1).setSelectedFile(pose.toString());
		});
		clickLater(nd, "OK");
		// The new animation is the only member once OK is done, and the editor selects it.
		Animation run = waitFor(() -> md.animations.size() == 1 ? md.animations.getMembers(Animation.class).get(0) : null);
		assertSame(run, onEdt(() -> dlg.getSelected()));
		closeOk(dlg);
		JSONObject a = anim(lib.resolve("run.json"));
		assertEquals("move", a.get("type"));
		assertEquals(Set.of("fast", "adult"), Set.copyOf((List<?>) a.get("tags")));
		// No direction was chosen, so the move animation gets forward alone.
		assertEquals(List.of("forward"), a.get("dir"));
		JSONObject c = (JSONObject) ((List<?>) a.get("clips")).get(0);
		assertEquals("clips/run.md5anim", c.get("path"));
		// The base pose was copied into the library's meshes folder and became the retarget
		// source, with retarget target "other" and a natural speed of 1.0.
		assertEquals("meshes/body.fbx", c.get("retargetSource"));
		assertEquals("other", c.get("retargetTo"));
		assertEquals(1.0, c.get("naturalSpeed"));
		assertEquals("body", Files.readString(lib.resolve("meshes/body.fbx")));
		assertTrue(run.getMoveClips().get(0).getTopSpeed().isInfinite());
	}

	@Test
	void newAnimationProposesTheChosenOneAsItsBase() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Path lib = emptyLibrary(md);
		Path clip = file("src/wave.fbx", "wave");
		Files.writeString(lib.resolve("wave.json"), "{\"anims\":[{\"type\":\"idle\",\"tags\":[\"greet\"],\"path\":\"" + clip + "\",\"frameOffset\":2}]}");
		scan(md);
		clickMenuLater(app, "Model", "Edit Animations...");
		AnimationsDlg dlg = waitForWindow(AnimationsDlg.class);
		Animation wave = onEdt(() -> dlg.getSelected());
		clickLater(dlg, "New...");
		AnimationNewDlg nd = waitForWindow(AnimationNewDlg.class);
		// With an animation selected, New opens with Based On checked.
		assertTrue(onEdt(() -> find(nd, guiCheckBox.class, b -> b.getText().equals("Based On:")).orElseThrow().isSelected()));
		onEdt(() -> find(nd, AnimationsPanel.NameField.class, f -> true).orElseThrow().setText("wave2"));
		clickLater(nd, "OK");
		// The copy is taken as the second member, after wave.
		Animation copy = waitFor(() -> md.animations.size() == 2 ? md.animations.getMembers(Animation.class).get(1) : null);
		closeOk(dlg);
		assertNotSame(wave, copy);
		assertEquals("wave2", copy.getName());
		assertEquals(Set.of("greet"), copy.getTags());
		// Name, tags and frame offset come from the base, but the copy has its own uuid and its
		// own file.
		assertNotEquals(wave.getUuid(), copy.getUuid());
		assertEquals(2.0, anim(lib.resolve("wave2.json")).get("frameOffset"));
	}

	@Test
	void animationFilesKeepClipsTransformsAndUnknownKeysWhenReadAndWritten() throws Exception {
		// A move animation with two directions, an unknown key "note" and two clips: the first
		// with every setting, an unknown "blend" and three transforms, the second with its path
		// alone.
		Path in = file("in/walk.json", """
				{"version":3,"anims":[{"type":"move","tags":["walk"],"dir":["forward","left"],"note":"kept","clips":[
				 {"path":"clips/a.fbx","frameOffset":4,"naturalSpeed":1.2,"maxSpeed":2,"retargetTo":"other","retargetSource":"meshes/m.fbx","blend":0.5,
				  "transform":[{"scale":2,"rotate":[0,0,1,90]},{"scale":1.5,"rotate":[0,0,1,90],"translate":[1,2,3]},{"translate":[1,0,0]}]},
				 {"path":"clips/b.fbx"}]}]}""");
		Animation walk = JsonAnimationParser.parseAnimationFile(in.toFile());
		// The file holds no name, so the name comes from the file name walk.json.
		assertEquals("walk", walk.getName());
		assertEquals(AnimType.MOVE, walk.getType());
		assertEquals(Set.of(AnimDirection.FORWARD, AnimDirection.LEFT), walk.getDirections());
		// The bare second clip takes the defaults: 1 m/s natural speed, unbounded top speed, no
		// retargeting and the identity transform.
		MoveAnimationClip b = walk.getMoveClips().get(1);
		assertEquals(new UnitDouble(1, SI.METER.divide(SI.SECOND)), b.getNaturalSpeed());
		assertTrue(b.getTopSpeed().isInfinite());
		assertEquals(AnimRetargetMode.NONE, b.getRetargetMode());
		assertEquals(new AnimationTransform(), b.getTransform());

		Path out = dir.resolve("walk.json");
		JsonAnimationWriter.writeAnimationFile(walk, out.toFile());
		JSONObject file = (JSONObject) new JSONParser().parse(Files.readString(out));
		// The version passes through unchanged and is read back as a Long.
		assertEquals(3L, file.get("version"));
		assertEquals("kept", anim(out).get("note"));
		assertEquals(0.5, ((JSONObject) ((List<?>) anim(out).get("clips")).get(0)).get("blend"));
		MoveAnimationClip a = JsonAnimationParser.parseAnimationFile(out.toFile()).getMoveClips().get(0);
		// Clip uuids survive a write and a read, so the writer puts them in the file.
		assertEquals(walk.getMoveClips().get(0).getUuid(), a.getUuid());
		assertEquals("clips/a.fbx", a.getPath());
		assertEquals(new UnitDouble(4, Unit.ONE), a.getFrameOffset());
		assertEquals(1.2, a.getNaturalSpeed().get(SI.METER.divide(SI.SECOND)), 1e-12);
		assertEquals(2.0, a.getTopSpeed().get(SI.METER.divide(SI.SECOND)), 1e-12);
		assertEquals("meshes/m.fbx", a.getRetargetSource());
		// scales multiply, rotations compose, translations add
		AnimationTransform t = a.getTransform();
		// 2 × 1.5 gives scale 3, two 90° turns about z give 180°, that is π radians, and (1, 2, 3)
		// + (1, 0, 0) gives (2, 2, 3); the third transform holds only a translation.
		assertEquals(3.0, t.getScale().get(Unit.ONE), 1e-12);
		assertEquals(Math.PI, t.getRotation().get(SI.RADIAN), 1e-9);
		assertTrue(new Vector3d(0, 0, 1).epsilonEquals(t.getRotationAxis(), 1e-9));
		assertTrue(new Vector3d(2, 2, 3).epsilonEquals(t.getTranslation().getVector3dValue(SI.METER), 1e-12));

		// an idle animation keeps its unknown keys too
		Path idleIn = file("in/rest.json", "{\"anims\":[{\"type\":\"idle\",\"path\":\"clips/r.fbx\",\"idlePlayback\":\"loop\",\"mood\":\"calm\"}]}");
		Animation rest = JsonAnimationParser.parseAnimationFile(idleIn.toFile());
		JsonAnimationWriter.writeAnimationFile(rest, out.toFile());
		assertEquals("calm", anim(out).get("mood"));
		assertEquals("loop", anim(out).get("idlePlayback"));
	}

	@Test
	void newClipsHaveNoTopSpeedBoundAndTheEditorRefusesOutOfBoundsValues() throws Exception {
		// a new row of the move clips table: no top speed bound (its cell blank), as the parser has it
		assertTrue(new MoveAnimationClip(MoveAnimationClip.getDefaults()).getTopSpeed().isInfinite());
		// a new pivot clip has none either: it is written without a bound
		Animation turn = new Animation();
		turn.setType(AnimType.PIVOT);
		turn.setPivotClips(List.of(new PivotAnimationClip(PivotAnimationClip.getDefaults())));
		// The writer's overload without a file answers the JSON; the path goes top object, anims,
		// first animation, clips, first clip.
		JSONObject clip = (JSONObject) ((List<?>) ((JSONObject) ((List<?>) JsonAnimationWriter.writeAnimationFile(turn).get("anims")).get(0)).get("clips")).get(0);
		assertEquals(Double.POSITIVE_INFINITY, clip.get("maxSpeed"));

		// The panel is built on the event thread of a started app, with no owner, and init loads
		// the idle animation into it.
		startApp();
		Animation rest = idle("rest", file("src/r.fbx", "r"));
		AnimationsPanel panel = onEdt(() -> {
			AnimationsPanel p = new AnimationsPanel(null);
			p.init(rest);
			return p;
		});
		List<guiUnitDoubleField> fields = all(panel).stream().filter(guiUnitDoubleField.class::isInstance).map(guiUnitDoubleField.class::cast).toList();
		// Fields are taken in component order, not only showing ones, since the panel sits in no
		// window: frame offset first, then scale.
		guiUnitDoubleField frame = fields.get(0), scale = fields.get(1);
		// Each case is a field, a text and whether validation accepts it: a frame offset of -1 and
		// a scale of 0 are refused, an offset of 0 and a scale of 0.5 accepted.
		for (Object[] c : new Object[][] { { frame, "-1", false }, { frame, "0", true }, { scale, "0", false }, { scale, "0.5", true } }) {
			boolean valid = onEdt(() -> {
				((guiUnitDoubleField) c[0]).setText((String) c[1]);
				return panel.validateData(false, false);
			});
			// The typed text labels a failing case.
			assertEquals(c[2], valid, c[1].toString());
		}
	}

	@Test
	void directionsExcludeTheirOppositesAndAtLeastOneIsNeeded() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Path lib = emptyLibrary(md);
		Animation walk = new Animation();
		walk.setName("walk");
		walk.setType(AnimType.MOVE);
		walk.setTags(Set.of("walk"));
		// The animation starts with forward as its only direction.
		walk.setDirections(Set.of(AnimDirection.FORWARD));
		PropertySet v = MoveAnimationClip.getDefaults();
		v.set(AAnimationClip.FILE, file("src/walk.fbx", "walk").toString());
		walk.setMoveClips(List.of(new MoveAnimationClip(v)));
		// add can throw IOException, rethrown unchecked so the lambda can still answer the panel.
		AnimationsPanel panel = onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				md.animations.add(walk, true);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
			AnimationsPanel p = new AnimationsPanel(null);
			p.init(walk);
			return p;
		});
		onEdt(() -> {
			guiCheckBox forward = find(panel, guiCheckBox.class, b -> b.getText().equals("Forward")).orElseThrow();
			guiCheckBox left = find(panel, guiCheckBox.class, b -> b.getText().equals("Left")).orElseThrow();
			// Backward is disabled while its opposite, Forward, is checked.
			assertFalse(find(panel, guiCheckBox.class, b -> b.getText().equals("Backward")).orElseThrow().isEnabled());
			left.doClick();
			assertFalse(find(panel, guiCheckBox.class, b -> b.getText().equals("Right")).orElseThrow().isEnabled());
			// Unchecking Forward enables Backward again.
			forward.doClick();
			assertTrue(find(panel, guiCheckBox.class, b -> b.getText().equals("Backward")).orElseThrow().isEnabled());
			left.doClick();
			// With Left unchecked too no direction is left and validation fails; checking Left
			// again makes it pass.
			assertFalse(panel.validateData(false, false));
			left.doClick();
			assertTrue(panel.validateData(false, false));
			// commit stores the panel's choices in the animation, and the library file then holds
			// the single direction.
			panel.commit(walk);
		});
		assertEquals(Set.of(AnimDirection.LEFT), walk.getDirections());
		assertEquals(List.of("left"), anim(lib.resolve("walk.json")).get("dir"));
	}

	@Test
	void theLibraryCopiesEachFileOnceKeepsItsPathsRelativeAndDeletesFilesNoAnimationUses() throws Exception {
		Path data = dir.resolve("data");
		// A library built straight over the data folder, without the app.
		AnimationDB db = new AnimationDB(data.toFile(), "lib");
		// a and b use different files with the same name and content, c a file with the same name
		// but other content, and a2 the same file and name as a.
		Animation a = idle("a", file("one/walk.fbx", "walk")), b = idle("b", file("two/walk.fbx", "walk")), c = idle("c", file("three/walk.fbx", "limp"));
		Animation a2 = idle("a", dir.resolve("one/walk.fbx"));
		for (Animation anim : List.of(a, b, c, a2))
			db.add(anim, true);
		Path lib = db.getAnimDir();
		// A second member named a is renamed a_2.
		assertEquals("a_2", a2.getName());
		// Files with the same name and content share one copy; the same name with other content
		// gets walk_2.fbx.
		try (Stream<Path> s = Files.list(db.getClipDir())) {
			assertEquals(Set.of("walk.fbx", "walk_2.fbx"), s.map(p -> p.getFileName().toString()).collect(java.util.stream.Collectors.toSet()));
		}
		// a, b and a_2 all point at the shared copy, relative to the library.
		for (String name : List.of("a", "b", "a_2"))
			assertEquals("clips/walk.fbx", anim(lib.resolve(name + ".json")).get("path"), name);
		assertEquals("clips/walk_2.fbx", anim(lib.resolve("c.json")).get("path"));

		// the library moved elsewhere still finds its files
		Path moved = dir.resolve("moved");
		Files.move(data, moved);
		// A new library over the moved folder rescans it, and the clip paths resolve against the
		// new place.
		AnimationDB db2 = new AnimationDB(moved.toFile(), "lib");
		db2.scan();
		for (Animation anim : db2.getMembers(Animation.class))
			assertTrue(Files.exists(Path.of(anim.getIdleClip().getPath())), anim.getName());

		Path walk = db2.getClipDir().resolve("walk.fbx");
		// Removing every member but b and c keeps walk.fbx, which b still uses.
		for (Animation anim : db2.getMembers(Animation.class))
			if (!anim.getName().equals("b") && !anim.getName().equals("c"))
				db2.remove(anim);
		assertTrue(Files.exists(walk));
		// Removing b, the last user of walk.fbx, deletes that file and b.json, while walk_2.fbx
		// stays for c.
		db2.remove(db2.getMembers(Animation.class).stream().filter(x -> x.getName().equals("b")).findFirst().orElseThrow());
		assertFalse(Files.exists(walk));
		assertTrue(Files.exists(db2.getClipDir().resolve("walk_2.fbx")));
		assertFalse(Files.exists(db2.getAnimDir().resolve("b.json")));
	}
}
