package common.data;

import merlin.Intl;

import thunderheadeng.gui.ILabeled;

/**
 * How an elevator is used. Data saved before elevators had a type reads as EVAC.
 */
public enum ElevatorType implements ILabeled {
	EVAC(Intl.intl("Evacuation"),Intl.intl("The elevator takes occupants from their floors to the discharge floor.")),
	STANDARD(Intl.intl("Standard"),Intl.intl("The elevator takes each occupant to the floor the occupant calls for.")),
	;

	public final String name,desc;

	ElevatorType(String name, String desc) {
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
