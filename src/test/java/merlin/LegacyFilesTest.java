/*
 * Builds model objects of older format versions by reflection, writes them as old model files,
 * opens each file through the program's File > Open and checks what the program made of them. A
 * test puts legacy objects straight into the member lists of a MerlinData with put and legacy,
 * then passes it to write with a setup callback. The callback fills the OldFile's swaps, before
 * and customData tables. OldFile writes the old header and renames legacy class descriptors to the
 * names the old version used; it swaps objects as they are written and runs the registered writes
 * in between. open drives the file chooser and waits until the program has the file or shows a
 * dialog. find then fetches the read objects by name on the event thread for the assertions.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.WaitUntilEnd;
import merlin.data.image.BGImage;
import merlin.data.material.Material;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.legacy.v0029.data.egress.geom.EgressScript.EventType;
import merlin.legacy.v0029.data.egress.geom.EgressScript.TimeBasedEvent;
import merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs;
import merlin.legacy.v0147.data.egress.scripting.GotoOccLoc;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Meta;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.value.ConstVariant;
import thunderheadeng.util.value.DiscreteVariant;
import thunderheadeng.util.value.IVariant;
import thunderheadeng.util.value.VariantUtil;

/** Opening model files of older format versions, which the tests write themselves. */
class LegacyFilesTest {
	/**
	 * Each test gets its own temporary directory, so the file that write names after the version
	 * never clashes with another test's file.
	 */
	@TempDir
	Path dir;

	/**
	 * Like Runnable, but may throw IOException, so an action can write to the OldFile.
	 */
	interface IOAction {
		void run() throws IOException;
	}

	/**
	 * Writes a model file of an older version: the header, then the model, whose legacy objects
	 * go under the class names that version used (merlin.legacy.vNNNN.x was merlin.x).
	 */
	static final class OldFile extends ObjectOutputStream {
		/**
		 * The numeric version, kept so replaceObject can tell files that still held the old
		 * profile class (version 25 and below).
		 */
		private final int d_version;
		/** Objects written in place of others. */
		final Map<Object, Object> swaps = new IdentityHashMap<>();
		/** Writes made just before the object is written: what a legacy object wrote after its fields. */
		final Map<Object, IOAction> before = new IdentityHashMap<>();
		/** Legacy classes whose objects wrote data of their own after their fields. */
		final Set<Class<?>> customData = new HashSet<>();

		OldFile(OutputStream out, MerlinIO.Version version) throws IOException {
			// The header goes out before any object and in this order: version number, TECI
			// version, then the version string as a serialized object.
			super(out);
			d_version = version.num;
			// Without this call ObjectOutputStream never calls replaceObject, so no swap, before
			// action or profile replacement would happen.
			enableReplaceObject(true);
			writeInt(version.num);
			writeInt(MerlinIO.TECI_VERSION);
			writeObject(String.valueOf(version.version));
		}

		/**
		 * Called as each object is about to be written; runs the action registered for that
		 * object, then picks what to write in its place.
		 */
		@Override
		protected Object replaceObject(Object obj) throws IOException {
			// Removing the action means it runs at most once. Its bytes land just before the
			// object, which in the stream means right after whatever the previous object wrote.
			IOAction action = before.remove(obj);
			if (action != null)
				action.run();
			// containsKey rather than a null check, so a swap to null writes a null reference;
			// write relies on this for the material library of pre-101 files.
			if (swaps.containsKey(obj))
				return swaps.get(obj);
			// the profiles of files older than VER_0026 are the old ones
			if (d_version <= 25 && obj instanceof OccProfile p)
				return oldProfile(p.getStoredName(), Map.of());
			// For versions above 25, OccProfile is written as itself, like anything else not
			// swapped.
			return obj;
		}

		/**
		 * Writes a class descriptor under its old name. Classes outside merlin.legacy.vNNNN keep
		 * the standard descriptor.
		 */
		@Override
		protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
			String name = oldName(desc.getName());
			if (name.equals(desc.getName())) {
				super.writeClassDescriptor(desc);
				return;
			}
			// Hand-writes the descriptor in the stream's layout: name, serial version UID, flag
			// byte, field count, then each field's type code, name and, for object fields, type
			// signature.
			Class<?> c = desc.forClass();
			writeUTF(name);
			// The UID is that of the legacy class, so the old name carries the UID the legacy
			// class declares.
			writeLong(desc.getSerialVersionUID());
			// A class declaring an instance writeObject, or one a test registered in customData,
			// is flagged SC_WRITE_METHOD. The reader then expects data after its fields up to
			// TC_ENDBLOCKDATA, which the before actions supply.
			boolean custom = customData.contains(c) || Arrays.stream(c.getDeclaredMethods())
					.anyMatch(m -> m.getName().equals("writeObject") && !Modifier.isStatic(m.getModifiers()));
			// SC_SERIALIZABLE is always set, so Externalizable classes are not described here.
			// Enum classes also get SC_ENUM.
			writeByte(ObjectStreamConstants.SC_SERIALIZABLE | (custom ? ObjectStreamConstants.SC_WRITE_METHOD : 0)
					| (c.isEnum() ? ObjectStreamConstants.SC_ENUM : 0));
			ObjectStreamField[] fields = desc.getFields();
			writeShort(fields.length);
			for (ObjectStreamField f : fields) {
				writeByte(f.getTypeCode());
				writeUTF(f.getName());
				// Object field signatures are renamed too and written with writeObject, so
				// repeated signature strings go out as back-references, as the standard writer
				// does.
				if (!f.isPrimitive())
					writeObject(oldName(f.getTypeString()));
			}
		}

		/**
		 * Drops the legacy package part and keeps whichever separator was used.
		 * "merlin.legacy.v0009.EgressRoom" becomes "merlin.EgressRoom", and
		 * "Lmerlin/legacy/v0029/data/egress/geom/SpeedModifier;" becomes
		 * "Lmerlin/data/egress/geom/SpeedModifier;". Names without the pattern come back
		 * unchanged.
		 */
		private static String oldName(String name) {
			return name.replaceAll("merlin([./])legacy[./]v\\d{4}[./]", "merlin$1");
		}
	}

	/** A legacy object with the field values given (name, value, ...), found up its classes. */
	static <T> T legacy(Class<T> type, Object... fieldValues) {
		// Uses the declared constructor with the fewest parameters, which need not be public. Each
		// String parameter gets "" and every other parameter gets null, so the chosen constructor
		// must take only reference types.
		try {
			Constructor<?> ctor = Arrays.stream(type.getDeclaredConstructors()).min(Comparator.comparingInt(Constructor::getParameterCount))
					.orElseThrow();
			ctor.setAccessible(true);
			T obj = type.cast(ctor.newInstance(Arrays.stream(ctor.getParameterTypes()).map(t -> t == String.class ? "" : null).toArray()));
			// Arguments come in name/value pairs. A name is looked up from the class itself
			// upward, and Field.set unboxes values such as 0.5 into primitive fields.
			for (int i = 0; i < fieldValues.length; i += 2)
				field(type, (String) fieldValues[i]).set(obj, fieldValues[i + 1]);
			return obj;
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the first field of that name from the class up through its superclasses, made
	 * accessible. A subclass field hides a superclass field of the same name.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** Puts the objects in the group, as a file holds them (without joining them to the model). */
	@SuppressWarnings("unchecked")
	static void put(Composite<?> group, Object... objs) {
		// Adds straight to the Composite's own member list rather than calling add, so the objects
		// are not joined to the hierarchy and no lock is taken. The list must be modifiable.
		try {
			((List<Object>) field(Composite.class, "d_members").get(group)).addAll(List.of(objs));
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds a version-25 profile whose data map holds the given values plus the name under
	 * PROP_NAME. The name overrides any name among the values.
	 */
	static merlin.legacy.v0025.data.egress.agents.OccProfile oldProfile(String name, Map<Object, Object> values) {
		// The values are copied into a HashMap, so callers may pass an immutable Map.of and the
		// profile still gets a mutable map.
		Map<Object, Object> data = new HashMap<>(values);
		data.put(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_NAME.key, name);
		return legacy(merlin.legacy.v0025.data.egress.agents.OccProfile.class, "d_data", data);
	}

	/**
	 * Writes the model as a file of the version, after setup has said what to write in place of
	 * what; files older than VER_0101 hold the material library after the model.
	 */
	private String write(MerlinData md, MerlinIO.Version version, Consumer<OldFile> setup) throws IOException {
		// The file goes into the test's temporary directory, for example VER_0009.pth.
		String fn = dir.resolve(version.name() + ".pth").toString();
		boolean pre101 = version.isPrior(MerlinIO.Version.VER_0101);
		try (OldFile out = new OldFile(new FileOutputStream(fn), version)) {
			// Setup runs before the material handling below, so a test's own swaps are in place
			// before anything is written.
			setup.accept(out);
			if (pre101) {
				// For pre-101 files the library leaves the hierarchy and every reference to it is
				// written as null. This mutates md, so a model is written only once.
				md.hierarchy.removeFromHierarchy(md.materials);
				out.swaps.put(md.materials, null);
			}
			out.writeObject(md);
			// The materials follow the model in one stream, so a material a room already wrote is
			// written here as a back-reference. The program then reads one shared object, which
			// v0100MaterialsBecomeTodays checks with assertSame.
			if (pre101) {
				out.writeInt(1);
				out.writeObject(new ArrayList<>(md.materials.getMembers()));
			}
		}
		// The stream and file are closed by the try block before the name is returned.
		return fn;
	}

	/** Starts the program and opens the file through File > Open; fails with the message the program shows when it cannot. */
	private static MerlinData open(String fn) {
		// The menu click is queued, the chooser dialog awaited, and the file chosen and approved
		// on the event thread.
		MerlinApp app = startApp();
		clickMenuLater(app, "File", "Open...");
		JDialog chooser = waitForWindow(JDialog.class);
		onEdt(() -> {
			JFileChooser fc = GuiTestUtil.find(chooser, JFileChooser.class, c -> true).orElseThrow();
			fc.setSelectedFile(new File(fn));
			fc.approveSelection();
		});
		// The check yields "" once the program's data has this file name. If another dialog is
		// showing, it yields that dialog's label text, and null while neither holds. A failed open
		// thus fails the assertion with the program's own message.
		assertEquals("", waitFor(() -> fn.equals(app.getData().filename) ? ""
				: Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w != chooser && w.isShowing()).map(GuiTestUtil::labelText)
						.findFirst().orElse(null)));
		return app.getData();
	}

	/**
	 * A flat rectangular room model at height z. The corners need x1 < x2 and y1 < y2, since the
	 * width and height are the differences; rect(0, 0, 5, 4, 0) covers 20 square units.
	 */
	private static Model rect(double x1, double y1, double x2, double y2, double z) {
		return EgressRoom.toModel(new Area(new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1)), z);
	}

	/**
	 * A line segment at constant height z, the form the legacy doors and stairs keep their
	 * attached edges in.
	 */
	private static LineSeg3D seg(double x1, double y1, double x2, double y2, double z) {
		return new LineSeg3D(new Point3d(x1, y1, z), new Point3d(x2, y2, z));
	}

	/**
	 * Searches every nested member of the given type on the event thread and returns the first one
	 * with that exact name. It throws NoSuchElementException when none has it.
	 */
	private static <T> T find(Composite<?> group, Class<T> type, String name) {
		return onEdt(() -> group.flatten(type).stream().filter(o -> ((merlin.data.IMerlinObj) o).getName().equals(name)).findFirst().orElseThrow());
	}

	/** The points are those of the coordinates (x, y, z, ...). */
	private static void assertPoints(Point3d[] pts, double... xyz) {
		// The count check uses integer division, so one or two extra trailing numbers would go
		// unnoticed. Each point must match within 1e-9 in every coordinate.
		assertEquals(xyz.length / 3, pts.length);
		for (int i = 0; i < pts.length; i++)
			assertTrue(pts[i].epsilonEquals(new Point3d(xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2]), 1e-9), pts[i].toString());
	}

	/**
	 * Rooms A and B share the edge x = 5 where door D sits. Stair S runs from B's edge x = 10 at
	 * height 0 to C's edge x = 14 at height 3.
	 */
	@Test
	void v0009RoomsDoorsAndStairsBecomeTodays() throws Exception {
		MerlinData md = new MerlinData();
		put((Composite<?>) md.floors.getMembers().get(0),
				legacy(merlin.legacy.v0009.EgressRoom.class, "d_name", "A", "d_geometry", rect(0, 0, 5, 4, 0)),
				legacy(merlin.legacy.v0009.EgressRoom.class, "d_name", "B", "d_geometry", rect(5, 0, 10, 4, 0), "d_color", Color.RED),
				legacy(merlin.legacy.v0009.EgressRoom.class, "d_name", "C", "d_geometry", rect(14, 0, 18, 4, 3)),
				legacy(merlin.legacy.v0009.EgressDoor.class, "d_name", "D", "d_attachedEdge1", seg(5, 0, 5, 4, 0), "d_attachedEdge2",
						seg(5, 0, 5, 4, 0), "d_tloc", 0.5, "d_width", 1.0),
				legacy(merlin.legacy.v0009.EgressStair.class, "d_name", "S", "d_attachedEdge1", seg(10, 0, 10, 4, 0), "d_attachedEdge2",
						seg(14, 0, 14, 4, 3), "d_tloc", 0.5, "d_width", new UnitDouble(1.2, SI.METER), "d_door1Width",
						new UnitDouble(1.0, SI.METER), "d_rise", new UnitDouble(3, SI.METER), "d_run", new UnitDouble(4, SI.METER),
						"d_visible", false));
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0009, f -> {
		}));
		EgressRoom a = find(opened.floors, EgressRoom.class, "A"), b = find(opened.floors, EgressRoom.class, "B");
		// A is 5 by 4, so 20.
		assertEquals(20.0, a.getArea().getValue(Geometry.AREA_UNIT), 1e-9);
		assertEquals(Color.RED, b.getColor());
		EgressDoor door = find(opened.floors, EgressDoor.class, "D");
		assertEquals(Set.of(a, b), Set.of(door.getRoom1(), door.getRoom2()));
		// The door's two boundary points are the written width, 1.0, apart.
		assertEquals(1.0, door.getBoundary()[0].distance(door.getBoundary()[1]), 1e-9);
		EgressStair stair = find(opened.floors, EgressStair.class, "S");
		assertEquals(3.0, stair.getRise().getValue(SI.METER), 1e-9);
		// With tloc 0.5 and width 1.2 on the 4-long edges, the stair is centred at y = 2 and spans
		// y = 1.4 to 2.6 at both ends, 0 and 3 high.
		assertPoints(stair.getBoundary(), 10, 2.6, 0, 10, 1.4, 0, 14, 1.4, 3, 14, 2.6, 3);
		assertEquals(1.0, stair.getDoor1().getWidth().getValue(SI.METER), 1e-9);
		// v0009 stairs gave only the first door's width, so the second door keeps the shared
		// default width object.
		assertSame(EgressCorridor.DOOR_STAIR_WIDTH, stair.getDoor2().getWidth());
		assertFalse(stair.isVisible());
	}

	@Test
	void v0013GeometryAndBackgroundImagesBecomeTodays() throws Exception {
		// A 4 by 2 PNG really exists on disk, since the background image keeps its file name and
		// its loaded image.
		Path png = dir.resolve("plan.png");
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
		// A translation of 10 along x, stored as the line's local-to-world transform.
		Matrix4d moved = new Matrix4d();
		moved.setIdentity();
		moved.setTranslation(new Vector3d(10, 0, 0));
		MerlinData md = new MerlinData();
		// The line carries its colour and width in old geometry metadata, the plate is a plain
		// filled area, and the image is placed by two image points 8 m apart in the model.
		put(md.sceneGeom,
				legacy(merlin.legacy.v0013.data.geom.LineSeg2d.class, "d_name", "Line", "d_line", new Line2D.Double(0, 0, 3, 4),
						"d_localToWorldXform", moved, "d_meta", legacy(Meta.class, "d_values", new HashMap<>(Map.of(
								merlin.legacy.v0013.data.geom.GeomMeta.COLOR, Color.RED, merlin.legacy.v0013.data.geom.GeomMeta.LINE_WIDTH, 2.0)))),
				legacy(merlin.legacy.v0013.data.geom.FilledShape.class, "d_name", "Plate", "d_area", new Area(new Rectangle2D.Double(0, 0, 2, 1))),
				legacy(merlin.legacy.v0013.data.image.BGImage.class, "d_name", "Plan", "d_filename", png.toString(), "d_image",
						ImageManager.getImage(png.toString(), 4, 0), "d_anchorImage", new Point2d(0, 0), "d_anchorModel",
						new UnitPoint3D(1, 2, 0, SI.METER), "d_aImage", new Point2d(0, 0), "d_bImage", new Point2d(4, 0), "d_distABModel",
						new UnitDouble(8, SI.METER), "d_abAngle", new UnitDouble(0, SI.RADIAN), "d_opacity", 0.5f, "d_enabled", true));
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0013, f -> {
		}));
		ImportedGeom line = find(opened.sceneGeom, ImportedGeom.class, "Line");
		LineSeg seg = (LineSeg) line.getGeom().flatten().getLocalGeom();
		// The line from (0,0) to (3,4) moved by 10 in x reads back from (10,0,0) to (13,4,0).
		assertTrue(seg.p1.epsilonEquals(new Point3d(10, 0, 0), 1e-9) && seg.p2.epsilonEquals(new Point3d(13, 4, 0), 1e-9));
		// The old metadata colour and line width become the first edge properties of the display
		// geometry.
		assertEquals(new IPrimProps.Edge(Color.RED, 2.0, IPrimProps.DEF_STIPPLE, 0), line.getDisplayGeom().props.getProps(0));
		AABox plate = find(opened.sceneGeom, ImportedGeom.class, "Plate").getBounds();
		// The 2 by 1 plate keeps its 2-wide bounds in x.
		assertEquals(2.0, plate.getMax().x - plate.getMin().x, 1e-9);
		BGImage plan = find(opened.sceneGeom, BGImage.class, "Plan");
		assertEquals(0.5f, plan.getOpacity());
		assertEquals(png.toString(), plan.getFilename());
		assertEquals(8.0, plan.getDistABModel().getValue(SI.METER), 1e-9);
		assertTrue(plan.isEnabled());
	}

	@Test
	void v0015StairsBecomeTodays() throws Exception {
		// A v0015 stair gives the second door's width, the colour and a transparency, unlike the
		// v0009 one.
		MerlinData md = new MerlinData();
		put((Composite<?>) md.floors.getMembers().get(0), legacy(merlin.legacy.v0015.data.EgressStair.class, "d_name", "S",
				"d_attachedEdge1", seg(10, 0, 10, 4, 0), "d_attachedEdge2", seg(14, 0, 14, 4, 3), "d_tloc", 0.5, "d_width",
				new UnitDouble(1.2, SI.METER), "d_door2Width", new UnitDouble(0.9, SI.METER), "d_rise", new UnitDouble(3, SI.METER), "d_run",
				new UnitDouble(4, SI.METER), "d_color", Color.BLUE, "d_transparency", 0.25f));
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0015, f -> {
		}));
		EgressStair stair = find(opened.floors, EgressStair.class, "S");
		assertPoints(stair.getBoundary(), 10, 2.6, 0, 10, 1.4, 0, 14, 1.4, 3, 14, 2.6, 3);
		// Here the first door's width is missing, so it is the one left at the shared default.
		assertSame(EgressCorridor.DOOR_STAIR_WIDTH, stair.getDoor1().getWidth());
		assertEquals(0.9, stair.getDoor2().getWidth().getValue(SI.METER), 1e-9);
		assertEquals(4.0, stair.getRun().getValue(SI.METER), 1e-9);
		assertEquals(Color.BLUE, stair.getColor());
		// A transparency of 0.25 reads back as an opacity of 0.75.
		assertEquals(0.75f, stair.getOpacity(), 1e-6);
	}

	@Test
	void v0025ProfilesBecomeTodays() throws Exception {
		// Constant curves, so the read values can be compared with equals.
		ConstantCurve<UnitDouble> speed = new ConstantCurve<>(new UnitDouble(0.8, SI.METER.divide(SI.SECOND)));
		ConstantCurve<UnitDouble> delay = new ConstantCurve<>(new UnitDouble(5, SI.SECOND));
		MerlinData md = new MerlinData();
		// The profile stores its values in a data map under the old property keys; the occupant
		// model is a plain Urn of a name.
		put(md.profiles, oldProfile("Slow", Map.of(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_MAXVEL.key, speed,
				merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_OCCMODEL.key, new Urn<>("BMan0002"),
				merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY.key, delay)));
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0025, f -> {
		}));
		OccProfile slow = find(opened.profiles, OccProfile.class, "Slow");
		// The other properties come back as they were written. The diameter, never written, gets
		// the current default.
		assertEquals(speed, slow.get(OccProfile.PROP_MAXVEL));
		assertEquals(OccProfile.PROP_DIAMETER.defVal, slow.get(OccProfile.PROP_DIAMETER));
		// The old model name "BMan0002" resolves to an avatar resource path.
		assertEquals(new Urn<>(new ResourceAvatar("md5/BMan0002/BMan0002.bea")), slow.get(OccProfile.PROP_OCCMODEL));
		// The initial delay is read back through the old property key.
		assertEquals(delay, slow.retrieveProfileValue(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY, true));
		// Any current profile the model holds is written through replaceObject as an old one
		// carrying only its name. A profile named Default is thus present after reading.
		assertNotNull(find(opened.profiles, OccProfile.class, "Default"));
	}

	@Test
	void v0100MaterialsBecomeTodays() throws Exception {
		MerlinData md = new MerlinData();
		// One material that is both in the library and referenced by the room written with it.
		Material brick = new Material("Brick", null);
		put(md.materials, brick);
		put((Composite<?>) md.floors.getMembers().get(0), legacy(merlin.legacy.v0151.data.egress.geom.EgressRoom.class, "d_name", "A",
				"d_geometry", rect(0, 0, 5, 4, 0), "d_material", brick));
		// VER_0100 is before VER_0101, so write puts the library after the model.
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0100, f -> {
		}));
		Material read = find(opened.materials, Material.class, "Brick");
		assertSame(read, find(opened.floors, EgressRoom.class, "A").getMaterial());
	}

	/** A v0151 room (read from files up to VER_0151) of the model, with its blockages by face group. */
	private static merlin.legacy.v0151.data.egress.geom.EgressRoom oldRoom(String name, Model geometry, Object... fieldValues) {
		// The legacy fields are set first; the name and the geometry then go through setStoredName
		// and the public d_geometry field.
		merlin.legacy.v0151.data.egress.geom.EgressRoom room = legacy(merlin.legacy.v0151.data.egress.geom.EgressRoom.class, fieldValues);
		room.setStoredName(name);
		room.d_geometry = geometry;
		return room;
	}

	/**
	 * The four corners of an axis-aligned rectangle at height 0, in order around the rectangle.
	 */
	private static Point3d[] loop(double x1, double y1, double x2, double y2) {
		return new Point3d[] { new Point3d(x1, y1, 0), new Point3d(x2, y1, 0), new Point3d(x2, y2, 0), new Point3d(x1, y2, 0) };
	}

	private static <T> List<DiscreteVariant.Entry<T>> entries(IVariant<T> v) {
		return VariantUtil.getDiscreteValues(v, true);
	}

	/**
	 * Room A's model has two faces: 0..5 by 0..4, and 5..7 by 0..4 tagged with face group 7, which
	 * the old blockage refers to by d_faceId.
	 */
	@Test
	void v0029BlockagesDoorStatesAndSpeedModifiersBecomeTodays() throws Exception {
		Model geometry = new Model();
		geometry.addFace(List.<Point3d[]> of(loop(0, 0, 5, 4)), 1e-6);
		geometry.addFace(List.<Point3d[]> of(loop(5, 0, 7, 4)), 1e-6).groups = new int[] { 7 };
		// roomSpeed and doorState are current values the legacy fields hold; the setup swaps each
		// for the v0029 object written in its place.
		SpeedModifier roomSpeed = new SpeedModifier(SpeedModifier.Type.FACTOR, new ConstVariant<>(new UnitDouble(1, Unit.ONE)));
		IVariant<Boolean> doorState = new ConstVariant<>(true);
		// The blockage is active from 10 s and then halves speed.
		var a = oldRoom("A", geometry, "d_speedModifier", roomSpeed, "d_blockages", new HashMap<>(Map.of(7,
				legacy(merlin.legacy.v0029.data.egress.geom.EgressBlockage.class, "d_name", "Block", "d_faceId", 7, "d_speedFactor", 0.5,
						"d_timing", new TimeBasedEvent[] { legacy(TimeBasedEvent.class, "type", EventType.BLOCKAGE_ACTIVATE, "time", 10.0) }))));
		var b = oldRoom("B", rect(7, 0, 12, 4, 0));
		// the door's rooms, written as the old rooms
		EgressRoom pa = new EgressRoom("A"), pb = new EgressRoom("B");
		MerlinData md = new MerlinData();
		put((Composite<?>) md.floors.getMembers().get(0), a, b, legacy(merlin.legacy.v0121.data.egress.geom.EgressDoor.class, "d_name", "D",
				"d_attachedEdge1", seg(7, 0, 7, 4, 0), "d_attachedEdge2", seg(7, 0, 7, 4, 0), "d_tloc", 0.5, "d_width", 1.0, "d_comp1", pa,
				"d_comp2", pb, "d_state", doorState));
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0029, f -> {
			// a and b come first in the floor's members, so the door's references become
			// back-references to those same room objects.
			f.swaps.putAll(Map.of(pa, a, pb, b));
			f.swaps.put(roomSpeed, legacy(merlin.legacy.v0029.data.egress.geom.SpeedModifier.class, "type", SpeedModifier.Type.FACTOR, "value",
					new UnitDouble(0.8, Unit.ONE)));
			// The door starts open and is closed by a deactivate event at 30 s.
			f.swaps.put(doorState, legacy(merlin.legacy.v0029.data.egress.geom.EgressState.class, "initState", true, "timing",
					new TimeBasedEvent[] { legacy(TimeBasedEvent.class, "type", EventType.BLOCKAGE_DEACTIVATE, "time", 30.0) }));
		}));
		EgressRoom room = find(opened.floors, EgressRoom.class, "A");
		// Both faces stay in the room, 20 + 8 = 28. The group-7 face loses its group, per the next
		// checks.
		assertEquals(28.0, room.getArea().getValue(Geometry.AREA_UNIT), 1e-9);
		// The swapped-in v0029 modifier gave 0.8, not the 1 of the current object it replaced.
		assertEquals(0.8, VariantUtil.getInitialValue(room.getSpeedModifier().value).getValue(), 1e-9);
		assertTrue(room.getModel().getFaces(7).isEmpty());
		EgressBlockage block = find(opened.blockages, EgressBlockage.class, "Block");
		// The blockage becomes a separate object whose speed factor is 1 from 0 s and 0.5 from its
		// 10 s activation.
		List<DiscreteVariant.Entry<UnitDouble>> factors = entries(block.getSpeedModifier().value);
		assertEquals(List.of(0.0, 10.0), factors.stream().map(e -> e.t).toList());
		assertEquals(List.of(1.0, 0.5), factors.stream().map(e -> e.val.getValue()).toList());
		AABox box = block.getSearchGeom().flatten().getLocalGeom().getBoundingBox(new AABox());
		// Its search geometry is the group-7 face, x from 5 to 7.
		assertEquals(5.0, box.getMin().x, 1e-9);
		assertEquals(7.0, box.getMax().x, 1e-9);
		List<DiscreteVariant.Entry<EgressConnectorState>> states = entries(find(opened.floors, EgressDoor.class, "D").getRawState());
		// The door state is open at 0 s and closed from the 30 s event.
		assertEquals(List.of(0.0, 30.0), states.stream().map(e -> e.t).toList());
		assertTrue(states.get(0).val.open && states.get(1).val.closed);
	}

	@Test
	void v0121CorridorsDoorsAndElevatorDoorsBecomeTodays() throws Exception {
		// Rooms A and B meet at x = 5 where door D is; corridor K spans from B's edge x = 10 to
		// C's edge x = 14, all at height 0.
		var a = oldRoom("A", rect(0, 0, 5, 4, 0));
		var b = oldRoom("B", rect(5, 0, 10, 4, 0));
		EgressRoom pa = new EgressRoom("A"), pb = new EgressRoom("B");
		MerlinData md = new MerlinData();
		put((Composite<?>) md.floors.getMembers().get(0), a, b, oldRoom("C", rect(14, 0, 18, 4, 0)),
				legacy(merlin.legacy.v0121.data.egress.geom.EgressDoor.class, "d_name", "D", "d_attachedEdge1", seg(5, 0, 5, 4, 0),
						"d_attachedEdge2", seg(5, 0, 5, 4, 0), "d_tloc", 0.5, "d_width", 1.0, "d_comp1", pa, "d_comp2", pb, "d_dirVec",
						new Vector2d(1, 0)),
				legacy(merlin.legacy.v0121.data.egress.geom.EgressCorridor.class, "d_name", "K", "d_attachedEdge1",
						new LineSeg(new Point3d(10, 0, 0), new Point3d(10, 4, 0)), "d_attachedEdge2",
						new LineSeg(new Point3d(14, 0, 0), new Point3d(14, 4, 0)), "d_tloc", 0.5, "d_width", new UnitDouble(1.2, SI.METER),
						"d_door1Width", new UnitDouble(1.0, SI.METER)),
				legacy(merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class, "d_name", "E", "d_attachedEdge1", seg(0, 0, 0, 4, 0),
						"d_attachedEdge2", seg(0, 0, 0, 4, 0), "d_tloc", 0.5, "d_width", 1.0, "d_comp1", pa));
		// As in the v0029 test, the door's current rooms are written as the old rooms a and b.
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0121, f -> f.swaps.putAll(Map.of(pa, a, pb, b))));
		EgressDoor door = find(opened.floors, EgressDoor.class, "D");
		assertEquals(Set.of(find(opened.floors, EgressRoom.class, "A"), find(opened.floors, EgressRoom.class, "B")),
				Set.of(door.getRoom1(), door.getRoom2()));
		// The door's old direction vector becomes the opening direction of its first state entry.
		assertEquals(new Vector2d(1, 0), entries(door.getRawState()).get(0).val.openDir);
		EgressCorridor corridor = find(opened.floors, EgressCorridor.class, "K");
		// Width 1.2 centred on the 4-long edges gives y from 1.4 to 2.6, here at height 0 at both
		// ends.
		assertPoints(corridor.getBoundary(), 10, 2.6, 0, 10, 1.4, 0, 14, 1.4, 0, 14, 2.6, 0);
		assertEquals(1.0, corridor.getDoor1().getWidth().getValue(SI.METER), 1e-9);
		// The old corridor had no speed modifier, so it gets the shared default instance.
		assertSame(SpeedModifier.DEFAULT, corridor.getSpeedModifier());
		// An elevator door joined to only one room (comp1) reads back disabled.
		assertFalse(find(opened.floors, ElevatorDoor.class, "E").isEnabled());
	}

	@Test
	void v0147OccupantLocationsBecomeTargetsAndGotoTargetActions() throws Exception {
		// The old location keeps its position and radius under the current OccTarget property
		// keys, and is disabled.
		var location = legacy(merlin.legacy.v0147.data.egress.agents.OccLocObj.class, "d_name", "Seat", "d_enabled", false, "d_props",
				new PropertySet(Map.of(OccTarget.LOCATION.key, new Point3d(1, 2, 0), OccTarget.RADIUS.key, new UnitDouble(0.5, SI.METER))));
		var targets = legacy(merlin.legacy.v0147.data.egress.agents.OccLocObjComp.class);
		put(targets, location);
		Behavior behavior = new Behavior("B");
		// The goto action targets the location object itself and prefers the nearest; the abandon
		// action drops the most recent.
		put(behavior,
				legacy(merlin.legacy.v0147.data.egress.scripting.GotoOccLoc.class, "d_name", "Go", "d_props",
						new PropertySet(Map.of(GotoOccTarget.PROP_TARGETS.key, Set.of(location),
								merlin.legacy.v0147.data.egress.scripting.GotoOccLoc.PROP_CHOICE.key, GotoOccLoc.Choice.NEAREST))),
				legacy(merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs.class, "d_props",
						new PropertySet(Map.of(merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs.WHICH.key, AbandonOccLocs.Which.MOST_RECENT))));
		MerlinData md = new MerlinData();
		put(md.behaviors, behavior);
		// The model's own target group is written as the old group holding the location.
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0147, f -> f.swaps.put(md.occTargets, targets)));
		OccTarget seat = find(opened.occTargets, OccTarget.class, "Seat");
		assertEquals(new Point3d(1, 2, 0), seat.get(OccTarget.LOCATION));
		assertEquals(0.5, seat.get(OccTarget.RADIUS).getValue(SI.METER), 1e-9);
		assertFalse(seat.isEnabled());
		List<IMerlinObj> actions = find(opened.behaviors, Behavior.class, "B").getMembers();
		GotoOccTarget go = (GotoOccTarget) actions.get(0);
		assertEquals("Go", go.getName());
		// The goto action's target set now holds the read target, the same object as in the target
		// group.
		assertEquals(Set.of(seat), go.get(GotoOccTarget.PROP_TARGETS));
		assertEquals(GotoOccTarget.DistancePref.NEAREST, go.get(GotoOccTarget.PROP_DIST_PREF));
		assertEquals(AbandonOccTargets.Which.MOST_RECENT, ((AbandonOccTargets) actions.get(1)).get(AbandonOccTargets.WHICH));
	}

	@Test
	void v0156WaitActionsBecomeTodays() throws Exception {
		// The team goes into the model's team group and into the action's property set, so both
		// references are to one written object.
		AssistedEvacTeam team = new AssistedEvacTeam("Team");
		IWaitUntilSrc until = new IWaitUntilSrc.SimpleWaitUntilSrc(new ConstantCurve<>(new UnitDouble(60, SI.SECOND)));
		Behavior behavior = new Behavior("B");
		// Four old wait actions in order: a fixed wait, a wait on a time source, a wait for the
		// team and a wait until the end.
		put(behavior, legacy(merlin.legacy.v0156.data.egress.scripting.Wait.class, "d_time", new UnitDouble(5, SI.SECOND)),
				legacy(merlin.legacy.v0156.data.egress.scripting.WaitUntil.class, "d_name", "Until", "d_waitUntilSrc", until),
				legacy(merlin.legacy.v0156.data.egress.scripting.WaitForAssistance.class, "d_props",
						new PropertySet(Map.of("WaitForAssistance.TEAMS", Set.of(team)))),
				legacy(merlin.legacy.v0156.data.egress.scripting.WaitUntilEnd.class));
		MerlinData md = new MerlinData();
		put(md.assistedEvacTeams, team);
		put(md.behaviors, behavior);
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0156, f -> {
		}));
		List<IMerlinObj> actions = find(opened.behaviors, Behavior.class, "B").getMembers();
		// The fixed 5 s time becomes a constant curve of 5 s.
		assertEquals(new ConstantCurve<>(new UnitDouble(5, SI.SECOND)), ((Wait) actions.get(0)).getWaitTime());
		assertEquals(until, ((WaitUntil) actions.get(1)).get(WaitUntil.TIME_SOURCE));
		// The team set holds the team read from the model's team group.
		assertEquals(Set.of(find(opened.assistedEvacTeams, AssistedEvacTeam.class, "Team")),
				((WaitForAssistance) actions.get(2)).get(WaitForAssistance.TEAMS));
		assertInstanceOf(WaitUntilEnd.class, actions.get(3));
	}

	/**
	 * Seconds as a UnitDouble, for the elevator times.
	 */
	private static UnitDouble sec(double s) {
		return new UnitDouble(s, SI.SECOND);
	}

	/**
	 * Puts the legacy elevators in the model's elevator group, with a group after them: before
	 * each is followed by the next, the file gets what the elevator wrote after its fields, the
	 * connections of its levels (as the levels given write them).
	 */
	private static void putElevators(MerlinData md, OldFile f, Object[] elevators, List<List<ElevatorRoom>> levels) {
		// The group added after the elevators gives the last elevator a following object, so its
		// action also runs.
		Object[] members = Arrays.copyOf(elevators, elevators.length + 1);
		members[elevators.length] = new GeomComposite<>("Group");
		put(md.elevators, members);
		for (int i = 0; i < elevators.length; i++) {
			List<ElevatorRoom> written = levels.get(i);
			// Flags the elevator's class SC_WRITE_METHOD, so the reader expects the level
			// connections after the fields.
			f.customData.add(elevators[i].getClass());
			// Keyed on the object after elevator i, so the action runs once elevator i's fields,
			// its level members included, are written. Each level writes its topology, then
			// TC_ENDBLOCKDATA ends elevator i's custom data.
			f.before.put(members[i + 1], () -> {
				for (ElevatorRoom level : written)
					level.writeTopology(f);
				f.write(ObjectStreamConstants.TC_ENDBLOCKDATA);
			});
		}
	}

	@Test
	void v0151RoomsWithBlockagesAndElevatorRoomsInV0158ElevatorsBecomeTodays() throws Exception {
		Model geometry = new Model();
		geometry.addFace(List.<Point3d[]> of(loop(0, 0, 5, 4)), 1e-6);
		// The same two faces as the v0029 test: 0..5 by 0..4, and 5..7 by 0..4 tagged with face
		// group 7.
		geometry.addFace(List.<Point3d[]> of(loop(5, 0, 7, 4)), 1e-6).groups = new int[] { 7 };
		MerlinData md = new MerlinData();
		// a room of the model, connections and all, is written as the old room it was
		EgressRoom lobby = new EgressRoom("Lobby", geometry);
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			((Composite<?>) md.floors.getMembers().get(0)).add(lobby);
		}
		// A v0151 blockage already holds a SpeedModifier of factor 0.3 for face group 7.
		var block = legacy(merlin.legacy.v0151.data.egress.geom.EgressBlockage.class, "d_name", "Block", "d_faceId", 7, "d_speedModifier",
				new SpeedModifier(SpeedModifier.Type.FACTOR, new ConstVariant<>(new UnitDouble(0.3, Unit.ONE))));
		var oldLobby = oldRoom("Lobby", geometry, "d_blockages", new HashMap<>(Map.of(7, block)), "d_capacity", new ConstOccCount(20),
				"d_capacityEnabled", true);
		// the levels, written as old elevator rooms
		ElevatorRoom l0 = new ElevatorRoom("Level 0", rect(10, 0, 12, 2, 0), List.of()), l3 = new ElevatorRoom("Level 3", rect(10, 0, 12, 2, 3), List.of());
		var old0 = legacy(merlin.legacy.v0151.data.egress.elevators.ElevatorRoom.class, "d_name", "Level 0", "d_geometry", l0.getModel());
		var old3 = legacy(merlin.legacy.v0151.data.egress.elevators.ElevatorRoom.class, "d_name", "Level 3", "d_geometry", l3.getModel(),
				"d_color", Color.GREEN);
		// The elevator's fields refer to l0 and l3, and the swaps turn each reference into old0 or
		// old3.
		var elevator = legacy(merlin.legacy.v0158.data.egress.elevators.Elevator.class, "d_name", "Elevator", "d_dischargeRoom", l0,
				"d_levelPriority", List.of(l3, l0), "d_openDelay", sec(1), "d_closeDelay", sec(2), "d_roomLevelData", new HashMap<>(Map.of(
						l0, legacy(merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class, "pickupTime", sec(10), "dischargeTime", sec(9),
								"delay", sec(4)),
						l3, legacy(merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class, "pickupTime", sec(12), "dischargeTime", sec(10),
								"delay", sec(4)))));
		// The old levels are the elevator's members, in this order.
		put(elevator, old0, old3);
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0151, f -> {
			f.swaps.putAll(Map.of(lobby, oldLobby, l0, old0, l3, old3));
			// the old room wrote no connections of its own, then the search geometry of each blockage
			f.swaps.put(lobby.get(EgressRoom.PROP_TOPOLOGY), GeomNodeUtil.EMPTY_NODE);
			// Level connections are written in the order l0, l3, matching the members.
			putElevators(md, f, new Object[] { elevator }, List.of(List.of(l0, l3)));
		}));
		EgressRoom room = find(opened.floors, EgressRoom.class, "Lobby");
		// The capacity and its enabled flag come from the old room's own fields.
		assertEquals(20, ((ConstOccCount) room.getCapacity()).getCount());
		assertTrue(room.getCapacityEnabled());
		// As in the v0029 test, the group-7 face leaves the room and the blockage takes it as
		// search geometry, from x = 5.
		assertTrue(room.getModel().getFaces(7).isEmpty());
		EgressBlockage b = find(opened.blockages, EgressBlockage.class, "Block");
		assertEquals(0.3, VariantUtil.getInitialValue(b.getSpeedModifier().value).getValue(), 1e-9);
		assertEquals(5.0, b.getSearchGeom().flatten().getLocalGeom().getBoundingBox(new AABox()).getMin().x, 1e-9);

		Elevator elev = find(opened.elevators, Elevator.class, "Elevator");
		ElevatorRoom level0 = find(opened.elevators, ElevatorRoom.class, "Level 0"), level3 = find(opened.elevators, ElevatorRoom.class, "Level 3");
		// The members come back in the written order, each the same object the fields point to.
		assertEquals(List.of(level0, level3), elev.getMembers());
		assertEquals(3.0, level3.getZ(), 1e-9);
		assertEquals(Color.GREEN, level3.getColor());
		assertSame(level0, elev.getDischargeRoom());
		// The initial room, never written, is the discharge room.
		assertSame(level0, elev.getInitRoom());
		assertEquals(List.of(level3, level0), elev.getRoomPriority());
		// The call distance was never written and comes back as 0.5 m.
		assertEquals(0.5, elev.getCallDistance().getValue(SI.METER), 1e-9);
		assertEquals(2.0, elev.getCloseDelay().getValue(SI.SECOND), 1e-9);
		// the old times held the 7 s of door motion, now the level's open and close times
		assertEquals(3.5, elev.getLevelData(level3).openTime.getValue(SI.SECOND), 1e-9);
		assertEquals(4.0, elev.getLevelData(level3).delay.getValue(SI.SECOND), 1e-9);
		// The timing model gives 5 s for an argument of 3 and 3 s for -3.
		assertEquals(5.0, elev.getTimingModel().getTime(3.0), 1e-9);
		assertEquals(3.0, elev.getTimingModel().getTime(-3.0), 1e-9);
	}

	@Test
	void v0160ElevatorsKeepTheirTimingAndOlderLevelDataGetsTheDefault() throws Exception {
		// Names ending in 3 are at height 3, the others at 0; N0 and N3 belong to elevator New, O0
		// and O3 to Old.
		List<ElevatorRoom> levels = new ArrayList<>();
		for (String name : List.of("N0", "N3", "O0", "O3"))
			levels.add(new ElevatorRoom(name, rect(10, 0, 12, 2, name.endsWith("3") ? 3 : 0), List.of()));
		var timing = new merlin.legacy.v0160.data.egress.elevators.ITimingModel.AccelModel(1.0, 2.0);
		// LinkedHashMap keeps the levels in the order they were added.
		Map<ElevatorRoom, Object> newData = new LinkedHashMap<>(), oldData = new LinkedHashMap<>();
		// New's level data uses the full constructor, with the 1.0/2.0 acceleration model.
		for (ElevatorRoom level : levels.subList(0, 2))
			newData.put(level, new merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData(sec(2), sec(2), sec(0), sec(0), sec(1), timing));
		// level data of an older version: no open and close times, no timing model
		for (ElevatorRoom level : levels.subList(2, 4))
			oldData.put(level, legacy(merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData.class, "pickupTime", sec(10),
					"dischargeTime", sec(10), "delay", sec(1)));
		Object[] elevators = { legacy(merlin.legacy.v0160.data.egress.elevators.Elevator.class, "d_name", "New", "d_type", ElevatorType.STANDARD,
				"d_dischargeRoom", levels.get(0), "d_levelPriority", List.copyOf(levels.subList(0, 2)), "d_roomLevelData", newData),
				legacy(merlin.legacy.v0160.data.egress.elevators.Elevator.class, "d_name", "Old", "d_type", ElevatorType.EVAC, "d_dischargeRoom",
						levels.get(2), "d_levelPriority", List.copyOf(levels.subList(2, 4)), "d_roomLevelData", oldData) };
		// These levels are today's class and written unchanged, so no swaps are needed here.
		put((Composite<?>) elevators[0], levels.get(0), levels.get(1));
		put((Composite<?>) elevators[1], levels.get(2), levels.get(3));
		MerlinData md = new MerlinData();
		MerlinData opened = open(write(md, MerlinIO.Version.VER_0160,
				f -> putElevators(md, f, elevators, List.of(levels.subList(0, 2), levels.subList(2, 4)))));
		Elevator elev = find(opened.elevators, Elevator.class, "New");
		assertEquals(ElevatorType.STANDARD, elev.getType());
		// The v0160 acceleration model becomes the current one with the same two numbers.
		assertEquals(new IElevatorTimingModel.AccelModel(1.0, 2.0), elev.getTimingModel());
		assertEquals(2.0, elev.getLevelData(find(opened.elevators, ElevatorRoom.class, "N3")).openTime.getValue(SI.SECOND), 1e-9);
		Elevator old = find(opened.elevators, Elevator.class, "Old");
		// Without a timing model in its level data, Old gets the default model.
		assertEquals(IElevatorTimingModel.DEF_MODEL, old.getTimingModel());
		// Its open time comes out as 3.5 s.
		assertEquals(3.5, old.getLevelData(find(opened.elevators, ElevatorRoom.class, "O3")).openTime.getValue(SI.SECOND), 1e-9);
	}
}
