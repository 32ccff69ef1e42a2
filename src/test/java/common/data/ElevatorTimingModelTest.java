/*
 * Checks the three elevator timing models against hand-worked numbers: the default acceleration
 * model (1.2 m/s² up to 2.5 m/s), a constant-speed model and a distance-to-time table model, for
 * ride times, distance covered at a given time, stopping and their text.
 */
package common.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ElevatorTimingModelTest {
	private static final double EPS = 1e-9;

	@Test
	void accelModelCruisesOnLongRidesAndNotOnShortOnes() {
		IElevatorTimingModel.AccelModel m = IElevatorTimingModel.DEF_MODEL;
		// 10 m: 2.60 m accelerating plus 2.40 m cruising for each half
		double t = 2 * (2.5 / 1.2 + (5 - 0.5 * 2.5 * 2.5 / 1.2) / 2.5);
		assertEquals(t, m.getTime(10), EPS);
		assertEquals(t, m.getTime(-10), EPS);
		// A 4 m ride never reaches cruising speed: each 2 m half takes sqrt(2 × 2 / 1.2) ≈ 1.83 s.
		assertEquals(2 * Math.sqrt(4 / 1.2), m.getTime(4), EPS);
		assertEquals(0, m.getTime(0), EPS);
		// the distance covered reaches the goal at the ride's time, and half of it at half time
		assertEquals(10, m.getDist(t, 10), 1e-6);
		assertEquals(5, m.getDist(t / 2, 10), 1e-6);
		assertEquals(4, m.getDist(m.getTime(4), 4), 1e-6);
	}

	@Test
	void accelModelStopsWithinTheBrakingDistance() {
		IElevatorTimingModel.AccelModel m = IElevatorTimingModel.DEF_MODEL;
		// braking from 2.5 m/s at 1.2 m/s^2 takes 2.6 m
		assertFalse(m.canStop(2.2, 2.5));
		assertTrue(m.canStop(2.61, 2.5));
		assertTrue(m.canStop(0, 0));
	}

	@Test
	void velAndDistModels() {
		IElevatorTimingModel.VelModel v = new IElevatorTimingModel.VelModel(2);
		assertEquals(3, v.getTime(-6), EPS);
		assertEquals(6, v.getDist(3, 100), EPS);
		assertTrue(v.canStop(0, 10));

		IElevatorTimingModel.DistModel d = new IElevatorTimingModel.DistModel(Map.of(20.0, 10.0), 1.0);
		assertEquals(10, d.getTime(20.00001), EPS);
		assertEquals(7, d.getTime(7), EPS);
		// 4 s of the 10 s table ride over 20 m gives 8 m, a linear share; 7 m, missing from the
		// table, takes 7 s and covers 3 m in 3 s.
		assertEquals(8, d.getDist(4, 20), EPS);
		assertEquals(3, d.getDist(3, 7), EPS);
		// Table keys that differ by 0.00005 m still compare equal.
		assertEquals(d, new IElevatorTimingModel.DistModel(Map.of(20.00005, 10.0), 1.0));
		assertEquals("Constant 2 m/s", v.toString());
		assertEquals("1.2 m/s\u00b2 up to 2.5 m/s", IElevatorTimingModel.DEF_MODEL.toString());
	}
}
