package merlin.data.egress;

import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;

/**
 * A level of the building: the group of the walkable components drawn on it, and the height new
 * components are drawn at when it is the active floor.
 */
public class Floor extends GeomComposite<IMerlinObj> {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Floor> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(Floor.class, PropertyDefs.none(),
			GeomComposite.PROP_TYPES);

	public static final DisplayProp<UnitDouble> WORKING_Z = DisplayProps.build("Floor.WORKING_Z", new UnitDouble(0, SI.METER),
			Intl.intl("Z Location"), Intl.intl("The height new components on the floor are drawn at."), 0)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrGetter(Floor::getWorkingZ, Stream.empty())
			.attrSetter(Floor::setWorkingZ, null)
			.attrFinish();

	private UnitDouble d_workingZ;

	public Floor(String name, UnitDouble workingZ) {
		super(name);
		d_workingZ = workingZ;
	}

	/** A floor named after its height. */
	public static Floor atHeight(UnitDouble workingZ) {
		return new Floor(String.format(Intl.intl("Floor %s"), workingZ.convert(Geometry.LENGTH_UNIT)), workingZ);
	}

	public UnitDouble getWorkingZ() {
		return d_workingZ;
	}

	public void setWorkingZ(UnitDouble workingZ) {
		if (workingZ.equals(d_workingZ))
			return;
		d_workingZ = workingZ;
		changedEvt(WORKING_Z);
	}

	/** The name the user gave the floor. */
	public String getBaseName() {
		return getName();
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Floor Group");
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
