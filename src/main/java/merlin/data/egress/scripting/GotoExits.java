package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * Represents a destination consisting of a set of {@link EgressDoor}s. Note that "goto exits" does not
 * require that the occupant must go to all doors in the set but rather that they go to *any* of the
 * doors in the set.
 */
public class GotoExits extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L; 
	
	//	STATIC
	//	------
	public static final PropertyDefs<GotoExits> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoExits.class, 
			PropertyDefs.serializedOnly(
					obj -> obj.d_props,
					obj -> obj.d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), 
			Filters.reject(NamedMerlinObj.NAME));
		
/**
 * Declared after PROP_TYPES because attrStoreAsPlainOldData reads PROP_TYPES during static
 * initialization. An empty set means "any exit" and is shown as "[any]". The dependency is weak
 * and tracks only doors for which EgressDoor::isExit holds.
 */
@SuppressWarnings("unchecked")
	public static final DisplayProp<Set<EgressDoor>>	PROP_EXITS
																= (DisplayProp) DisplayProps.buildGeneric("GotoExits.EXITS", Set.class, DisplayProps.emptySet(EgressDoor.class), 
																		Intl.intl("Exits"), "")
																	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																	.attrFormatValue(exits -> MerlinUtil.formatNamedSet((Set<EgressDoor>) exits, Intl.intl("[any]")))
																	.attrStoreAsPlainOldData(PROP_TYPES)
																	.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, EgressDoor.class, EgressDoor::isExit))
																	.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getDoors(md, Intl.intl("[any]"))))
																	.attrFinish();

/**
 * Must follow PROP_EXITS in static order, since the getter and its dependency stream refer to it.
 * Listing STORED_NAME and PROP_EXITS makes the derived name refresh when either one changes.
 */
public static final DisplayProp<String>				NAME = (DisplayProp<String>) buildCustomNameProp(PROP_TYPES)
																	.attrGetter(obj -> {
																		String name = obj.getStoredName();
																		
																		// With no stored name, the name comes from the
																		// exits. One door gives "Exit <door name>", an empty
																		// set gives "Exit <any>", and two or more give "Exit
																		// <door set>".
																		if (name == null)
																		{
																			Set<EgressDoor> exits = obj.get(GotoExits.PROP_EXITS);
																			if (exits.size() == 1)
																				name = String.format(Intl.intl("Exit <%s>"), exits.iterator().next().getName()); // $NON-NLS-1$
																			else
																				if (exits.isEmpty())
																					name = Intl.intl("Exit <any>"); // $NON-NLS-1$
																				else
																					name = String.format(Intl.intl("Exit <door set>")); // $NON-NLS-1$
																		}
																		return name;
																	}, Stream.of(STORED_NAME, PROP_EXITS))
																	.attrFinish();
	
	//	MEMBERS
	//	-------
	private PropertySet	d_props = new PropertySet();
	
	//	CONSTRUCTORS
	//	------------
	public GotoExits()
	{
		// An empty set means the occupant may go to any exit (see isGotoAny).
		this(Collections.emptySet());
	}
	
	public GotoExits(Set<EgressDoor> exits)
	{
		// A null name leaves the NAME getter to derive a name from the exits.
		super(null);
		set(PROP_EXITS, exits);
	}
	
	//	MISC OVERRIDES
	//	--------------
	
	@Override
	public boolean mustBeLast() { return true;}
	
	/**
	 * Together with mustBeLast above, this marks the action as ending the behavior, so nothing may
	 * follow it.
	 */
	@Override
	public boolean isTerminal() { return true;}

	@Override
	public boolean isImmediate() { return false;}

	/**
	 * @return true if this action sends the occupant to any available exit; false if it sends the occupant to
	 * a specific subset of exits
	 */
	public boolean isGotoAny() { return get(PROP_EXITS).isEmpty();}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() { return PROP_TYPES;}
	
	/**
	 * Creates a new ExitDestination for the current set of exits.
	 */
	@Override
	public IDestination getDestination() { return new ExitDestination();}
		
	/**
	 * Holds the exits set read from PROP_EXITS when getDestination was called. Equality and
	 * hashing depend only on that set, so destinations from different GotoExits objects with equal
	 * sets compare equal.
	 */
	private class ExitDestination implements IDestination
	{
		private final Set<EgressDoor>		d_exits;
		
		private ExitDestination()
		{
			d_exits = get(PROP_EXITS);
		}
		
		@Override
		public int hashCode() { return 0xf98af3ee ^ d_exits.hashCode();}
		
		@Override
		public boolean equals(Object obj)
		{
			return obj == this
						||  obj instanceof ExitDestination edest
								&&	edest.getExits().equals(d_exits)
				;
			
		}
		
		protected Set<EgressDoor> getExits() { return d_exits;}
		
		@Override
		public IUnreachable getUnreachable(IEgressComp source) { return null;}
		
		/**
		 * @return an IUnreachable instance that can be used to create the proper SimError for this destination 
		 * action when none of the exits can be reached
		 */
		private IUnreachable allExitsUnreachable()
		{
			return new IUnreachable()
			{
				@Override
				public SimError getError(IMerlinObj source)
				{
					String name = MerlinUtil.getName(source);
					return new SimError(SimError.Level.MODERATE, 
							String.format(Intl.intl("\"%s\" cannot reach any exits."), name), //$NON-NLS-1$
							String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."),name), //$NON-NLS-1$
							source);
				}
			};
		}
		
		/**
		 * @return an IUnreachable instance that can be used to create the proper SimError for this destination 
		 * action when some, but not all, of the exits cannot be reached
		 */
		private IUnreachable someExitsUnreachable(List<? extends IEgressConnector> exits)
		{
			return new IUnreachable()
			{
				@Override
				public SimError getError(IMerlinObj source)
				{
					IMerlinObj[] objs = new IMerlinObj[1 + exits.size()];
					for (int m = 0; m < exits.size(); m++)
						objs[m] = (IMerlinObj) exits.get(m);
					objs[objs.length-1] = source;
					String	name = MerlinUtil.getName(source);
					return new SimError(SimError.Level.MODERATE, 
							String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()), //$NON-NLS-1$
							String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."),name), //$NON-NLS-1$
							objs);
				}
			};
		}
		
		/**
		 * @return an empty collection
		 */
		@Override
		public Collection<? extends IEgressComp> getExitComponents()
		{
			return Collections.emptyList();
		}
}
	
	private int surrogateHashCode()
	{
		final int	PRIME = 31;
		int	result = 7;
		
		for (EgressDoor edr : get(PROP_EXITS))
		{
			result = PRIME * result + theUtil.hashCode(edr);		
		}
		
		return result;
	}
}
