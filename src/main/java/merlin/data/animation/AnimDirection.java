package merlin.data.animation;

import merlin.Intl;

/** A direction of movement or turning an animation is played for. jsonName is the name in animation files. */
public enum AnimDirection {
	FORWARD("forward", Intl.intl("Forward")),
	BACKWARD("backward", Intl.intl("Backward")),
	LEFT("left", Intl.intl("Left")),
	RIGHT("right", Intl.intl("Right")),
	UP("up", Intl.intl("Up")),
	DOWN("down", Intl.intl("Down")),
	;

	public final String jsonName;
	public final String displayName;

	AnimDirection(String jsonName, String displayName) {
		this.jsonName = jsonName;
		this.displayName = displayName;
	}

	/** The direction pointing the other way. */
	public AnimDirection opposite() {
		return switch (this) {
			case FORWARD -> BACKWARD;
			case BACKWARD -> FORWARD;
			case LEFT -> RIGHT;
			case RIGHT -> LEFT;
			case UP -> DOWN;
			case DOWN -> UP;
		};
	}
}
