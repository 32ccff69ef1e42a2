// Stand-in for the simulation engine's inferno.data2.ai.IEventTime (the engine is a separate program), holding only the members the program calls.
package inferno.data2.ai;

import java.io.Serializable;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/** When an occupant's event (going to an attractor, for instance) happens, measured from the moment its wait begins. */
public interface IEventTime extends Serializable {
	/** The simulation time in seconds at which the event happens for a wait that begins at start; rand draws any random part. */
	double getTime(double start, Random rand);

	/** The simulator picks the time: the event happens as soon as the wait begins. */
	public static final class Auto implements IEventTime {
		private static final long serialVersionUID = 1L;
		public static final Auto INSTANCE = new Auto();

		private Auto() {
		}

		@Override
		public double getTime(double start, Random rand) {
			return start;
		}

		private Object readResolve() {
			return INSTANCE;
		}
	}

	/** The event happens a delay after the wait begins, the delay drawn from a distribution for each occupant. */
	public static final class Delay implements IEventTime {
		private static final long serialVersionUID = 1L;
		private final IDistributedVal<UnitDouble> d_delay;

		public Delay(IDistributedVal<UnitDouble> delay) {
			d_delay = delay;
		}

		/** A negative drawn delay counts as none. */
		@Override
		public double getTime(double start, Random rand) {
			return start + Math.max(0, d_delay.getValue(rand).getValue(SI.SECOND));
		}
	}

	/**
	 * The event happens at a simulation time drawn from a distribution for each occupant, or as
	 * soon as the wait begins when that time has already passed.
	 */
	public static final class At implements IEventTime {
		private static final long serialVersionUID = 1L;
		private final IDistributedVal<UnitDouble> d_time;

		public At(IDistributedVal<UnitDouble> time) {
			d_time = time;
		}

		@Override
		public double getTime(double start, Random rand) {
			return Math.max(start, d_time.getValue(rand).getValue(SI.SECOND));
		}
	}
}
