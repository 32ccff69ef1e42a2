/*
 * GUI and rule tests for the occupant features of the Merlin app, driven through its Swing windows
 * as a user would drive them, plus direct checks of sampling, range checks, flow-rate totals and
 * overlap detection. The tests follow one pattern. Any action that opens a modal dialog is posted
 * with invokeLater or clickLater, so the test thread is not held by the dialog. waitFor then polls
 * until the dialog or the expected model state appears, and reads or writes of Swing components go
 * through onEdt. Model objects are added under md.lockWrite(). The private helpers find editors by
 * their row label, enter text into formatted fields, find dialogs and set distribution
 * percentages.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.AddObject;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.SimParams;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.geom.AgentOverlapDetector;
import merlin.gui.AETeamsChooser;
import merlin.gui.AvatarChooser;
import merlin.gui.AvatarEditor;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.NewDlg;
import merlin.gui.ObjChoiceEditor;
import merlin.gui.ObjSources;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.OccGroupsPanel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.PlanView;
import merlin.gui.ProfilesDlg;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.NumberVarEditor;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.framework.ObjSource;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.value.VariantUtil;

class OccupantTest {
	/**
	 * JUnit makes a fresh temporary directory for each test. It holds the models written by
	 * saveAndOpen and the model file that the avatar import reads.
	 */
	@TempDir
	Path dir;

	/** Clicks the plan at the model points with the tool. */
	private static void clicks(MerlinApp app, PlanView.Tool tool, double... xy) {
		// xy holds x,y pairs in model units, so ROOM with 0,0,6,4 gives two clicks, at (0,0) and
		// (6,4), the corners of one room. With an odd count, xy[i + 1] would run past the end.
		PlanView plan = plan(app);
		// The tool is set on the event thread before any click, so every click in the loop goes to
		// that tool.
		onEdt(() -> plan.setTool(tool));
		for (int i = 0; i < xy.length; i += 2)
			click(plan, xy[i], xy[i + 1]);
	}

	/** The editor that follows the label of the property in its row. */
	private static Component editorOf(Container root, String label) {
		// The lookup is kept in a Supplier so it can run in place when the caller is already on
		// the event thread, as when editorOf is called inside an onEdt block. Otherwise it is
		// handed to onEdt.
		Supplier<Component> get = () -> {
			// Only showing components count, and their text is trimmed and compared exactly. So
			// "Speed:" matches " Speed: " but not "Max Speed:", and a hidden panel with the same
			// label is passed over.
			Predicate<JComponent> named = w -> w.isShowing() && labelText(w).trim().equals(label);
			// A WrappedComp label is tried first and a plain JLabel second. If neither is found,
			// the test fails with an AssertionError naming the label.
			JComponent lbl = find(root, WrappedComp.class, named::test).map(JComponent.class::cast)
					.or(() -> find(root, JLabel.class, named::test)).orElseThrow(() -> new AssertionError(label));
			// The editor is taken to be the next sibling of the label in the same parent
			// container.
			Container row = lbl.getParent();
			// The loop stops one short of the end so that i + 1 is always a valid index. A label
			// that is the last child falls through to the AssertionError below.
			for (int i = 0; i < row.getComponentCount() - 1; i++)
				if (row.getComponent(i) == lbl)
					return row.getComponent(i + 1);
			throw new AssertionError(label);
		};
		return SwingUtilities.isEventDispatchThread() ? get.get() : onEdt(get);
	}

	/** Enters the text in the first showing formatted field below the component, as the user does. */
	private static void enter(Component c, int ix, String text) {
		onEdt(() -> {
			// all(c) walks the components below c. Among the showing formatted fields, ix picks
			// the n-th, so ix 1 in the uniform-curve dialog is its second field. Fewer than ix + 1
			// fields makes orElseThrow fail.
			JFormattedTextField f = all(c).stream().filter(x -> x instanceof JFormattedTextField && x.isShowing()).map(JFormattedTextField.class::cast)
					.skip(ix).findFirst().orElseThrow();
			// setText alone leaves the field's value unchanged. commitEdit parses the text into
			// the value, as pressing Enter would, and text the formatter rejects turns into a test
			// failure here.
			f.setText(text);
			try {
				f.commitEdit();
			}
			catch (ParseException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A showing dialog that passes the test. */
	private static JDialog dialog(Predicate<JDialog> test) {
		// The open windows are scanned on each poll, and the first showing JDialog the predicate
		// accepts is returned. A null result is how the lambdas passed to waitFor signal that
		// nothing has matched yet.
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && test.test(d))
					return d;
			return null;
		});
	}

	/** Gives the objects of the distribution editor the percentages, in its dialog. */
	private static void percentages(Component distEditor, double... percent) {
		// editValue opens a modal dialog, so it is posted instead of being called. The dialog is
		// then recognised as the first showing dialog that contains a JTable.
		SwingUtilities.invokeLater(((DistributionEditor<?>) distEditor)::editValue);
		JDialog dlg = dialog(d -> find(d, JTable.class, t -> true).isPresent());
		onEdt(() -> {
			JTable table = find(dlg, JTable.class, t -> true).orElseThrow();
			// Row i of the table is the i-th object of the distribution, and column 1 holds its
			// percentage. So 50.0, 50.0 splits the first two objects evenly.
			for (int i = 0; i < percent.length; i++)
				table.setValueAt(percent[i], i, 1);
		});
		clickLater(dlg, "OK");
		// Waiting until the dialog is closed ensures that OK has been applied before the caller
		// reads the model.
		waitFor(() -> dlg.isShowing() ? null : true);
	}

	private static OccProfile profile(MerlinData md, String name) {
		// Profiles are matched by exact name, and null is returned when none matches. This lets
		// waitFor keep polling for a new profile, or wait for a deleted one to disappear.
		return md.profiles.flatten(OccProfile.class).stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	@Test
	void editProfilesMakesRenamesAndDeletesProfilesAndSetsTheirValues() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clickMenuLater(app, "Model", "Edit Profiles...");
		ProfilesDlg dlg = waitForWindow(ProfilesDlg.class);
		clickLater(dlg, "New...");
		NewDlg<?> nd = waitForWindow(NewDlg.class);
		onEdt(() -> find(nd, JTextField.class, f -> true).orElseThrow().setText("Walker"));
		clickLater(nd, "OK");
		// The new profile shows up in md.profiles only after the NewDlg closes, so this polls for
		// it by name.
		OccProfile walker = waitFor(() -> profile(md, "Walker"));
		// The editors below belong to the selected profile, so the test waits until the dialog has
		// selected the new one.
		waitFor(() -> dlg.getSelected() == walker ? true : null);

		enter(editorOf(dlg, "Speed:"), 0, "1.5");
		Component width = editorOf(dlg, "Shoulder Width:");
		JComboBox<?> kind = onEdt(() -> find(width, JComboBox.class, c -> true).orElseThrow());
		// Picking UniformCurve as the kind opens a modal dialog titled after the property, so the
		// selection is posted rather than run on the EDT through onEdt.
		SwingUtilities.invokeLater(() -> kind.setSelectedItem(UniformCurve.class));
		JDialog uniform = dialog(d -> "Shoulder Width".equals(d.getTitle()));
		// The first field of the uniform dialog is the minimum (0.4) and the second is the maximum
		// (0.5), which is checked below.
		enter(uniform, 0, "0.4");
		enter(uniform, 1, "0.5");
		clickLater(uniform, "OK");
		waitFor(() -> uniform.isShowing() ? null : true);
		// The first vehicle shape in the model is used as the wheelchair shape.
		VehicleShape chair = onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
		ObjChoiceEditor<?> shape = (ObjChoiceEditor<?>) editorOf(dlg, "Shape:");
		onEdt(() -> shape.getCombo().setSelectedItem(chair));
		AbstractButton colorBtn = onEdt(() -> find(editorOf(dlg, "Color:"), AbstractButton.class, b -> true).orElseThrow());
		SwingUtilities.invokeLater(colorBtn::doClick);
		JDialog colors = dialog(d -> find(d, JColorChooser.class, c -> true).isPresent());
		onEdt(() -> find(colors, JColorChooser.class, c -> true).orElseThrow().setColor(Color.ORANGE));
		clickLater(colors, "OK");
		Component avatar = editorOf(dlg, "3D Model:");
		AbstractButton avatarBtn = onEdt(() -> find(avatar, AbstractButton.class, b -> true).orElseThrow());
		SwingUtilities.invokeLater(avatarBtn::doClick);
		AvatarChooser chooser = waitForWindow(AvatarChooser.class);
		// The chooser shows an entry under IAvatar.HIDDEN_NAME. Choosing it stores an urn holding
		// a single null, as the last assertion below checks.
		clickLater(chooser, IAvatar.HIDDEN_NAME);
		clickLater(chooser, "OK");
		waitFor(() -> chooser.isShowing() ? null : true);
		clickLater(dlg, "OK");
		waitFor(() -> dlg.isShowing() ? null : true);

		// Speed 1.5 is stored as a constant curve, in the unit of the minimum of the property's
		// default value.
		assertEquals(new ConstantCurve<>(new UnitDouble(1.5, OccProfile.PROP_MAXVEL.getDefaultVal().getMin().getUnit())), walker.get(OccProfile.PROP_MAXVEL));
		// Only the maximum of the uniform curve is compared, within 1e-9.
		assertTrue(walker.get(OccProfile.PROP_DIAMETER) instanceof UniformCurve u && Math.abs(u.getMax().getValue() - 0.5) < 1e-9);
		assertSame(chair, walker.get(OccProfile.PROP_VEHICLE_SHAPE));
		assertEquals(Color.ORANGE, OccProfile.toColor(walker.get(OccProfile.PROP_COLOR)));
		assertEquals(new Urn<IAvatar>(Collections.singletonList(null)), walker.get(OccProfile.PROP_OCCMODEL));

		clickMenuLater(app, "Model", "Edit Profiles...");
		ProfilesDlg again = waitForWindow(ProfilesDlg.class);
		onEdt(() -> again.getList().select(walker));
		clickLater(again, "Rename...");
		// The rename prompt must not be the profiles dialog itself. It is recognised by its "New
		// name of Walker" text.
		JDialog rename = dialog(d -> d != again && labelText(d).contains("New name of Walker"));
		onEdt(() -> find(rename, JTextField.class, f -> true).orElseThrow().setText("Runner"));
		clickLater(rename, "OK");
		// Renaming changes the existing profile object in place, so the walker reference sees the
		// new name.
		waitFor(() -> "Runner".equals(walker.getName()) ? true : null);
		clickLater(again, "Delete");
		waitFor(() -> profile(md, "Runner") == null ? true : null);
		clickLater(again, "Cancel");
	}

	@Test
	void theOccupantToolPlacesOccupantsInRoomsAndAsksBeforeAnOverlap() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// This draws a 6 by 4 room from (0,0) to (6,4). The occupant clicks below are judged
		// against it.
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		EgressRoom room = waitFor(() -> md.floors.flatten(EgressRoom.class).stream().findFirst().orElse(null));
		clicks(app, PlanView.Tool.OCCUPANT, 2, 2);
		EgressAgent first = waitFor(() -> md.agents.flatten(EgressAgent.class).stream().findFirst().orElse(null));
		// A placed occupant gets the first profile, the first behavior and the room under the
		// click.
		assertSame(md.profiles.flatten(OccProfile.class).iterator().next(), first.getProfile());
		assertSame(md.behaviors.flatten(Behavior.class).iterator().next(), first.get(EgressAgent.BEHAVIOR));
		assertSame(room, first.getRoom());
		// Picking the plan at the placed point returns that occupant.
		assertSame(first, onEdt(() -> plan(app).pick(new Point3d(2, 2, 0))));

		// outside the rooms: refused
		clicks(app, PlanView.Tool.OCCUPANT, 8, 2);
		clickLater(dialog(d -> labelText(d).contains("inside rooms")), "OK");
		// over the first: asked, and placed only when the user agrees
		clicks(app, PlanView.Tool.OCCUPANT, 2.2, 2);
		JDialog ask = dialog(d -> labelText(d).contains("overlaps " + first.getName()));
		clickLater(ask, "No");
		waitFor(() -> ask.isShowing() ? null : true);
		// Answering No leaves exactly one occupant.
		assertEquals(1, onEdt(() -> md.agents.size()));
		clicks(app, PlanView.Tool.OCCUPANT, 2.2, 2);
		clickLater(dialog(d -> labelText(d).contains("overlaps " + first.getName())), "Yes");
		waitFor(() -> md.agents.flatten(EgressAgent.class).size() == 2 ? true : null);
	}

	@Test
	void occupantSourcesAreDrawnOrMadeOnRoomsAndDoorsAndEditedInThePropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		// The second room shares the wall at x = 6 with the first, and the door is placed on that
		// wall at (6,2).
		clicks(app, PlanView.Tool.ROOM, 6, 0, 10, 4);
		clicks(app, PlanView.Tool.DOOR, 6, 2);
		EgressDoor door = waitFor(() -> md.floors.flatten(EgressDoor.class).stream().findFirst().orElse(null));
		EgressRoom[] rooms = onEdt(() -> md.floors.flatten(EgressRoom.class).toArray(new EgressRoom[0]));
		clicks(app, PlanView.Tool.OCC_SOURCE, 1, 1, 3, 3);
		OccSourceObj region = waitFor(() -> md.occSources.flatten(OccSourceObj.class).stream().findFirst().orElse(null));
		assertEquals(OccSourceObj.OccSourceType.REGION, region.getType());
		// A dragged source spans the drag in plan and rises from 0 to 2 in z. The boxes are
		// compared through toString.
		assertEquals(new AABox(new Point3d(1, 1, 0), new Point3d(3, 3, 2)).toString(), region.getBounds().toString());
		onEdt(() -> md.selection.set(rooms[1], door));
		// Selecting a room and a door gives one new source for each, so with the region source the
		// count becomes 3.
		clickMenuLater(app, "Model", "New Occupant Source on Selection");
		waitFor(() -> md.occSources.size() == 3 ? true : null);
		OccSourceObj onRoom = onEdt(() -> md.occSources.flatten(OccSourceObj.class).stream().filter(o -> o.getComponent() == rooms[1]).findFirst().orElseThrow());
		assertTrue(onEdt(() -> md.occSources.flatten(OccSourceObj.class).stream().anyMatch(o -> o.getComponent() == door)));

		OccProfile slow = new OccProfile();
		OccGroupTypeObj family = new OccGroupTypeObj("Family");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// A second profile and a group template are added so the distributions below have
				// two entries each.
				AddObject.add(md, md.profiles, md.profiles.size(), slow);
				AddObject.add(md, md.occGroupTypes, 0, family);
			}
			// Selecting the region makes the main frame's property panel show its properties.
			md.selection.set(region);
		});
		Window frame = app.getMainFrame();
		enter(editorOf(frame, "Flow Rate:"), 0, "2");
		waitFor(() -> new ConstFunction1d(new UnitDouble(2.0, OccSourceObj.FLOWRATE_UNIT)).equals(region.get(OccSourceObj.PROP_FLOW_RATE)) ? true : null);
		JComboBox<?> kinds = onEdt(() -> find(editorOf(frame, "Flow Rate:"), JComboBox.class, c -> true).orElseThrow());
		// The fourth kind in the flow-rate combo opens its own dialog. Accepting that dialog
		// leaves a RandomizedImpulseFunction1d, which is checked next.
		SwingUtilities.invokeLater(() -> kinds.setSelectedIndex(3));
		// d -> true accepts any showing dialog, here the one opened by the kind change.
		clickLater(dialog(d -> true), "OK");
		waitFor(() -> region.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d ? true : null);
		JComboBox<?> enforce = (JComboBox<?>) editorOf(frame, "Enforce Flow Rate:");
		onEdt(() -> enforce.setSelectedItem(true));
		JComboBox<?> emit = (JComboBox<?>) editorOf(frame, "Emit at Max. Velocity:");
		onEdt(() -> emit.setSelectedItem(false));
		// The rows are the default profile and the new slow profile at 50 percent each, which is
		// stored as a weight of 0.5.
		percentages(editorOf(frame, "Profile:"), 50.0, 50.0);
		// half not in groups, half in groups of the template
		percentages(editorOf(frame, "Movement Group Template:"), 50.0, 50.0);
		guiMultiStateCheckBox orient = onEdt(() -> find(frame, guiMultiStateCheckBox.class, c -> c.getText().equals("Initial Orient:")).orElseThrow());
		// a new source has its own initial orientation; unchecked, its occupants take their profile's
		SwingUtilities.invokeLater(orient::doClick);
		// Clicking the checkbox clears the source's own initial orientation, so the profile's
		// value applies.
		waitFor(() -> region.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT) ? null : true);
		// This waits until both percentage dialogs have been applied before the assertions run.
		waitFor(() -> region.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().size() == 2 ? true : null);
		assertEquals(new Urn<>(true), region.get(OccSourceObj.PROP_ENFORCE_FLOWRATE));
		assertEquals(new Urn<>(false), region.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL));
		assertEquals(0.5, region.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().get(slow), 1e-9);
		// The two template weights belong to NO_GROUP_TYPE and Family. Family's share is why
		// isGrouped is true.
		assertEquals(Set.of(md.occGroupTypes.NO_GROUP_TYPE, family), region.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights().keySet());
		assertTrue(region.isGrouped(md));

		// the component of a source made on a room is chosen among the rooms and doors
		onEdt(() -> md.selection.set(onRoom));
		JEditorPane link = onEdt(() -> find(editorOf(frame, "Component:"), JEditorPane.class, c -> true).orElseThrow());
		// Activating the link in the Component editor opens the "Select Component" chooser. The
		// event is posted because the chooser is modal.
		SwingUtilities.invokeLater(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "blank")));
		JDialog choose = dialog(d -> "Select Component".equals(d.getTitle()));
		onEdt(() -> find(choose, JList.class, l -> true).orElseThrow().setSelectedValue(rooms[0], false));
		clickLater(choose, "OK");
		// A source made on the second room can be moved to the first room through the chooser.
		waitFor(() -> onRoom.getComponent() == rooms[0] ? true : null);
	}

	@Test
	void modelsWithOccupantObjectsSurviveSaveAndOpen() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		clicks(app, PlanView.Tool.OCCUPANT, 2, 2);
		clicks(app, PlanView.Tool.OCC_TARGET, 4, 2);
		clicks(app, PlanView.Tool.OCC_SOURCE, 1, 1, 3, 3);
		waitFor(() -> md.occSources.size() == 1 ? true : null);
		OccProfile walker = new OccProfile();
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				// The walker profile gets a vehicle shape, a pure-green color given as
				// Point3f(0,1,0), and becomes the profile of both the source and the occupant.
				walker.set(OccProfile.PROP_VEHICLE_SHAPE, md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
				walker.set(OccProfile.PROP_COLOR, new javax.vecmath.Point3f(0, 1, 0));
				AddObject.add(md, md.profiles, md.profiles.size(), walker);
				AddObject.add(md, md.assistedEvacTeams, 0, new AssistedEvacTeam("Nurses"));
				AddObject.add(md, md.occGroupTypes, 0, new OccGroupTypeObj("Family"));
				md.occSources.flatten(OccSourceObj.class).iterator().next().set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(walker));
				md.agents.flatten(EgressAgent.class).iterator().next().set(EgressAgent.PROFILE, walker);
			}
		});
		// This saves to a file in the temporary directory and reads it back into the same app.
		saveAndOpen(app, dir.resolve("occ.pth").toString());
		// the built-in objects are not made again beside the ones read
		assertEquals(2, onEdt(() -> md.profiles.flatten(OccProfile.class).size()));
		assertEquals(1, onEdt(() -> md.behaviors.flatten(Behavior.class).size()));
		assertEquals(2, onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).size()));
		OccProfile prof = onEdt(() -> profile(md, walker.getName()));
		// The color stored as Point3f(0,1,0) comes back as Color.GREEN.
		assertEquals(Color.GREEN, OccProfile.toColor(prof.get(OccProfile.PROP_COLOR)));
		assertEquals("Default Wheelchair", prof.get(OccProfile.PROP_VEHICLE_SHAPE).getName());
		EgressAgent agent = onEdt(() -> md.agents.flatten(EgressAgent.class).iterator().next());
		// assertSame shows that the occupant refers to the profile object read from the file, not
		// to a separate copy.
		assertSame(prof, agent.getProfile());
		assertSame(md.behaviors.flatten(Behavior.class).iterator().next(), agent.get(EgressAgent.BEHAVIOR));
		assertNotNull(agent.getRoom());
		// The target at (4,2) lies inside the room, so after reading it still has its room.
		assertNotNull(onEdt(() -> md.occTargets.flatten(OccTarget.class).iterator().next().getRoom()));
		assertEquals(new Urn<>(prof), onEdt(() -> md.occSources.flatten(OccSourceObj.class).iterator().next().get(OccSourceObj.PROP_PROFILE_DIST)));
		assertEquals("Nurses", onEdt(() -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).iterator().next().getName()));
		assertEquals("Family", onEdt(() -> md.occGroupTypes.flatten(OccGroupTypeObj.class).iterator().next().getName()));
	}

	@Test
	void occupantTargetsArePlacedInTheRoomUnderTheClickAndPickedByTheTargetsChooser() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		// The first target, at (2,2), is inside the 0..6 room, and the second, at (8,2), is
		// outside it, so it has no room.
		clicks(app, PlanView.Tool.OCC_TARGET, 2, 2, 8, 2);
		waitFor(() -> md.occTargets.size() == 2 ? true : null);
		OccTarget[] targets = onEdt(() -> md.occTargets.flatten(OccTarget.class).toArray(new OccTarget[0]));
		assertSame(onEdt(() -> md.floors.flatten(EgressRoom.class).iterator().next()), targets[0].getRoom());
		assertNull(targets[1].getRoom());
		OccTargetsChooser chooser = onEdt(() -> new OccTargetsChooser(md));
		// edit opens a modal dialog, so it is posted. The dialog lists targets as buttons named
		// after them.
		SwingUtilities.invokeLater(chooser::edit);
		JDialog dlg = dialog(d -> d.getTitle().equals("Choose Occupant Targets"));
		clickLater(dlg, targets[1].getName());
		clickLater(dlg, "OK");
		// Clicking the second target's name leaves exactly that target chosen.
		waitFor(() -> chooser.getObjs().equals(Set.of(targets[1])) ? true : null);
	}

	@Test
	void aVehicleShapeChosenAsAProfilesShapeGivesItsBodyAndAssistantsOutline() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccProfile prof = onEdt(() -> md.profiles.flatten(OccProfile.class).iterator().next());
		VehicleShape chair = onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
		// Selecting the profile makes the main frame's property panel show its Shape row.
		onEdt(() -> md.selection.set(prof));
		ObjChoiceEditor<?> shape = (ObjChoiceEditor<?>) editorOf(app.getMainFrame(), "Shape:");
		onEdt(() -> shape.getCombo().setSelectedItem(chair));
		waitFor(() -> prof.get(OccProfile.PROP_VEHICLE_SHAPE) == chair ? true : null);
		// PROP_SHAPE is derived from the vehicle shape: choosing one makes the shape a polygon.
		OccProfile.OccShape occShape = prof.get(OccProfile.PROP_SHAPE);
		assertEquals(VehicleShape.ShapeType.POLYGON, occShape.type);
		// the outline takes in the places of the assistants, turned and moved with the vehicle
		Point3d at = new Point3d(5, 1, 0);
		// With the chair at (5,1) and turned a quarter turn, every place for an assistant is also
		// a point of its outline.
		assertTrue(List.of(chair.getOuterPoints(at, Math.PI / 2)).containsAll(List.of(chair.getAttachedPositions(at, Math.PI / 2))));
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// The outline at the origin with no turn gives the y extent, max y minus min y, which must
		// equal the shape's width.
		for (Point3d p : chair.getOuterPoints(new Point3d(), 0)) {
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}
		assertEquals(maxY - minY, occShape.getWidth().getValue(), 1e-9);
		// back to a cylinder of the shoulder width
		onEdt(() -> shape.getCombo().setSelectedItem(null));
		waitFor(() -> prof.get(OccProfile.PROP_VEHICLE_SHAPE) == null ? true : null);
		assertEquals(VehicleShape.ShapeType.CYLINDER, prof.get(OccProfile.PROP_SHAPE).type);
		// the shape chosen in the tree shows its Name and Description rows once
		onEdt(() -> md.selection.set(chair));
		assertEquals(List.of("Name:", "Description:"), waitFor(() -> {
			List<String> rows = all(app.getMainFrame()).stream().filter(c -> c instanceof JLabel l && List.of("Name:", "Description:").contains(l.getText()))
					.map(c -> ((JLabel) c).getText()).toList();
			// This waits until the Description row exists. The rows then must be exactly one Name
			// and one Description, in that order.
			return rows.contains("Description:") ? rows : null;
		}));
	}

	@Test
	void theAvatarChooserListsTheModelsOfTheAvatarFoldersAndImportsModelFiles() throws Exception {
		MerlinApp app = startApp();
		// The first directory returned for user-owned occupant avatars gets the test's own
		// folders, which the finally block removes.
		File userDir = ResourceAvatar.getAvatarDirs(true, ResourceAvatar.Type.OCCUPANT).get(0);
		File walker = new File(userDir, "Walker6");
		File imported = new File(userDir, "Runner6");
		try {
			walker.mkdirs();
			// A model folder holds a JSON file named after the folder, here just "{}", and a
			// preview.png. The image is 50 wide and 100 high, so the width read back below can be
			// told apart from the height.
			Files.writeString(new File(walker, "Walker6.json").toPath(), "{}");
			ImageIO.write(new BufferedImage(50, 100, BufferedImage.TYPE_INT_ARGB), "png", new File(walker, "preview.png"));
			clickMenuLater(app, "Model", "Edit Profiles...");
			ProfilesDlg dlg = waitForWindow(ProfilesDlg.class);
			Component avatar = editorOf(dlg, "3D Model:");
			// The button is found on the event thread, and its click is posted because it opens
			// the modal chooser.
			SwingUtilities.invokeLater(onEdt(() -> find(avatar, AbstractButton.class, b -> true).orElseThrow())::doClick);
			AvatarChooser chooser = waitForWindow(AvatarChooser.class);
			assertTrue(onEdt(() -> chooser.getButtonFromName("Walker6") != null));
			// The sorted list of available occupant avatars must include the new folder, with its
			// preview image.
			IAvatar listed = onEdt(() -> AvatarChooser.getSortedAvailableAvatars(ResourceAvatar.Type.OCCUPANT, false).stream()
					.filter(a -> a.getName().equals("Walker6")).findFirst().orElseThrow());
			assertEquals(50, listed.getPreviewImage().getWidth(null));

			Path model = Files.writeString(dir.resolve("Runner6.fbx"), "model");
			clickLater(chooser, "Import...");
			JDialog files = dialog(d -> find(d, JFileChooser.class, c -> true).isPresent());
			onEdt(() -> {
				JFileChooser fc = find(files, JFileChooser.class, c -> true).orElseThrow();
				fc.setSelectedFile(model.toFile());
				// approveSelection closes the file chooser with the chosen file, as pressing its
				// approve button would.
				fc.approveSelection();
			});
			clickLater(dialog(d -> "Import Successful".equals(d.getTitle())), "OK");
			waitFor(() -> chooser.getButtonFromName("Runner6") != null ? true : null);
			// The import makes a Runner6 folder in the user directory. It holds a copy of the
			// model file, a JSON pointing at it by relative path, and a preview image.
			assertEquals("model", Files.readString(new File(imported, "Runner6.fbx").toPath()));
			assertTrue(Files.readString(new File(imported, "Runner6.json").toPath()).contains("\"path\":\"Runner6.fbx\""));
			assertTrue(new File(imported, "preview.png").isFile());
			clickLater(chooser, "Cancel");
			clickLater(dlg, "Cancel");
		}
		finally {
			// The files directly inside each test folder are removed, then the folder itself.
			// listFiles is null when a folder was never made, so that case skips straight to the
			// delete.
			for (File d : new File[] { walker, imported }) {
				File[] fs = d.listFiles();
				if (fs != null)
					for (File f : fs)
						f.delete();
				d.delete();
			}
		}
	}

	/** Model > Movement Group Templates..., New... named Family; answers the dialog (the new template opens in a dialog of its own). */
	private static OccGroupTypesDlg newFamilyTemplate(MerlinApp app) {
		// The new template also opens in an edit dialog of its own, which callers find as a second
		// OccGroupTypesDlg.
		clickMenuLater(app, "Model", "Movement Group Templates...");
		OccGroupTypesDlg dlg = waitForWindow(OccGroupTypesDlg.class);
		clickLater(dlg, "New...");
		NewDlg<?> nd = waitForWindow(NewDlg.class);
		onEdt(() -> find(nd, JTextField.class, f -> true).orElseThrow().setText("Family"));
		clickLater(nd, "OK");
		return dlg;
	}

	@Test
	void movementGroupTemplatesCloseWithOkWhenNoneIsChosenAndKeepTheNewOne() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccGroupTypesDlg dlg = newFamilyTemplate(app);
		// The edit dialog is the showing OccGroupTypesDlg other than the list dialog.
		OccGroupTypesDlg edit = (OccGroupTypesDlg) dialog(d -> d instanceof OccGroupTypesDlg && d != dlg);
		enter(editorOf(edit, "Max. Distance:"), 0, "5");
		clickLater(edit, "OK");
		waitFor(() -> edit.isShowing() ? null : true);
		// a chosen template's empty field is refused; with none chosen, OK closes the dialog
		onEdt(() -> dlg.getList().select(md.occGroupTypes.flatten(OccGroupTypeObj.class).iterator().next()));
		// The field is emptied without committing it, so OK is the step that finds the blank
		// value.
		onEdt(() -> all(editorOf(dlg, "Max. Distance:")).stream().filter(x -> x instanceof JFormattedTextField).map(JFormattedTextField.class::cast)
				.findFirst().orElseThrow().setText(""));
		clickLater(dlg, "OK");
		// With a template chosen, OK with an empty Max. Distance is refused with "A value must be
		// entered." and the dialog stays open.
		clickLater(dialog(d -> labelText(d).contains("A value must be entered.")), "OK");
		enter(editorOf(dlg, "Max. Distance:"), 0, "5");
		// After restoring the value and clearing the selection, OK closes the dialog.
		onEdt(() -> dlg.getList().select(null));
		assertNull(onEdt(dlg::getSelected));
		clickLater(dlg, "OK");
		waitFor(() -> dlg.isShowing() ? null : true);
		saveAndOpen(app, dir.resolve("templates.pth").toString());
		OccGroupTypeObj family = onEdt(() -> md.occGroupTypes.flatten(OccGroupTypeObj.class).iterator().next());
		assertEquals("Family", family.getName());
		// After save and open, the distance is still 5 metres.
		assertEquals(new UnitDouble(5.0, SI.METER), family.get(OccGroupObj.PROP_MAX_DISTANCE));
	}

	@Test
	void movementGroupTemplatesAreMadeEditedRenamedAndDeleted() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccGroupTypesDlg dlg = newFamilyTemplate(app);
		OccGroupTypeObj family = waitFor(() -> md.occGroupTypes.flatten(OccGroupTypeObj.class).stream().findFirst().orElse(null));
		// the new template is edited in a dialog of its own
		OccGroupTypesDlg edit = (OccGroupTypesDlg) dialog(d -> d instanceof OccGroupTypesDlg && d != dlg);
		waitFor(() -> edit.getSelected() == family ? true : null);
		enter(editorOf(edit, "Max. Distance:"), 0, "5");
		// Toggling Follow Leader turns on PROP_REQUIRES_GROUP_LEADER, which is checked below.
		clickLater(edit, "Follow Leader");
		// The members button's label starts at a count of 2. Clicking it opens the "Group
		// Creation" dialog.
		AbstractButton members = onEdt(() -> find(edit, AbstractButton.class, b -> b.getText().contains("Number of Members: 2")).orElseThrow());
		SwingUtilities.invokeLater(members::doClick);
		JDialog counts = dialog(d -> "Group Creation".equals(d.getTitle()));
		// The first field is the member count (3). The second, entered after allowing smaller
		// groups, is 1.
		enter(counts, 0, "3");
		clickLater(counts, "Allow Smaller Groups:");
		enter(counts, 1, "1");
		clickLater(counts, "OK");
		// per profile, the members must add up to one at least
		clickLater(edit, "Specify Number of Members per Profile");
		clickLater(edit, "OK");
		clickLater(dialog(d -> labelText(d).contains(OccGroupsPanel.MIN_WARNING)), "OK");
		clickLater(edit, "Specify Number of Members");
		clickLater(edit, "OK");
		waitFor(() -> edit.isShowing() ? null : true);
		assertEquals(new UnitDouble(5.0, SI.METER), family.get(OccGroupObj.PROP_MAX_DISTANCE));
		assertTrue(family.get(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
		// The creation data keeps count 3, smaller groups allowed, and 1 as dimensionless constant
		// curves.
		assertEquals(new OccGroupTypeObj.GroupCreationDataObj(new ConstantCurve<>(new UnitDouble(3.0, Unit.ONE)), true,
				new ConstantCurve<>(new UnitDouble(1.0, Unit.ONE))), family.get(OccGroupTypeObj.PROP_CREATION));

		onEdt(() -> dlg.getList().select(family));
		clickLater(dlg, "Rename...");
		JDialog rename = dialog(d -> labelText(d).contains("New name of Family"));
		onEdt(() -> find(rename, JTextField.class, f -> true).orElseThrow().setText("Friends"));
		clickLater(rename, "OK");
		waitFor(() -> "Friends".equals(family.getName()) ? true : null);
		clickLater(dlg, "Delete");
		// Deleting the only template leaves the list empty.
		waitFor(() -> md.occGroupTypes.isEmpty() ? true : null);
		clickLater(dlg, "Cancel");
	}

	@Test
	void assistedEvacuationTeamsAreMadeFromTheModelMenuAndPickedByTheTeamsChooser() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clickMenuLater(app, "Model", "New Assisted Evacuation Team...");
		NewDlg<?> nd = waitForWindow(NewDlg.class);
		// A new team is offered the name Team00 and is selected once it is made.
		assertEquals("Team00", onEdt(() -> find(nd, JTextField.class, f -> true).orElseThrow().getText()));
		clickLater(nd, "OK");
		AssistedEvacTeam team = waitFor(() -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).stream().findFirst().orElse(null));
		assertEquals("Team00", team.getName());
		assertTrue(onEdt(() -> md.selection.isSelected(team)));
		AETeamsChooser chooser = onEdt(() -> new AETeamsChooser(md));
		SwingUtilities.invokeLater(chooser::edit);
		JDialog dlg = dialog(d -> d.getTitle().equals("Choose Assisting Teams"));
		clickLater(dlg, "Team00");
		clickLater(dlg, "OK");
		waitFor(() -> chooser.getTeams().equals(Set.of(team)) ? true : null);
	}

	@Test
	void aVariantButtonEditsAValueThatIsConstantOrChangesOverTime() {
		startApp();
		VariantButton<UnitDouble> btn = onEdt(() -> {
			// The button edits a time value and starts at a constant 2 s, so its text shows 2.
			VariantButton<UnitDouble> b = new VariantButton<>("Delay", new UDVarEditor(MerlinValueFields.udFld(1)));
			b.setValue(VariantUtil.newVariant(new UnitDouble(2.0, SI.SECOND)));
			return b;
		});
		assertTrue(onEdt(btn::getText).contains("2"));
		SwingUtilities.invokeLater(btn::doClick);
		JDialog dlg = dialog(d -> "Edit Delay".equals(d.getTitle()));
		// Add Row gives a second row. Column 0 is the time (10 s) and column 1 is the value (5 s)
		// from then on.
		clickLater(dlg, "Add Row");
		onEdt(() -> {
			JTable table = find(dlg, JTable.class, t -> true).orElseThrow();
			table.setValueAt(new UnitDouble(10.0, SI.SECOND), 1, 0);
			table.setValueAt(new UnitDouble(5.0, SI.SECOND), 1, 1);
		});
		clickLater(dlg, "OK");
		// The value now has two discrete steps. The second has value 5 s at t = 10.
		waitFor(() -> VariantUtil.getDiscreteValues(btn.getValue(), false).size() == 2 ? true : null);
		assertEquals(new UnitDouble(5.0, SI.SECOND), VariantUtil.getDiscreteValues(btn.getValue(), false).get(1).val);
		assertEquals(10.0, VariantUtil.getDiscreteValues(btn.getValue(), false).get(1).t, 1e-9);
		// describe of a constant integer variant includes its number.
		NumberVarEditor<Integer> counts = new NumberVarEditor<>(Integer.class, ValueFields.fld(Integer.class));
		assertTrue(counts.describe(VariantUtil.newVariant(4)).contains("4"));
	}

	// ------------------------------------------------------------------ rules

	@Test
	void profileDistributionsAreSampledWithinTheirBoundsAndTheSameForTheSameSeed() {
		startApp();
		// Speeds are read in the unit of the property's default curve, so the bounds 1.0 and 1.4
		// are in that unit.
		Unit<?> v = OccProfile.PROP_MAXVEL.getDefaultVal().getMin().getUnit();
		UnitDouble lo = new UnitDouble(1.0, v), hi = new UnitDouble(1.4, v);
		OccProfile prof = new OccProfile();
		// The uniform, normal and log-normal curves all share the bounds 1.0 to 1.4, and each is
		// tried in turn as the profile's speed.
		for (ICurve c : new ICurve[] { new UniformCurve(lo, hi), new StdNormCurve(lo, hi, new UnitDouble(1.3, v), new UnitDouble(0.5, v)),
				new LogNormCurve(lo, hi, new UnitDouble(0.2, Unit.ONE), new UnitDouble(0.5, Unit.ONE)) }) {
			prof.set(OccProfile.PROP_MAXVEL, c);
			Set<Double> drawn = new HashSet<>();
			for (long seed = 0; seed < 200; seed++) {
				EgressAgent occ = new EgressAgent("o", prof, seed);
				// Each new occupant draws its speed from the profile curve using its seed.
				double speed = occ.toOccValue(OccProfile.PROP_MAXVEL).getValue(v);
				assertTrue(speed >= 1.0 && speed <= 1.4, c + ": " + speed);
				// An occupant with the same seed draws the same speed, whatever its name.
				assertEquals(speed, new EgressAgent("again", prof, seed).toOccValue(OccProfile.PROP_MAXVEL).getValue(v));
				drawn.add(speed);
			}
			// Over 200 seeds, more than 100 distinct speeds show that the draws really vary with
			// the seed.
			assertTrue(drawn.size() > 100, c.toString());
		}
		// an occupant's own value is used as it is
		EgressAgent own = new EgressAgent("own", prof, 7);
		// An AgentValue flagged true holds the occupant's own constant 0.7. It is used instead of
		// a draw from the profile's curve.
		own.set(EgressAgent.asAgentProfProp(OccProfile.PROP_MAXVEL), new EgressAgent.AgentValue<ICurve>(true, new ConstantCurve<>(new UnitDouble(0.7, v))));
		assertEquals(0.7, own.toOccValue(OccProfile.PROP_MAXVEL).getValue(v), 1e-12);
	}

	@Test
	void profileValuesOutOfRangeAreRefusedAndTheProfileKeepsItsValue() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccProfile prof = onEdt(() -> md.profiles.flatten(OccProfile.class).iterator().next());
		Object speed = prof.get(OccProfile.PROP_MAXVEL), width = prof.get(OccProfile.PROP_DIAMETER);
		clickMenuLater(app, "Model", "Edit Profiles...");
		ProfilesDlg dlg = waitForWindow(ProfilesDlg.class);
		// A speed of 0 and a width of -0.4 are each entered in turn, and each must be refused.
		for (String[] entry : new String[][] { { "Speed:", "0" }, { "Shoulder Width:", "-0.4" } }) {
			Component ed = editorOf(dlg, entry[0]);
			onEdt(() -> find(ed, JFormattedTextField.class, Component::isShowing).orElseThrow().setText(entry[1]));
			clickLater(dlg, "OK");
			// The refusal is a dialog owned by the profiles dialog. After its OK the profiles
			// dialog is still open.
			clickLater(dialog(d -> d != dlg && d.getOwner() == dlg), "OK");
			assertTrue(onEdt(dlg::isShowing));
			// A valid value is put back before the next entry, so only one bad value is present at
			// a time.
			onEdt(() -> find(ed, JFormattedTextField.class, Component::isShowing).orElseThrow().setText(entry[0].startsWith("Speed") ? "1.19" : "0.4558"));
		}
		clickLater(dlg, "Cancel");
		waitFor(() -> dlg.isShowing() ? null : true);
		// After Cancel, the profile still has the exact values read before the dialog opened.
		assertEquals(speed, prof.get(OccProfile.PROP_MAXVEL));
		assertEquals(width, prof.get(OccProfile.PROP_DIAMETER));
	}

	@Test
	void theOccupantsOfASourceAddUpItsFlowRateOverTime() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		Function1dProp rate = OccSourceObj.PROP_FLOW_RATE;
		Unit<?> pps = OccSourceObj.FLOWRATE_UNIT;
		// A constant 2 per second over 0 to 60 s adds up to 2 × 60 = 120 occupants.
		assertEquals(120, new ConstFunction1d(new UnitDouble(2.0, pps)).integrate(rate, 0, 60), 1e-9);
		// 10 s on at 3/s, 20 s off, three times; counted over the first 45 s
		List<RandomizedImpulseFunction1d.Interval> steps = new ArrayList<>();
		for (int i = 0; i < 3; i++)
			steps.add(new RandomizedImpulseFunction1d.Interval(new UnitDouble(30.0 * i, SI.SECOND), new UnitDouble(10.0, SI.SECOND),
					new UnitDouble(3.0, pps)));
		RandomizedImpulseFunction1d scheduled = new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, steps);
		// Intervals start at 0, 30 and 60 s and last 10 s each at 3/s, giving 30 each. Over 0 to
		// 100 s all three count, for 90.
		assertEquals(90, scheduled.integrate(rate, 0, 100), 1e-9);
		// Over 0 to 35 s, the first interval gives 30 and the second runs 30 to 35 s, adding 5 × 3
		// = 15, for 45.
		assertEquals(45, scheduled.integrate(rate, 0, 35), 1e-9);
		// one occupant at each time; those at the end of the span are not counted yet
		ImpulseFunction1d byTime = new ImpulseFunction1d(SI.SECOND, new double[] { 0, 5, 5, 30 });
		// Impulses at 0, 5, 5 and 30 s give 3 over 0 to 30 s, because the one at the end of the
		// span is not counted.
		assertEquals(3, byTime.integrate(rate, 0, 30), 1e-9);
		// the property panel shows the total over the longest simulation
		onEdt(() -> {
			md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(60.0, SI.SECOND));
			// The longest run is set to 60 s, so the panel's total for a rate of 2/s is 2 × 60 =
			// 120.0.
			md.selection.clear();
		});
		clicks(app, PlanView.Tool.OCC_SOURCE, 1, 1, 3, 3);
		waitFor(() -> md.occSources.size() == 1 ? true : null);
		enter(editorOf(app.getMainFrame(), "Flow Rate:"), 0, "2");
		waitFor(() -> labelText(app.getMainFrame()).contains("Total Occupants: 120.0") ? true : null);
	}

	@Test
	void occupantsOverlapWhenTheirShapesMeetButNotWhenDisabled() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		OccProfile cyl = onEdt(() -> md.profiles.flatten(OccProfile.class).iterator().next());
		OccProfile chairProf = new OccProfile();
		VehicleShape chair = onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
		chairProf.set(OccProfile.PROP_VEHICLE_SHAPE, chair);
		// w is the largest shoulder width the profile allows, in metres. Two cylinders of that
		// width touch when their centres are w apart.
		double w = cyl.get(OccProfile.PROP_DIAMETER).getMax().getValue(SI.METER);
		EgressAgent a = new EgressAgent("a", cyl, 1);
		a.set(EgressAgent.LOCATION, new Point3d(0, 0, 0));
		EgressAgent b = new EgressAgent("b", cyl, 2);
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.agents, 0, a);
			}
		});
		AgentOverlapDetector det = new AgentOverlapDetector(md);
		det.add(a);
		// cylinders: closer than a shoulder width apart
		b.set(EgressAgent.LOCATION, new Point3d(w * 0.9, 0, 0));
		assertEquals(List.of(a), List.copyOf(det.detectOverlap(b)));
		b.set(EgressAgent.LOCATION, new Point3d(w * 1.1, 0, 0));
		assertTrue(det.detectOverlap(b).isEmpty());
		// a vehicle: the places of its assistants count only when asked for
		Point3d[] body = chair.getBodyPoints(new Point3d(), 0), outer = chair.getOuterPoints(new Point3d(), 0);
		double bodyBack = Arrays.stream(body).mapToDouble(p -> p.x).min().orElseThrow();
		double outerBack = Arrays.stream(outer).mapToDouble(p -> p.x).min().orElseThrow();
		// The outline reaches further back than the body, which makes room for an assistant behind
		// the chair.
		assertTrue(outerBack < bodyBack);
		// The chair centre is placed so that a's front edge at x = w/2 lies halfway between the
		// body's back and the outline's back. The body's back then sits (bodyBack - outerBack)/2
		// beyond a, while the outline's back reaches the same distance into a.
		Point3d behindA = new Point3d(w / 2 - (bodyBack + outerBack) / 2, 0, 0);
		OccProfile.OccShape shape = chairProf.get(OccProfile.PROP_SHAPE);
		// With the final flag true the outline counts, and a is hit. With false only the body
		// counts, and nothing is hit.
		assertEquals(List.of(a), List.copyOf(det.detectOverlap(shape, behindA, 0, 0, true)));
		assertTrue(det.detectOverlap(shape, behindA, 0, 0, false).isEmpty());
		// an occupant in a vehicle is in the way wherever the vehicle is
		EgressAgent inChair = new EgressAgent("c", chairProf, 3);
		inChair.set(EgressAgent.LOCATION, new Point3d(10, 0, 0));
		det.add(inChair);
		double front = Arrays.stream(body).mapToDouble(p -> p.x).max().orElseThrow();
		// The cylinder's centre is 0.05 ahead of the chair body's front, so the occupant in the
		// chair is the one in the way.
		assertEquals(List.of(inChair),
				List.copyOf(det.detectOverlap(cyl.get(OccProfile.PROP_SHAPE), new Point3d(10 + front + 0.05, 0, 0), 0.1, 0, false)));
		// a disabled occupant is in no one's way; a hidden one is
		b.set(EgressAgent.LOCATION, new Point3d(0.1, 0, 0));
		onEdt(() -> a.setVisible(false));
		// The detector keeps its own view of each occupant, so update is needed after a change of
		// visibility or enablement.
		det.update(a);
		// Hiding a still leaves it in b's way. Disabling it removes it from overlap checks.
		assertFalse(det.detectOverlap(b).isEmpty());
		onEdt(() -> a.setEnabled(false));
		det.update(a);
		assertTrue(det.detectOverlap(b).isEmpty());
	}

	// ------------------------------------------------------------------ seen in reading

	@Test
	void aNewAvatarChooserStartsWithItsFirstModelsChosen() {
		MerlinApp app = startApp();
		PropValue<IUrn<IAvatar>> val = onEdt(
				() -> new AvatarChooser(app.getMainFrame(), 1, 1, AvatarEditor.OPT_NULL_AVATAR, ResourceAvatar.Type.OCCUPANT).getValue());
		assertNotNull(val);
		assertEquals(new Urn<IAvatar>(Collections.singletonList(null)), val.get());
	}

	@Test
	void objectSourcesListTheNullObjectUnderTheNameTheCallerGives() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		for (ObjSource<?> src : onEdt(() -> List.of(ObjSources.getFloors(md, "[n]"), ObjSources.getEgressAgents(md, "[n]"),
				ObjSources.getDoors(md, "[n]"), ObjSources.getElevators(md, "[n]"), ObjSources.getOccTargets(md, "[n]"),
				ObjSources.getQueueDestinations(md, "[n]"), ObjSources.getEvacTeams(md, "[n]"), ObjSources.getAttractors(md, "[n]"),
				ObjSources.getAttractorTemplates(md, "[n]"), ObjSources.getVehicleShapes(md, "[n]")))) {
			// Each source lists at least one entry, and the first is the null object.
			assertFalse(src.getObjs().isEmpty(), src.getType().getSimpleName());
			assertNull(src.getObjs().get(0), src.getType().getSimpleName());
			// The null object is shown under the name the caller passed, here "[n]".
			assertEquals("[n]", format(src));
		}
	}

	private static <T> String format(ObjSource<T> src) {
		// This formats the null object, the first entry each source lists, and returns its display
		// name.
		return src.format(null, false);
	}

	@Test
	void aTargetPlacedAHairOffTheFloorIsSnappedOntoIt() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		// The target must be added after the room exists, so that a room can be found for it.
		waitFor(() -> md.floors.flatten(EgressRoom.class).isEmpty() ? null : true);
		OccTarget target = new OccTarget("t");
		// The target starts 5e-7 above the floor.
		target.set(OccTarget.LOCATION, new Point3d(2, 2, 5e-7));
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.occTargets, 0, target);
			}
		});
		assertNotNull(target.getRoom());
		// Adding the target places it in the room below it and sets z to exactly 0.
		assertEquals(new Point3d(2, 2, 0), target.get(OccTarget.LOCATION));
	}
}
