package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.MainFrame;
import merlin.gui.PlanView;
import merlin.mv.gui.SelectionEditorPanel;

/** Helpers that drive the program's windows in tests. */
public final class GuiTestUtil {
	private GuiTestUtil() {
	}

	/** The application the tests drive: the first one opened. */
	private static MerlinApp s_app;

	/**
	 * Starts the application, as the program does behind the licence check, and gives it a new
	 * empty model with no undo history. It is the first application opened: a test that runs
	 * main makes another, whose model the Edit actions (made once, for the first) do not watch.
	 */
	public static MerlinApp startApp() {
		return onEdt(() -> {
			for (Window w : Window.getWindows())
				if (!(w instanceof merlin.gui.MainFrame))
					w.dispose();
			if (s_app != null && MerlinApp.getApp() != s_app)
				try {
					Field app = thunderheadeng.gui.Application.class.getDeclaredField("s_app");
					app.setAccessible(true);
					app.set(null, s_app);
				}
				catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			s_app = MerlinApp.open(MerlinPrefs.load());
			s_app.newModel();
			return s_app;
		});
	}

	public static <T> T onEdt(Supplier<T> task) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> result.set(task.get()));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	public static void onEdt(Runnable task) {
		onEdt(() -> {
			task.run();
			return null;
		});
	}

	/** Waits for a showing window of the given type, or fails after 10 seconds. */
	public static <W extends Window> W waitForWindow(Class<W> type) {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			return null;
		});
	}

	public static <T> T waitFor(Supplier<T> found) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			T t = onEdt(found);
			if (t != null)
				return t;
			try {
				Thread.sleep(50);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** All components below the container, the container first. */
	public static List<Component> all(Component c) {
		List<Component> list = new ArrayList<>();
		list.add(c);
		if (c instanceof JMenu m)
			for (Component item : m.getMenuComponents())
				list.addAll(all(item));
		if (c instanceof Container cc)
			for (Component child : cc.getComponents())
				list.addAll(all(child));
		return list;
	}

	public static <T extends Component> Optional<T> find(Component root, Class<T> type, Predicate<T> test) {
		return all(root).stream().filter(type::isInstance).map(type::cast).filter(test).findFirst();
	}

	/** The text of every label below the component, joined. */
	public static String labelText(Component root) {
		StringBuilder sb = new StringBuilder();
		for (Component c : all(root))
			if (c instanceof JLabel l && l.getText() != null)
				sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	/** Clicks the button with the given text, later on the event thread (it may open a modal dialog). */
	public static void clickLater(Component root, String text) {
		AbstractButton b = onEdt(() -> find(root, AbstractButton.class, x -> text.equals(x.getText())).orElseThrow());
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks a menu item of the main window given by its path, such as "File", "Save As...". */
	public static void clickMenuLater(MerlinApp app, String... path) {
		JMenuItem item = onEdt(() -> {
			Component c = app.getMainFrame().getJMenuBar();
			for (String name : path)
				c = find(c, JMenuItem.class, x -> name.equals(x.getText())).orElseThrow(() -> new AssertionError(name));
			return (JMenuItem) c;
		});
		SwingUtilities.invokeLater(item::doClick);
	}

	/** The plan view of the main window. */
	public static PlanView plan(MerlinApp app) {
		return ((MainFrame) app.getMainFrame()).getPlan();
	}

	/** Presses the mouse at the first model point of the plan and releases it at the second. */
	public static void drag(PlanView plan, double x1, double y1, double x2, double y2) {
		onEdt(() -> {
			Point2D a = plan.toScreen(x1, y1), b = plan.toScreen(x2, y2);
			SwingUtilities.invokeLater(() -> {
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, 0, (int) a.getX(), (int) a.getY(), 1, false, MouseEvent.BUTTON1));
				plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, (int) b.getX(), (int) b.getY(), 1, false, MouseEvent.BUTTON1));
			});
		});
		onEdt(() -> {
		});
	}

	/** Clicks the plan at the model point (later on the event thread: the tool may open a dialog). */
	public static void click(PlanView plan, double x, double y) {
		drag(plan, x, y, x, y);
	}

	/** Clicks the plan at the model point with the tool (chosen first when it is not the plan's tool). */
	public static void click(PlanView plan, PlanView.Tool tool, double x, double y) {
		onEdt(() -> {
			if (plan.getTool() != tool)
				plan.setTool(tool);
		});
		click(plan, x, y);
	}

	/** Saves the model to the file, makes a new model and opens the file again. */
	public static void saveAndOpen(MerlinApp app, String fn) {
		onEdt(() -> {
			try {
				app.saveModel(fn);
				app.newModel();
				app.openModel(fn);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** The component of the type that follows the property panel's label of the name. */
	public static <C extends Component> C panelComp(MerlinApp app, String name, Class<C> type) {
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

	/** Model > New Floor at the height. */
	public static Floor newFloor(MerlinApp app, String z) {
		MerlinData md = app.getData();
		int before = onEdt(() -> md.floors.size());
		clickMenuLater(app, "Model", "New Floor...");
		JDialog dlg = waitForWindow(JDialog.class);
		onEdt(() -> find(dlg, JTextField.class, f -> true).orElseThrow().setText(z));
		clickLater(dlg, "OK");
		return waitFor(() -> md.floors.size() > before ? (Floor) md.floors.getMembers().get(before) : null);
	}
}
