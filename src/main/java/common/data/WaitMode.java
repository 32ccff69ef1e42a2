/*
 * Lists how an occupant behaves while waiting, pairing each localized label and description with
 * two flags: whether they avoid others and whether others collide with them.
 */
package common.data;

import merlin.Intl;

import thunderheadeng.gui.ILabeled;

public enum WaitMode implements ILabeled {
	AVOID(Intl.intl("Avoid others"),Intl.intl("The occupant will avoid others while waiting, if possible."),true,true),
	WAIT_IN_PLACE_COLLISIONS(Intl.intl("Wait in place with collisions"),Intl.intl("The occupant will wait in their desired location but will not avoid\nothers. Others must still avoid them, however. This might be useful\nif the occupant is sitting in an open area."),false,true),
	WAIT_IN_PLACE_NO_COLLISIONS(Intl.intl("Wait in place without collisions"),Intl.intl("The occupant will wait in their desired location and others\ncan pass through them. This may be useful in tight seating\nareas where the occupant is actually sitting and should not\nblock flow."),false,false),
	;
	public final String name,desc;
	/**
	 * avoid is true only for AVOID, and collide is false only for WAIT_IN_PLACE_NO_COLLISIONS. The
	 * middle constant, with avoid false and collide true, is the occupant who does not steer
	 * around others but whom others must still steer around.
	 */
	public final boolean avoid,collide;
	
	WaitMode(String name, String desc, boolean avoid, boolean collide) {
		this.name = name;
		this.desc = desc;
		this.avoid = avoid;
		this.collide = collide;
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
