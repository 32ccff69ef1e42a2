package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.actions.AddObject;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.DistributionEditor;
import merlin.data.AssistedEvacTeam;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.AvatarChooser;
import merlin.gui.MainFrame;
import merlin.gui.NewDlg;
import merlin.gui.ObjChoiceEditor;
import merlin.gui.PlanView;
import merlin.gui.ProfilesDlg;
import merlin.gui.labels.WrappedComp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;

class OccupantTest {
	@TempDir
	Path dir;

	private static PlanView plan(MerlinApp app) {
		return ((MainFrame) app.getMainFrame()).getPlan();
	}

	/** Clicks the plan at the model points with the tool. */
	private static void clicks(MerlinApp app, PlanView.Tool tool, double... xy) {
		PlanView plan = plan(app);
		onEdt(() -> plan.setTool(tool));
		for (int i = 0; i < xy.length; i += 2) {
			Point2D p = plan.toScreen(xy[i], xy[i + 1]);
			SwingUtilities.invokeLater(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					plan.dispatchEvent(new MouseEvent(plan, id, 0, 0, (int) p.getX(), (int) p.getY(), 1, false, MouseEvent.BUTTON1));
			});
		}
		onEdt(() -> {
		});
	}

	/** The editor that follows the label of the property in its row. */
	private static Component editorOf(Container root, String label) {
		java.util.function.Supplier<Component> get = () -> {
			WrappedComp<?> lbl = find(root, WrappedComp.class, w -> labelText(w).trim().equals(label)).orElseThrow(() -> new AssertionError(label));
			Container row = lbl.getParent();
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
			JFormattedTextField f = all(c).stream().filter(x -> x instanceof JFormattedTextField && x.isShowing()).map(JFormattedTextField.class::cast)
					.skip(ix).findFirst().orElseThrow();
			f.setText(text);
			try {
				f.commitEdit();
			}
			catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A showing dialog that passes the test. */
	private static JDialog dialog(Predicate<JDialog> test) {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && test.test(d))
					return d;
			return null;
		});
	}

	private static OccProfile profile(MerlinData md, String name) {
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
		OccProfile walker = waitFor(() -> profile(md, "Walker"));
		waitFor(() -> dlg.getSelected() == walker ? true : null);

		enter(editorOf(dlg, "Speed:"), 0, "1.5");
		Component width = editorOf(dlg, "Shoulder Width:");
		JComboBox<?> kind = onEdt(() -> find(width, JComboBox.class, c -> true).orElseThrow());
		SwingUtilities.invokeLater(() -> kind.setSelectedItem(UniformCurve.class));
		JDialog uniform = dialog(d -> "Shoulder Width".equals(d.getTitle()));
		enter(uniform, 0, "0.4");
		enter(uniform, 1, "0.5");
		clickLater(uniform, "OK");
		waitFor(() -> uniform.isShowing() ? null : true);
		VehicleShape chair = onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
		ObjChoiceEditor<?> shape = (ObjChoiceEditor<?>) editorOf(dlg, "Shape:");
		onEdt(() -> shape.getCombo().setSelectedItem(chair));
		AbstractButton colorBtn = (AbstractButton) editorOf(dlg, "Color:");
		SwingUtilities.invokeLater(colorBtn::doClick);
		JDialog colors = dialog(d -> find(d, JColorChooser.class, c -> true).isPresent());
		onEdt(() -> find(colors, JColorChooser.class, c -> true).orElseThrow().setColor(Color.ORANGE));
		clickLater(colors, "OK");
		Component avatar = editorOf(dlg, "3D Model:");
		AbstractButton avatarBtn = onEdt(() -> find(avatar, AbstractButton.class, b -> true).orElseThrow());
		SwingUtilities.invokeLater(avatarBtn::doClick);
		AvatarChooser chooser = waitForWindow(AvatarChooser.class);
		clickLater(chooser, IAvatar.HIDDEN_NAME);
		clickLater(chooser, "OK");
		waitFor(() -> chooser.isShowing() ? null : true);
		clickLater(dlg, "OK");
		waitFor(() -> dlg.isShowing() ? null : true);

		assertEquals(new ConstantCurve<>(new UnitDouble(1.5, OccProfile.PROP_MAXVEL.getDefaultVal().getMin().getUnit())), walker.get(OccProfile.PROP_MAXVEL));
		assertTrue(walker.get(OccProfile.PROP_DIAMETER) instanceof UniformCurve u && Math.abs(u.getMax().getValue() - 0.5) < 1e-9);
		assertSame(chair, walker.get(OccProfile.PROP_VEHICLE_SHAPE));
		assertEquals(Color.ORANGE, walker.get(OccProfile.PROP_COLOR));
		assertEquals(new Urn<IAvatar>(java.util.Collections.singletonList(null)), walker.get(OccProfile.PROP_AVATAR));

		clickMenuLater(app, "Model", "Edit Profiles...");
		ProfilesDlg again = waitForWindow(ProfilesDlg.class);
		onEdt(() -> again.getList().select(walker));
		clickLater(again, "Rename...");
		JDialog rename = dialog(d -> d != again && labelText(d).contains("New name of Walker"));
		onEdt(() -> find(rename, JTextField.class, f -> true).orElseThrow().setText("Runner"));
		clickLater(rename, "OK");
		waitFor(() -> "Runner".equals(walker.getName()) ? true : null);
		clickLater(again, "Delete");
		waitFor(() -> profile(md, "Runner") == null ? true : null);
		clickLater(again, "Cancel");
	}

	@Test
	void theOccupantToolPlacesOccupantsInRoomsAndAsksBeforeAnOverlap() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		EgressRoom room = waitFor(() -> md.floors.flatten(EgressRoom.class).stream().findFirst().orElse(null));
		clicks(app, PlanView.Tool.OCCUPANT, 2, 2);
		EgressAgent first = waitFor(() -> md.agents.flatten(EgressAgent.class).stream().findFirst().orElse(null));
		assertSame(md.profiles.flatten(OccProfile.class).iterator().next(), first.getProfile());
		assertSame(md.behaviors.flatten(Behavior.class).iterator().next(), first.get(EgressAgent.BEHAVIOR));
		assertSame(room, first.getRoom());
		assertSame(first, onEdt(() -> plan(app).pick(new Point3d(2, 2, 0))));

		// outside the rooms: refused
		clicks(app, PlanView.Tool.OCCUPANT, 8, 2);
		clickLater(dialog(d -> labelText(d).contains("inside rooms")), "OK");
		// over the first: asked, and placed only when the user agrees
		clicks(app, PlanView.Tool.OCCUPANT, 2.2, 2);
		clickLater(dialog(d -> labelText(d).contains("overlaps " + first.getName())), "No");
		clicks(app, PlanView.Tool.OCCUPANT, 2.2, 2);
		clickLater(dialog(d -> labelText(d).contains("overlaps " + first.getName())), "Yes");
		waitFor(() -> md.agents.flatten(EgressAgent.class).size() == 2 ? true : null);
	}

	@Test
	void occupantSourcesAreDrawnOrMadeOnRoomsAndDoorsAndEditedInThePropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		clicks(app, PlanView.Tool.ROOM, 0, 0, 6, 4);
		clicks(app, PlanView.Tool.ROOM, 6, 0, 10, 4);
		clicks(app, PlanView.Tool.DOOR, 6, 2);
		EgressDoor door = waitFor(() -> md.floors.flatten(EgressDoor.class).stream().findFirst().orElse(null));
		EgressRoom[] rooms = onEdt(() -> md.floors.flatten(EgressRoom.class).toArray(new EgressRoom[0]));
		clicks(app, PlanView.Tool.OCC_SOURCE, 1, 1, 3, 3);
		OccSourceObj region = waitFor(() -> md.occSources.flatten(OccSourceObj.class).stream().findFirst().orElse(null));
		assertEquals(OccSourceObj.OccSourceType.REGION, region.getType());
		assertEquals(new AABox(new Point3d(1, 1, 0), new Point3d(3, 3, 2)).toString(), region.getBounds().toString());
		onEdt(() -> md.selection.set(rooms[1], door));
		clickMenuLater(app, "Model", "New Occupant Source on Selection");
		waitFor(() -> md.occSources.size() == 3 ? true : null);
		OccSourceObj onRoom = onEdt(() -> md.occSources.flatten(OccSourceObj.class).stream().filter(o -> o.getComponent() == rooms[1]).findFirst().orElseThrow());
		assertTrue(onEdt(() -> md.occSources.flatten(OccSourceObj.class).stream().anyMatch(o -> o.getComponent() == door)));

		OccProfile slow = new OccProfile();
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				AddObject.add(md, md.profiles, md.profiles.size(), slow);
			}
			md.selection.set(region);
		});
		Window frame = app.getMainFrame();
		enter(editorOf(frame, "Flow Rate:"), 0, "2");
		waitFor(() -> new ConstFunction1d(new UnitDouble(2.0, OccSourceObj.FLOWRATE_UNIT)).equals(region.get(OccSourceObj.PROP_FLOW_RATE)) ? true : null);
		JComboBox<?> kinds = onEdt(() -> find(editorOf(frame, "Flow Rate:"), JComboBox.class, c -> true).orElseThrow());
		SwingUtilities.invokeLater(() -> kinds.setSelectedIndex(3));
		clickLater(dialog(d -> true), "OK");
		waitFor(() -> region.get(OccSourceObj.PROP_FLOW_RATE) instanceof RandomizedImpulseFunction1d ? true : null);
		JComboBox<?> enforce = (JComboBox<?>) editorOf(frame, "Enforce Flow Rate:");
		onEdt(() -> enforce.setSelectedItem(true));
		JComboBox<?> emit = (JComboBox<?>) editorOf(frame, "Emit at Max. Velocity:");
		onEdt(() -> emit.setSelectedItem(false));
		DistributionEditor<?> profiles = (DistributionEditor<?>) editorOf(frame, "Profile:");
		SwingUtilities.invokeLater(profiles::editValue);
		JDialog percents = dialog(d -> find(d, JTable.class, t -> true).isPresent());
		onEdt(() -> {
			JTable table = find(percents, JTable.class, t -> true).orElseThrow();
			table.setValueAt(50.0, 0, 1);
			table.setValueAt(50.0, 1, 1);
		});
		clickLater(percents, "OK");
		guiMultiStateCheckBox orient = onEdt(() -> find(frame, guiMultiStateCheckBox.class, c -> c.getText().equals("Initial Orient:")).orElseThrow());
		// a new source has its own initial orientation; unchecked, its occupants take their profile's
		SwingUtilities.invokeLater(orient::doClick);
		waitFor(() -> region.isOccProfilePropOverridden(OccProfile.PROP_INIT_ORIENT) ? null : true);
		waitFor(() -> region.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().size() == 2 ? true : null);
		assertEquals(new Urn<>(true), region.get(OccSourceObj.PROP_ENFORCE_FLOWRATE));
		assertEquals(new Urn<>(false), region.get(OccSourceObj.PROP_EMIT_AT_MAX_VEL));
		assertEquals(0.5, region.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().get(slow), 1e-9);

		// the component of a source made on a room is chosen among the rooms and doors
		onEdt(() -> md.selection.set(onRoom));
		JEditorPane link = onEdt(() -> find(editorOf(frame, "Component:"), JEditorPane.class, c -> true).orElseThrow());
		SwingUtilities.invokeLater(() -> link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, "blank")));
		JDialog choose = dialog(d -> "Select Component".equals(d.getTitle()));
		onEdt(() -> find(choose, JList.class, l -> true).orElseThrow().setSelectedValue(rooms[0], false));
		clickLater(choose, "OK");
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
				walker.set(OccProfile.PROP_VEHICLE_SHAPE, md.vehicleShapes.flatten(VehicleShape.class).iterator().next());
				walker.set(OccProfile.PROP_COLOR, Color.GREEN);
				AddObject.add(md, md.profiles, md.profiles.size(), walker);
				AddObject.add(md, md.assistedEvacTeams, 0, new AssistedEvacTeam("Nurses"));
				AddObject.add(md, md.occGroupTypes, 0, new OccGroupTypeObj("Family"));
				md.occSources.flatten(OccSourceObj.class).iterator().next().set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(walker));
				md.agents.flatten(EgressAgent.class).iterator().next().set(EgressAgent.PROFILE, walker);
			}
		});
		String fn = dir.resolve("occ.pth").toString();
		onEdt(() -> {
			try {
				app.saveModel(fn);
				app.newModel();
				app.openModel(fn);
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// the built-in objects are not made again beside the ones read
		assertEquals(2, onEdt(() -> md.profiles.flatten(OccProfile.class).size()));
		assertEquals(1, onEdt(() -> md.behaviors.flatten(Behavior.class).size()));
		assertEquals(2, onEdt(() -> md.vehicleShapes.flatten(VehicleShape.class).size()));
		OccProfile prof = onEdt(() -> profile(md, walker.getName()));
		assertEquals(Color.GREEN, prof.get(OccProfile.PROP_COLOR));
		assertEquals("Default Wheelchair", prof.get(OccProfile.PROP_VEHICLE_SHAPE).getName());
		EgressAgent agent = onEdt(() -> md.agents.flatten(EgressAgent.class).iterator().next());
		assertSame(prof, agent.getProfile());
		assertSame(md.behaviors.flatten(Behavior.class).iterator().next(), agent.get(EgressAgent.BEHAVIOR));
		assertNotNull(agent.getRoom());
		assertNotNull(onEdt(() -> md.occTargets.flatten(OccTarget.class).iterator().next().getRoom()));
		assertEquals(new Urn<>(prof), onEdt(() -> md.occSources.flatten(OccSourceObj.class).iterator().next().get(OccSourceObj.PROP_PROFILE_DIST)));
		assertEquals("Nurses", onEdt(() -> md.assistedEvacTeams.flatten(AssistedEvacTeam.class).iterator().next().getName()));
		assertEquals("Family", onEdt(() -> md.occGroupTypes.flatten(OccGroupTypeObj.class).iterator().next().getName()));
	}
}
