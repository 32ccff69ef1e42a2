package merlin.data.egress.scripting;

import inferno.data2.ai.IEventTime;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * The simulation time until which an occupant waits. Sources compare by value.
 */
public interface IWaitUntilSrc extends Serializable {
	/**
	 * The time as the simulator takes it.
	 */
	public IEventTime toSim();

	/**
	 * A simulation time (from the start of the simulation) drawn for each occupant from a
	 * distribution.
	 */
	public static class SimpleWaitUntilSrc implements IWaitUntilSrc {
		private static final long serialVersionUID = 1L;

		/** The time, from the start of the simulation. */
		public final IDistributedVal<UnitDouble> time;

		public SimpleWaitUntilSrc(IDistributedVal<UnitDouble> time) {
			this.time = time;
		}

		@Override
		public IEventTime toSim() {
			return new IEventTime.At(time);
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || obj != null && obj.getClass() == getClass() && ((SimpleWaitUntilSrc) obj).time.equals(time);
		}

		@Override
		public int hashCode() {
			return 0x51a7e0c3 ^ time.hashCode();
		}

		@Override
		public String toString() {
			return String.valueOf(time);
		}
	}
}
