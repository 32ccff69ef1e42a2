/*
 * Lists how occupants use escalators and moving walkways, pairing each localized label and
 * description with a flag for standing versus walking.
 */
package common.data;

import merlin.Intl;

import thunderheadeng.gui.ILabeled;

public enum EscalatorPreference implements ILabeled {
	STAND_ANYWHERE(Intl.intl("Stand anywhere"),Intl.intl("Occupants will stand on either side."),true),
	STAND_LEFT(Intl.intl("Stand left"),Intl.intl("Occupants will stand on the left side."),true),
	STAND_RIGHT(Intl.intl("Stand right"),Intl.intl("Occupants will stand on the right side."),true),
	WALK(Intl.intl("Walk"),Intl.intl("Occupants will walk on the escalator or moving walkway."),false),
	;
	
	public final String name,desc;
	/**
	 * True for all three STAND_ constants and false only for WALK, so code can ask whether
	 * occupants stand without checking each side.
	 */
	public final boolean standing;
	
	EscalatorPreference(String name, String desc, boolean standing) {
		this.name = name;
		this.desc = desc;
		this.standing = standing;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return desc;
	}
}
