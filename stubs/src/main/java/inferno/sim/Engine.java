// Stand-in for the simulation engine's inferno.sim.Engine (the engine is a separate program), holding only the members the program calls.
package inferno.sim;

import java.util.function.DoubleConsumer;

/**
 * A simulation run. The stand-in simulates nothing: it starts at its start time, reports that
 * time as reached and ends.
 */
public class Engine {
	private final double d_startTime;

	/** @param startTime the simulation time in seconds the run starts from */
	public Engine(double startTime) {
		d_startTime = startTime;
	}

	/** Runs to the end, giving progress each simulation time (seconds) reached. */
	public void run(DoubleConsumer progress) {
		progress.accept(d_startTime);
	}
}
