/*
 * Reads a legacy occupant profile, whose settings live in one map keyed by property key, and turns
 * it into a current merlin.data.egress.agents.OccProfile. During deserialization, readObject first
 * fills any key missing from the map with its property's default. Then readResolve checks every
 * stored key against the legacy property list and copies the values onto the new profile. Most
 * values copy directly, while the 3D model passes through legacyConvertAvatars and the initial
 * delay through storeProfileValue. The static property definitions supply the keys and defaults
 * both steps rely on.
 */
package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ProfileProps.Group;
import merlin.data.egress.agents.ProfileProps.Prop;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

public class OccProfile implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Every legacy property built here sits in Group.NONE and formats its value with toString.
	 */
	private static <T> ProfileProps.UnaryPropBuilder<T> newProp(String key, Class<T> type, T defVal, String displayName, String desc) {
		return ProfileProps.buildUnaryProp(Group.NONE, key, type, defVal, displayName, desc).attrFormatValueWithToString();		
	}
	
	/**
	 * Wraps one value with its unit in a ConstantCurve, used as the default of the curve
	 * properties below, for example 1.19 metres per second for speed.
	 */
	private static final ConstantCurve cc(double val, Unit unit) {
		return new ConstantCurve(new UnitDouble(val, unit));	
	}
	
	public static final ProfileProps.UnaryProp<String> 
		PROP_NAME = newProp("OccProfile.NAME", String.class, "", Intl.intl("Name"), "").attrToProp(),
		PROP_DESC = newProp("OccProfile.DESC", String.class, "", Intl.intl("Description"), "").attrToProp();

	public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR = newProp("OccProfile.COLOR", Point3f.class, new Point3f(.4f, .4f, 1), Intl.intl("Color"), "")
				.attrMarkGeometric().attrFormatValueWithToString().attrToProp();

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MAXVEL = merlin.data.egress.agents.OccProfile.newCurveProp(Group.NONE, "OccProfile.MAXVEL", 160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)), Intl.intl("Speed"), "", true)
				.attrFormatValueWithToString().attrToProp();

	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_DIAMETER = merlin.data.egress.agents.OccProfile.newCurveProp(Group.NONE, "OccProfile.DIAMETER", 70367L, cc(.4558, SI.METER), Intl.intl("Shoulder Width"), "", true)
			.attrMarkGeometric().attrFormatValueWithToString().attrToProp();

	public static final ProfileProps.DistProp<String, IUrn<String>> PROP_OCCMODEL = 
			merlin.data.egress.agents.OccProfile.newUrnProp(Group.NONE, "OccProfile.OCCMODEL", 59846346733L,String.class, new Urn("BMan0001","BMan0002","BMan0003",  "BWom0001","BWom0002",	  "CMan0001","CMan0002","CMan0003","CMan0012",    "CWom0001","CWom0018","CWom0019","CWom0001"), Intl.intl("3D Model"), "")
			.attrMarkGeometric().attrFormatValueWithToString().attrToProp();
	
	public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_INI_DELAY = merlin.data.egress.agents.OccProfile.newCurveProp(Group.NONE, "OccProfile.DELAY", 275670542901161L, cc(0, SI.SECOND), Intl.intl("Initial Delay"), "", true)
			.attrMarkGeometric().attrFormatValueWithToString().attrToProp();


	/**
	 * Custom inherits the protected readResolve, so a stored Custom profile also resolves to a
	 * plain current OccProfile.
	 */
	public static class Custom extends OccProfile {
		private static final long serialVersionUID = -1345983822464480721L;
	}
	
	/**
	 * Must be declared after every property it lists, because static fields initialize in textual
	 * order and an earlier declaration would capture nulls. Both initAll and findProp scan this
	 * list.
	 */
	public static final List<ProfileProps.Prop<?,?>> ALL_LEG_PROPS = Arrays.asList(PROP_NAME, PROP_DESC, PROP_COLOR, PROP_OCCMODEL, PROP_DIAMETER, PROP_MAXVEL, PROP_INI_DELAY);
	
	/**
	 * Maps property keys to values. After readObject every key in ALL_LEG_PROPS is present, while
	 * entries with keys outside that list are kept as read.
	 */
	private	Map<Object ,Object> d_data;
	
	
	/**
	 * Equality depends only on the data maps, so a Custom and a plain profile holding the same
	 * data compare equal.
	 */
	@Override public boolean equals(Object obj) { return obj == this || (obj instanceof OccProfile && d_data.equals(((OccProfile)obj).d_data)); }
	
	
	/* init/readResolve() */
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The default fields must be restored first, since initAll works on the map just read.
		in.defaultReadObject();
		initAll(d_data);
	}
	/**
	 * Only adds absent keys; a key already stored with a null value keeps that null.
	 */
	private static void initAll(Map<Object, Object> data) {
		for(Prop<?,?> prop : ALL_LEG_PROPS) {
			if(!data.containsKey(prop.key)) {
				data.put(prop.key, prop.defVal);
			}
		}
	}
	/**
	 * Falls back to the property default when the key is absent, which initAll has already ruled
	 * out for listed properties.
	 */
	private <T> T get(Prop<?,T> legProp) { return (T) d_data.getOrDefault(legProp.key, legProp.defVal); }
	private <T> void copyProp(merlin.data.egress.agents.OccProfile profile, Prop<?,T> legProp, Prop<?,T> currProp) {
		T value = get(legProp);
		profile.set(currProp, value);
	}
	protected Object readResolve() throws ObjectStreamException {
		// findProp is called here only for its check: an unknown key prints a message to standard
		// error and is otherwise ignored, so conversion still completes.
		d_data.keySet().stream().forEach(OccProfile::findProp); // make sure everything converted!
		
		merlin.data.egress.agents.OccProfile prof = new merlin.data.egress.agents.OccProfile();
		copyProp(prof, PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
		copyProp(prof, PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
		copyProp(prof, PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
		copyProp(prof, PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);
		copyProp(prof, PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);
		// The model and initial delay skip copyProp: the model urn goes through
		// legacyConvertAvatars, and the delay goes to storeProfileValue together with the legacy
		// property itself and two flags.
		prof.set(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL, merlin.data.egress.agents.OccProfile.legacyConvertAvatars(get(PROP_OCCMODEL)));
		prof.storeProfileValue(PROP_INI_DELAY, get(PROP_INI_DELAY), true, false);
		return prof;
	}
	/**
	 * Returns the first legacy property whose key equals the given name, or null after logging;
	 * the generic cast is unchecked.
	 */
	private static <T> Prop<?,T> findProp(Object propName) {
		for(Prop<?,?> prop : ALL_LEG_PROPS) {
			if(prop.key.equals(propName)) {
				return (Prop<?, T>) prop;
			}
		}
		System.err.println("Could not find legacy prop "+propName);
		return null;
	}
}
