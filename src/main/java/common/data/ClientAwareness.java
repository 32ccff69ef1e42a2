/*
 * Lists the ways an assistant can limit which clients it helps during an action, each with a
 * localized label and description returned through ILabeled.
 */
package common.data;

import merlin.Intl;

import thunderheadeng.gui.ILabeled;

public enum ClientAwareness implements ILabeled {
	/**
	 * Intl.intl runs in each constant's initializer, so labels are looked up once when the enum
	 * class loads, not on every getName or getDescription call.
	 */
	GLOBAL(Intl.intl("Global"),Intl.intl("The assistant will assist all clients.")),
	LINE_OF_SIGHT(Intl.intl("Line of Sight"),Intl.intl("The assistant will only assist clients\nthey have had line-of-sight to during this action.")),
	STARTING_ROOM(Intl.intl("Starting Room"),Intl.intl("The assistant will only assist clients\nin the room where they started this action.")),
	CURRENT_ROOM(Intl.intl("Current Room"),Intl.intl("The assistant will only assist clients\nwho have been in the same room as the assistant during this action.")),
	ROOMS(Intl.intl("Specified Rooms"),Intl.intl("The assistant will only assist clients\nin the specified rooms.")),
	;
	public final String name;
	public final String desc;
	
	ClientAwareness(String name, String desc) {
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
}
