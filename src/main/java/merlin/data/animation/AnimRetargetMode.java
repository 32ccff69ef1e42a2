package merlin.data.animation;

import merlin.Intl;

/**
 * How a clip is fitted to the avatar that plays it. jsonName is the name in animation files. The
 * animation editor makes only SELF and OTHER; a clip with another mode had it set by hand.
 */
public enum AnimRetargetMode {
	NONE("none", Intl.intl("None"), false, true),
	SELF("self", Intl.intl("Clip File"), false, false),
	OTHER("other", Intl.intl("Base Pose File"), true, false),
	;

	public final String jsonName;
	public final String displayName;
	/** whether the base pose the clip is fitted from comes from a file other than the clip's */
	public final boolean requiresExternalBasePoseSource;
	/** whether the mode was set by hand rather than made by the animation editor */
	public final boolean manuallyCreated;

	AnimRetargetMode(String jsonName, String displayName, boolean requiresExternalBasePoseSource, boolean manuallyCreated) {
		this.jsonName = jsonName;
		this.displayName = displayName;
		this.requiresExternalBasePoseSource = requiresExternalBasePoseSource;
		this.manuallyCreated = manuallyCreated;
	}
}
