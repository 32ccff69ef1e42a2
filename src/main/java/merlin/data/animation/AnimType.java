package merlin.data.animation;

import merlin.Intl;

/**
 * What an animation shows: standing, moving or turning. jsonName is the name in animation files,
 * and toString gives it too.
 */
public enum AnimType {
	IDLE("idle", Intl.intl("Idle"), Intl.intl("Played while the occupant stands still.")),
	MOVE("move", Intl.intl("Move"), Intl.intl("Played while the occupant moves, at a rate that follows the occupant's speed.")),
	PIVOT("pivot", Intl.intl("Pivot"), Intl.intl("Played while the occupant turns in place, at a rate that follows the turning speed.")),
	;

	public final String jsonName;
	public final String displayName;
	public final String description;

	AnimType(String jsonName, String displayName, String description) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}

	@Override
	public String toString() {
		return jsonName;
	}
}
