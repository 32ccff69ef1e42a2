/*
 * Lists the ways an imported object can be treated when model elements are generated. Each
 * constant stores a label and a description, both run through Intl.intl, in public final fields,
 * and getName and getDescription return them.
 */
package merlin.data;

import merlin.Intl;

import thunderheadeng.gui.ILabeled;

public enum ImportType implements ILabeled
{
	IGNORED( Intl.intl("<ignored>"), Intl.intl("Object is ignored when generating model elements.")),
	OBSTRUCTION( Intl.intl("Obstruction"), Intl.intl("Object is treated as an obstruction to flow when generating model elements.")),
	FLOOR( Intl.intl("Floor"), Intl.intl("Object is treated as a walking area when generating model elements.") ),
	RAMP( Intl.intl("Ramp"), Intl.intl("Object is treated the same as a floor when generating model elements.")),
	DOOR( Intl.intl("Door"), Intl.intl("Object is treated as a door when generating model elements.")),
	STAIR( Intl.intl("Stair"), Intl.intl("Object is treated as a stair when generating model elements.")),
	ESCALATOR( Intl.intl("Escalator"), Intl.intl("Object is treated the same as a stair when generating model elements.")),
	MOVING_WALKWAY( Intl.intl("Moving Walkway"), Intl.intl("Object is treated the same as a floor when generating model elements.")),

	ROOM( Intl.intl("Room"), Intl.intl("Object is treated as a predefined room when generating model elements.")),
	BUILDING( Intl.intl("Building"), Intl.intl("Object defines properties of profiles or model-level settings.")),

	/**
	 * This lone semicolon closes the constant list so the fields and constructor can follow.
	 */
	;

	/**
	 * This field is separate from Enum.name(): for FLOOR, name holds the Intl.intl("Floor") label,
	 * while name() still returns "FLOOR".
	 */
	public final String name;
	public final String desc;

	private ImportType(String name, String desc)
	{
		this.name = name;
		this.desc = desc;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return desc;
	}

};
