/*
 * Lists the two room rules for randomized occupants, each constant with a localized label and
 * description computed once at enum initialization. getName and toString return the same label;
 * getDescription returns the description.
 */
package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

/** Which rooms the occupants a variation randomizes may be placed in. */
public enum VariationRoomRule implements ILabeledEnum {
	SAME_ROOM(Intl.intl("Same Room"), Intl.intl("Each occupant is placed in the room it starts in.")),
	ANY_ROOM(Intl.intl("Any Room"), Intl.intl("Each occupant is placed in any room of the floor it starts on."));

	public final String name;
	public final String desc;

	VariationRoomRule(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		return name;
	}
}
