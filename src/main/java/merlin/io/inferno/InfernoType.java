package merlin.io.inferno;

/** The kind of a piece of geometry written to the simulator's input. */
public enum InfernoType {
	BOUNDARY, STAIR, ROOM, DOOR, BLOCKAGE
}
