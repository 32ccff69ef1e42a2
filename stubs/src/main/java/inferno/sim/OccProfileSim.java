// Stand-in for the simulation engine's inferno.sim.OccProfileSim (the engine is a separate program), holding only the members the program calls.
package inferno.sim;

import java.util.Map;

/**
 * The occupant profile as the simulator reads it. PROFILE_PROPS_MAP tells, for the key of each
 * profile property the program defines ("OccProfile." and the name after PROP_, as the program's
 * stored profiles use: "OccProfile.MAXVEL" for PROP_MAXVEL), how the simulator uses it.
 */
public class OccProfileSim {
	private OccProfileSim() {
	}

	/** A profile property the simulator knows. */
	public interface ISimProp {
	}

	/** A profile property that each occupant holds a value of while the simulation runs. */
	public interface IOccProp<T> extends ISimProp {
		/** True when an occupant's value may change during the run (a behavior action may set it); false when it is only read as the occupant is made. */
		boolean canApply();
	}

	/** A property of the profile itself that occupants hold no value of. */
	private record ProfileOnly() implements ISimProp {
	}

	private record OccProp<T>(boolean canApply) implements IOccProp<T> {
	}

	private static final ISimProp PROFILE_ONLY = new ProfileOnly();
	private static final IOccProp<Object> AT_START = new OccProp<>(false);
	private static final IOccProp<Object> CHANGEABLE = new OccProp<>(true);

	/**
	 * How the simulator uses each profile property, by property key. The speed and the comfort
	 * distance and its filter may change during a run; the body (shoulder width, shape, vehicle),
	 * the need for assistance and the first orientation are fixed as the occupant is made; the
	 * "no change" marker belongs to the profile alone.
	 */
	public static final Map<Object, ISimProp> PROFILE_PROPS_MAP = Map.ofEntries(
		Map.entry("OccProfile.NO_CHANGE", PROFILE_ONLY),
		Map.entry("OccProfile.DIAMETER", AT_START),
		Map.entry("OccProfile.SHAPE", AT_START),
		Map.entry("OccProfile.VEHICLE_SHAPE", AT_START),
		Map.entry("OccProfile.REQUIRES_ASSISTANCE", AT_START),
		Map.entry("OccProfile.INIT_ORIENT", AT_START),
		Map.entry("OccProfile.MAXVEL", CHANGEABLE),
		Map.entry("OccProfile.SOCIAL_DIST", CHANGEABLE),
		Map.entry("OccProfile.SOCIAL_DIST_FILTER", CHANGEABLE));
}
