package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.Urn;

class BehaviorTest {
	private static PlanView plan(MerlinApp app) {
		return ((MainFrame) app.getMainFrame()).getPlan();
	}

	private static void click(PlanView plan, PlanView.Tool tool, double x, double y) {
		onEdt(() -> {
			plan.setTool(tool);
			Point2D a = plan.toScreen(x, y);
			SwingUtilities.invokeLater(() -> {
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, 0, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
			});
		});
		onEdt(() -> {
		});
	}

	/** Two rooms side by side (Room00, Room01) joined by a door, and an exit door on the left wall. */
	private static void rooms(MerlinApp app) {
		PlanView plan = plan(app);
		for (double x : new double[] { 0, 5 }) {
			click(plan, PlanView.Tool.ROOM, x, 0);
			click(plan, PlanView.Tool.ROOM, x + 5, 4);
		}
		click(plan, PlanView.Tool.DOOR, 5, 2);
		click(plan, PlanView.Tool.DOOR, 0, 2);
	}

	/** The showing dialog with the title. */
	private static JDialog dialog(String title) {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle()))
					return d;
			return null;
		});
	}

	/** Makes a new object through the Model menu item's name dialog. */
	private static <T> T newViaMenu(MerlinApp app, String item, String name, List<T> group) {
		int before = onEdt(() -> group.size());
		clickMenuLater(app, "Model", item);
		JDialog dlg = dialog(item.replace("...", ""));
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(name));
		clickLater(dlg, "OK");
		return waitFor(() -> group.size() > before ? group.get(before) : null);
	}

	private static Behavior newBehavior(MerlinApp app, String name) {
		MerlinData md = app.getData();
		newViaMenu(app, "New Behavior...", name, onEdt(() -> md.behaviors.getMembers()));
		return onEdt(() -> md.behaviors.flatten(Behavior.class).stream().filter(b -> b.getName().equals(name)).findFirst().orElseThrow());
	}

	/** The component of the type that follows the property panel's label of the name. */
	private static <C extends Component> C panelComp(MerlinApp app, String name, Class<C> type) {
		return waitFor(() -> {
			SelectionEditorPanel panel = find(app.getMainFrame(), SelectionEditorPanel.class, p -> true).orElseThrow();
			List<Component> all = all(panel);
			for (int i = 0; i < all.size(); i++)
				if (all.get(i) instanceof JLabel l && (name + ":").equals(l.getText()))
					for (int j = i + 1; j < all.size(); j++)
						if (type.isInstance(all.get(j)))
							return type.cast(all.get(j));
			return null;
		});
	}

	/** Types the text in the field and presses Enter. */
	private static void enter(JFormattedTextField field, String text) {
		onEdt(() -> {
			field.setText(text);
			try {
				field.commitEdit();
			}
			catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
			field.postActionEvent();
		});
	}

	@Test
	void newBehaviorBesideTheDefaultTakesItsDelayAndColorInThePropertyPanel() {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		// a new model holds the default behavior alone
		Behavior def = onEdt(() -> (Behavior) md.behaviors.getMembers().get(0));
		assertEquals(1, onEdt(() -> md.behaviors.size()));
		assertEquals("Goto Any Exit", def.getName());
		assertTrue(def.getLastAction().orElseThrow() instanceof GotoExits);
		Behavior b = newBehavior(app, "Evacuate");
		assertEquals(List.of(def, b), onEdt(() -> List.copyOf(md.behaviors.flatten(Behavior.class))));
		assertEquals(Set.of(b), onEdt(() -> md.selection.getSelected(Behavior.class)));
		enter(panelComp(app, "Initial Delay", JFormattedTextField.class), "5");
		waitFor(() -> b.getInitialDelay() instanceof ConstantCurve<?> c && Math.abs(c.getValue().getValue(SI.SECOND) - 5) < 1e-9 ? Boolean.TRUE : null);
		SwingUtilities.invokeLater(panelComp(app, "Color", javax.swing.JButton.class)::doClick);
		JDialog chooser = waitForWindow(JDialog.class);
		onEdt(() -> find(chooser, JColorChooser.class, c -> true).orElseThrow().setColor(Color.BLUE));
		clickLater(chooser, "OK");
		waitFor(() -> Color.BLUE.equals(b.getColor()) ? Boolean.TRUE : null);
	}

	/** A behavior holding a Change Behavior to the targets (none: no such action). */
	private static Behavior changeTo(String name, Behavior... targets) {
		Behavior b = new Behavior(name);
		if (targets.length > 0)
			b.add(new ChangeBehavior(new Urn<>(targets)));
		return b;
	}

	@Test
	void pathChecksFollowChangeBehaviorLinksThroughCyclesAndDiamonds() {
		// diamond: a -> {b, c}, b -> d, c -> d, d ends with Goto Exits
		Behavior d = new Behavior("d", new GotoExits());
		Behavior b = changeTo("b", d), c = changeTo("c", d), a = changeTo("a", b, c);
		assertTrue(a.allPathsContain(GotoExits.class));
		assertTrue(a.somePathsContain(GotoExits.class));
		// one branch of the diamond ends without the action
		Behavior e = new Behavior("e", new GotoExits());
		Behavior mid = changeTo("mid", e);
		Behavior open = changeTo("open", changeTo("x", mid), changeTo("y", mid), new Behavior("plain"));
		assertFalse(open.allPathsContain(GotoExits.class));
		assertTrue(open.somePathsContain(GotoExits.class));
		// a diamond whose joint behavior leads on to the action
		Behavior joined = changeTo("joined", changeTo("x", mid), changeTo("y", mid));
		assertTrue(joined.allPathsContain(GotoExits.class));
		// cycle: p -> q -> p never reaches the action; only some paths do when r -> {p, d}
		Behavior p = new Behavior("p"), q = changeTo("q", p);
		p.add(new ChangeBehavior(new Urn<>(q)));
		assertFalse(p.allPathsContain(GotoExits.class));
		assertFalse(p.somePathsContain(GotoExits.class));
		Behavior r = changeTo("r", p, d);
		assertFalse(r.allPathsContain(GotoExits.class));
		assertTrue(r.somePathsContain(GotoExits.class));
		// the referenced behaviors: every behavior reached, a behavior itself only through a cycle
		Set<Behavior> refs = new IdentityHashSet<>();
		a.getReferencedBehaviors(refs);
		assertEquals(Set.of(b, c, d), Set.copyOf(refs));
		refs.clear();
		p.getReferencedBehaviors(refs);
		assertEquals(Set.of(p, q), Set.copyOf(refs));
		assertTrue(a.deepFlatten(GotoExits.class).containsAll(d.flatten(GotoExits.class)));
	}
}
