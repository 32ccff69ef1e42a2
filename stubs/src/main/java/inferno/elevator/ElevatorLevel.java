// Stand-in for the simulation engine's inferno.elevator.ElevatorLevel (the engine is a separate program), holding only the members the program calls.
package inferno.elevator;

/** A level that an elevator serves, as the simulator models it. The program only names the type. */
public class ElevatorLevel {
}
