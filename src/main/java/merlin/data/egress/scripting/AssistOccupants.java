/*
 * Destination action that makes an occupant assist a given assisted evacuation team, with every
 * setting held in one PropertySet: the team, the client awareness mode, the rooms that mode may
 * use, and an awareness radius. The constructor stores the team, getName derives the read-only
 * NAME from it, and getDestination wraps the action in a Destination whose equality depends only
 * on the team. The awareness setter keeps the room list empty whenever the mode is changed to
 * anything other than ROOMS.
 */
package merlin.data.egress.scripting;

import common.data.ClientAwareness;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class AssistOccupants extends AMerlinObj implements IDestinationAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Data
	private static final long serialVersionUID = 1L;

	/**
	 * IBehaviorAction's properties are inherited except NAME, which is redefined below as
	 * read-only.
	 */
	public static final PropertyDefs<AssistOccupants> PROP_TYPES = PropertyDefs.defsInheritPropsOnly(
			AssistOccupants.class, PropertyDefsFramework.serializedOnly(
					obj -> obj.d_props,
					obj -> obj.d_props = new PropertySet()),
			IBehaviorAction.PROP_TYPES, Filters.reject(NamedMerlinObj.NAME));

	/**
	 * Defaults to null and holds a strong dependency link to the team object; the editor lists the
	 * scenario's evacuation teams.
	 */
	public static final DisplayProp<AssistedEvacTeam> TEAM = DisplayProps
			.build("AssistOccupants.TEAM", AssistedEvacTeam.class,
			null, Intl.intl("Team"),
			Intl.intl("The team on which the occupant will assist."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyAsValue(prop,
					DLink.STRONG, AssistedEvacTeam.class, Predicates
							.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().singleObj(
					md -> ObjSources.getEvacTeams(md, null))).attrFinish();

	/**
	 * Each room in the set is tracked with a weak dependency, and an empty set is shown as
	 * "[none]"; the set is only meaningful while CLIENT_AWARENESS is ROOMS.
	 */
	public static final DisplayProp<Set<IEgressOccupiable>> ROOMS = DisplayProps
			.<Set<IEgressOccupiable>> build("AssistOccupants.ROOMS",
					theUtil.makeGeneric(Set.class), Collections.emptySet(),
					Intl.intl("Rooms"),
					Intl.intl("The rooms in which this assistant can assist clients."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop,
					DLink.WEAK, IEgressOccupiable.class, Predicates
							.alwaysTrue()))
			.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getRooms(md, Intl.intl("[none]"))))
			.attrFinish();

	public static final DisplayProp<ClientAwareness> CLIENT_AWARENESS = DisplayProps
			.build("AssistOccupants.CLIENT_AWARENESS", ClientAwareness.class,
			ClientAwareness.GLOBAL, Intl.intl("Client Awareness"),
					Intl.intl("Determines which clients the assistant can assist."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(awareness -> awareness.name)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrSetter(
					// the room list only applies to room awareness, so it is cleared otherwise
					(prop, obj, val) -> {
						// Updates are paused around both writes. Rooms are cleared only when
						// compareAndSetDirect reports a real change, so setting the same mode
						// again leaves them alone. The second setter lambda writes the mode
						// without touching the rooms.
						obj.pauseUpdates();
						if( PROP_TYPES.compareAndSetDirect(obj, prop, val) ) {
							if( val != ClientAwareness.ROOMS ) {
								obj.set(ROOMS, Collections.emptySet());
							}
						}
						// resumeUpdates runs even when nothing changed, which keeps every
						// pauseUpdates call paired with a resume.
						obj.resumeUpdates();
					},
					(prop, obj, val) -> PROP_TYPES.compareAndSetDirect(obj, prop, val))
			.attrUndoPropRestore(false, ROOMS)
			.attrComparisonEditor(PropComparisons.factory().options(ClientAwareness.values()))
			.attrFinish();

	/**
	 * Text shown for the infinite radius. The default radius is positive infinity metres, which
	 * the description presents as having no distance requirement.
	 */
	public static final String AWARENESS_RADIUS_DISABLED_STR = Intl.intl("INF");
	public static final DisplayProp<UnitDouble> AWARENESS_RADIUS = DisplayProps
			.build("AssistOccupants.AWARENESS_RADIUS", new UnitDouble(Double.POSITIVE_INFINITY, SI.METER), 
					Intl.intl("Awareness Radius"),
					String.format(Intl.intl("The assistant will only assist clients they have been within this distance to.\n\"%s\" may be specified to disable distance requirements."), AWARENESS_RADIUS_DISABLED_STR), 0)
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
			.attrFinish();

	/**
	 * Groups the awareness mode, the room list and the radius into one composite property.
	 */
	static final CompositeProp AWARENESS_COMP_PROP = CompositeProps
			.build(CLIENT_AWARENESS, ROOMS, AWARENESS_RADIUS)
			.attrMarkers(MerlinData.SCENARIO_MARKER)
			.attrStoreAsComposite(PROP_TYPES)
			.attrFinish();

	/**
	 * Read-only name computed by getName from TEAM.
	 */
	public static final DisplayProp<String> NAME = PROP_TYPES
			.storeAsReadOnly(NamedMerlinObj.NAME)
			.attrGetter((AssistOccupants obj) -> obj.getName(), TEAM)
			.attrFinish();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance Data
	private PropertySet d_props = new PropertySet();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public AssistOccupants(AssistedEvacTeam team) {
		super();
		// Writes the team straight into d_props rather than through set, so no setter logic runs
		// during construction.
		d_props.set(TEAM, team);
	}

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
	// Only performs default field deserialization, which restores d_props along with the object's
	// other serialized fields.
	in.defaultReadObject();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Getters/Setters
	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public String getName() {
		// For example, a team named "Red" yields "Assist <Red>", as long as the translated format
		// keeps the %s.
		return String.format(Intl.intl("Assist <%s>"),
				get(TEAM).getName());
	}

	@Override
	public void setName(String name) {
		// no-op
	}

	/**
	 * Returns a new Destination on each call; distinct instances still compare equal when they
	 * refer to the same team.
	 */
	@Override public IDestination getDestination() { return new Destination(); }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MerlinObj Methods
	@SuppressWarnings("unchecked")
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	private int surrogateHashCode() { return hashCode(); }

	public class Destination implements IDestination {
		@Override public IUnreachable getUnreachable(IEgressComp source) { return null; }

		@Override public Collection<? extends IEgressComp> getExitComponents()
		throws Exception { throw new Exception(); }

		@Override
		public boolean equals(Object obj) {
			// Two destinations match when their enclosing actions hold equal teams, even if the
			// actions are different objects.
			return obj == this ||
					obj instanceof Destination
					&& ((AssistedEvacTeam)((Destination)obj).getAction().get(TEAM)).equals(get(TEAM));
		}

		@Override
		public int hashCode() {
			// Combines a fixed constant with the team's hash, so destinations that are equal under
			// equals share a hash code.
			return 0x0fa9832f ^ ((AssistedEvacTeam)getAction().get(TEAM)).hashCode();
		}

		protected AssistOccupants getAction() { return AssistOccupants.this; }
	}
}
