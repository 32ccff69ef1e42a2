package merlin.data.animation;

import merlin.Intl;

/** How an idle clip is started and looped. jsonName is the name in animation files. */
public enum IdlePlayback {
	RANDOMIZE("randomize", Intl.intl("Randomize"), Intl.intl("Each occupant starts the clip at a random frame, then loops it.")),
	LOOP("loop", Intl.intl("Loop"), Intl.intl("Each occupant starts the clip at its first frame, then loops it.")),
	;

	public final String jsonName;
	public final String displayName;
	public final String description;

	IdlePlayback(String jsonName, String displayName, String description) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.description = description;
	}
}
