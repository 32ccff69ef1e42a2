/*
 * Lists the two ways a variation picks new occupant profiles, each constant keeping a localized
 * label and description. toString returns the label, matching getName, so choice lists and
 * formatted values show the same text.
 */
package merlin.data.montecarlo;

import merlin.Intl;
import merlin.util.ILabeledEnum;

/** How the profiles of the occupants a variation randomizes are chosen. */
public enum VariationProfileRule implements ILabeledEnum {
	NEW_DISTRIBUTION(Intl.intl("New Distribution"), Intl.intl("Each occupant gets a profile drawn from the given distribution.")),
	SHUFFLE_EXISTING(Intl.intl("Shuffle Existing"), Intl.intl("The occupants' profiles are shuffled among them."));

	public final String name;
	public final String desc;

	VariationProfileRule(String name, String desc) {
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
