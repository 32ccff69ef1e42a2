/*
 * Tests, through the running app's GUI, that View > Save Camera records the plan view as a camera,
 * or as the next key frame of a selected tour. They also check that selecting a saved camera or
 * key frame puts the plan's model-to-screen mapping back. Each test changes the view with
 * synthetic mouse events and notes where model points land on screen. It saves a view, moves the
 * view away, then selects the saved object and compares the new screen points with the noted ones.
 * The second test also round-trips cameras and tours through saveModel and openModel in a
 * temporary directory.
 */
package merlin;

import static merlin.GuiTestUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.gui.PlanView;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.units.UnitDouble;

import org.jscience.physics.units.SI;

@SuppressWarnings("deprecation")
class CameraTest {
	/**
	 * JUnit gives each test a fresh directory; the second test writes its model file there.
	 */
	@TempDir
	Path dir;

	/** Zooms the plan in at a screen point, then pans it by a right-button drag. */
	private static void zoomAndPan(PlanView plan, int x, int y, int dx, int dy) {
		onEdt(() -> {
			// All four events are dispatched inside one EDT task, so no other queued event can run
			// between the zoom, press, drag and release.
			plan.dispatchEvent(new MouseWheelEvent(plan, MouseEvent.MOUSE_WHEEL, 0, 0, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON3));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON3_DOWN_MASK, x + dx, y + dy, 1, false, MouseEvent.BUTTON3));
			plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y + dy, 1, false, MouseEvent.BUTTON3));
		});
	}

	private static void assertShows(PlanView plan, Point2D expected, double x, double y) {
		// The point is read on the EDT, where the view state is changed, and compared to within
		// 1e-6 pixels.
		Point2D s = onEdt(() -> plan.toScreen(x, y));
		assertEquals(expected.getX(), s.getX(), 1e-6);
		assertEquals(expected.getY(), s.getY(), 1e-6);
	}

	/** Tours are no longer made (their constructor is private): this one stands for a tour read from an older model. */
	private static CameraTour tour(String name) throws Exception {
		// getDeclaredConstructor also finds non-public constructors, and setAccessible(true) is
		// what lets newInstance call it without an IllegalAccessException.
		Constructor<CameraTour> c = CameraTour.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return c.newInstance(name);
	}

	@Test
	void saveCameraKeepsThePlanViewAndChoosingACameraOrKeyFrameShowsItAgain() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		zoomAndPan(plan, 200, 200, 30, -20);
		// Two distinct model points are noted because together they fix both the zoom scale and
		// the pan offset; one point alone could match a view with another scale.
		Point2D seen1 = onEdt(() -> plan.toScreen(3, 4)), seen2 = onEdt(() -> plan.toScreen(-7, 1));
		clickMenuLater(app, "View", "Save Camera");
		// The menu click runs later on the EDT, so the camera is waited for rather than read at
		// once.
		Camera cam = waitFor(() -> md.cameras.size() == 1 ? (Camera) md.cameras.getMembers().get(0) : null);
		assertEquals("Camera 1", cam.getName());
		assertTrue(md.selection.isSelected(cam));

		// a tour chosen: Save Camera adds the view as its next key frame
		CameraTour tour = tour("Tour");
		// The tour is added and selected under the model's write lock on the EDT; with the tour
		// selected, the next Save Camera makes a key frame instead of a camera.
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				md.cameras.add(tour);
				md.selection.set(tour);
			}
		});
		// A second, different view, so the key frame can be told apart from the first camera.
		zoomAndPan(plan, 100, 300, -50, 10);
		Point2D seenK = onEdt(() -> plan.toScreen(3, 4));
		clickMenuLater(app, "View", "Save Camera");
		CameraTourKeyFrame kf = waitFor(() -> tour.size() == 1 ? (CameraTourKeyFrame) tour.getMembers().get(0) : null);
		assertEquals("Tour View 1", kf.getName());
		// A new key frame gets a reach time of 10 seconds, and the tour keeps its chordal spline
		// type.
		assertEquals(new UnitDouble(10, SI.SECOND), kf.get(CameraTourKeyFrame.TREACH));
		assertEquals(CatmullRomSpline.Type.CHORDAL, tour.get(CameraTour.CRSTYPE));
		// The key frame goes into the tour, not into the camera list, which keeps the camera then
		// the tour in insertion order.
		assertEquals(List.of(cam, tour), md.cameras.getMembers());

		// The view was last changed at the tour step, so these checks pass only if selecting the
		// camera re-applies its stored view.
		onEdt(() -> md.selection.set(cam));
		assertShows(plan, seen1, 3, 4);
		assertShows(plan, seen2, -7, 1);
		onEdt(() -> md.selection.set(kf));
		assertShows(plan, seenK, 3, 4);
	}

	@Test
	void camerasAndToursSurviveSaveAndOpen() throws Exception {
		MerlinApp app = startApp();
		MerlinData md = app.getData();
		PlanView plan = plan(app);
		CameraTour tour = tour("Tour");
		onEdt(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				md.cameras.add(tour);
				// Non-default loop and spline values, so that after reopening they can only have
				// come from the file.
				tour.set(CameraTour.LOOP, true);
				tour.set(CameraTour.CRSTYPE, CatmullRomSpline.Type.CENTRIPETAL);
				md.selection.set(tour);
			}
		});
		clickMenuLater(app, "View", "Save Camera");
		CameraTourKeyFrame kf = waitFor(() -> tour.size() == 1 ? (CameraTourKeyFrame) tour.getMembers().get(0) : null);
		// Clearing the selection makes the next Save Camera create a standalone camera rather than
		// a second key frame.
		onEdt(() -> md.selection.set());
		zoomAndPan(plan, 250, 150, 40, 40);
		Point2D seen = onEdt(() -> plan.toScreen(2, 2));
		clickMenuLater(app, "View", "Save Camera");
		// The supplier answers true or null, so the wait ends only once a second entry exists.
		waitFor(() -> md.cameras.size() == 2 ? true : null);
		String fn = dir.resolve("views.pth").toString();
		onEdt(() -> {
			// A 3-second wait is set on the key frame just before saving, to be checked after
			// reopening.
			kf.set(CameraTourKeyFrame.TWAIT, new UnitDouble(3, SI.SECOND));
			try {
				app.saveModel(fn);
				// The new model must have no cameras, so anything found after opening was read
				// from the file.
				app.newModel();
				assertTrue(md.cameras.isEmpty());
			}
			catch (Exception e) {
				// Checked exceptions are wrapped because the EDT lambda cannot throw them.
				throw new RuntimeException(e);
			}
		});
		// The view is moved after the reset, so the final check passes only if the opened camera
		// restores its view.
		zoomAndPan(plan, 10, 10, 100, 100);
		onEdt(() -> {
			try {
				app.openModel(fn);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The tour is read at index 0 and the camera at index 1, matching the order in which they
		// were added before saving.
		CameraTour t = (CameraTour) md.cameras.getMembers().get(0);
		assertEquals(true, t.get(CameraTour.LOOP));
		assertEquals(CatmullRomSpline.Type.CENTRIPETAL, t.get(CameraTour.CRSTYPE));
		CameraTourKeyFrame k = (CameraTourKeyFrame) t.getMembers().get(0);
		assertEquals(new UnitDouble(3, SI.SECOND), k.get(CameraTourKeyFrame.TWAIT));
		assertEquals("Tour View 1", k.getName());
		assertNotNull(k.getCameraState());
		Camera cam = (Camera) md.cameras.getMembers().get(1);
		assertEquals("Camera 1", cam.getName());
		onEdt(() -> md.selection.set(cam));
		assertShows(plan, seen, 2, 2);
	}
}
