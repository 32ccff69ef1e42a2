/*
 * Lists the two ways a variation picks new occupant positions, each constant carrying a localized
 * label and description computed once when the enum is initialized. getName and toString both
 * return the label, so the choice editor and formatted values show the same text.
 */
package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

/** How the positions of the occupants a variation randomizes are chosen in their rooms. */
public enum VariationPositionDistribution implements ILabeledEnum {
	UNIFORM(Intl.intl("Uniform"), Intl.intl("Positions are drawn uniformly over the free area of the room.")),
	SHUFFLE_EXISTING(Intl.intl("Shuffle Existing"), Intl.intl("The occupants' starting positions are shuffled among them."));

	public final String name;
	public final String desc;

	VariationPositionDistribution(String name, String desc) {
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
