/*
 * Holds the settings for a behavior action in which an occupant seeks another occupant picked by
 * tags. Every setting is a DisplayProp kept in the instance's own PropertySet through PROP_TYPES,
 * marked as scenario data and given a comparison editor. The nested enums supply the label and
 * description for each choice. The name is never stored: the NAME getter rebuilds it from the tag
 * logic and tag set through formatName. getDestination hands back one shared, stateless
 * destination object, so no per-instance path data comes from this class.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.ILabeled;
import thunderheadeng.gui.framework.property.CompositeProp;
import thunderheadeng.gui.framework.property.CompositeProps;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * The parameters for a "goto occupant" action to define the destination occupant.
 */
public class GotoOcc extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L; 
	
	//	NESTED TYPES
	//	------------
	
	/**
	 * Defines the occupant's preference for a destination occupant based on the distance to the occupant.
	 */
    public enum DistancePref implements ILabeledEnum, ILabeled
	{
	    /**
	     * RANDOM is the default that PROP_DIST_PREF gives to new actions.
	     */
	    RANDOM		(Intl.intl("None"), Intl.intl("The occupant has no distance preference. A destination occupant is chosen at random from those available.")), //$NON-NLS-1$
		NEAREST		(Intl.intl("Nearest"), Intl.intl("The nearest available occupant is chosen.")); //$NON-NLS-1$
		
		public final String	name;
		public final String	desc;
		
		DistancePref(String name, String desc) { this.name = name;  this.desc = desc;}

		@Override
		public String getDescription() { return desc;}
		
		@Override
		public String getName() { return name;}
	};
	
	/**
	 * Defines how the source occupant will track the destination occupant.
	 */
    public enum Tracking implements ILabeledEnum, ILabeled
	{
	    /**
	     * DYNAMIC_ONCE is the default that PROP_TRACKING gives to new actions.
	     */
	    DYNAMIC_ONCE (Intl.intl("Go to occupant"), Intl.intl("The source occupant seeks the destination occupant until they are within the arrival\nradius and have a clear line-of-sight.")), //$NON-NLS-1$
		
		DYNAMIC_CONTINUOUS (Intl.intl("Follow occupant"), Intl.intl("The source occupant seeks and follows the destination occupant as long as the\ndestination occupant is still in the simulation and has the desired tags.")), //$NON-NLS-1$
		
		INITIAL_LOC (Intl.intl("Go to initial location"), Intl.intl("The source occupant records the location of the destination occupant when the action\nis started and then seeks that point until they are within the arrival radius and\nhave a clear line-of-sight to the point.\nNOTE: The destination occupant may not still be at the point when the source occupant\narrives.")); //$NON-NLS-1$
		
		public final String	name;
		public final String	desc;
		
		Tracking(String name, String desc) { this.name = name;  this.desc = desc;}

		@Override
		public String getDescription() { return desc;}
		
		@Override
		public String getName() { return name;}
	};
	
	/**
	 * Each constant carries its own formatter, so formatName can word the tag list to match the
	 * logic without a switch on the enum.
	 */
	public enum TagLogic implements ILabeledEnum, ILabeled
    {
        /**
         * ALL is the default for PROP_TAG_LOGIC, and its formatter joins tag names with " and ".
         */
        ALL         (Intl.intl("All"), Intl.intl("The destination occupant must have all the specified tags."), //$NON-NLS-1$
                        tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" and "), 25)), //$NON-NLS-1$
        /**
         * ANY's formatter passes " or " where ALL passes " and "; both pass the same trailing
         * argument of 25 to MerlinUtil.formatStrTags.
         */
        ANY(Intl.intl("Any"), Intl.intl("The destination occupant must have any of the specified tags."), //$NON-NLS-1$
                tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" or "), 25)); //$NON-NLS-1$
        
        public final String name;
        public final String desc;
        /**
         * Takes the tag names as strings, not Tag objects, so callers must convert first, as the
         * NAME getter does with Tag::toString.
         */
        public final Function<Set<String>, String> formatTags;
        
        TagLogic(String name, String desc, Function<Set<String>, String> formatTags) { this.name = name;  this.desc = desc; this.formatTags = formatTags;}
    
        @Override
        public String getDescription() { return desc;}
        
        @Override
        public String getName() { return name;}
    }
	
	/**
	 * Defines what to do if there are no occupants matching the tag criteria when the action is started.
	 */
    public enum TargetNotFound implements ILabeledEnum, ILabeled
	{
	    /**
	     * SKIP is the default for PROP_NO_OCCUPANTS.
	     */
	    SKIP	    (Intl.intl("Skip action"), Intl.intl("This action is skipped.")), //$NON-NLS-1$
		
		WAIT	    (Intl.intl("Wait"), Intl.intl("The source occupant waits until a destination occupant can be found.")); //$NON-NLS-1$
		
		public final String	name;
		public final String	desc;
		
		TargetNotFound(String name, String desc) { this.name = name;  this.desc = desc;}

		@Override
		public String getDescription() { return desc;}
		
		@Override
		public String getName() { return name;}
	};
	
	/**
	 * Defines what to do if the current destination occupant becomes unreachable, such as if all paths to the
	 * destination occupant become blocked
	 */
    public enum TargetUnreachable implements ILabeledEnum, ILabeled
	{
	    /**
	     * SKIP is the default for PROP_UNREACHABLE; RESTART differs from WAIT in that a new
	     * destination occupant may be picked.
	     */
	    SKIP (Intl.intl("Skip action"), Intl.intl("This action is skipped.")), //$NON-NLS-1$
		
		WAIT (Intl.intl("Wait"), Intl.intl("The source occupant waits until their current destination occupant becomes reachable again.")), //$NON-NLS-1$
		
		RESTART (Intl.intl("Restart action"), Intl.intl("The action is restarted so a new destination occupant can be found.")); //$NON-NLS-1$
		
		public final String	name;
		public final String	desc;
		
		TargetUnreachable(String name, String desc) { this.name = name;  this.desc = desc;}

		@Override
		public String getDescription() { return desc;}
		
		@Override
		public String getName() { return name;}
	};
	
	//	STATIC
	//	------
	public static final PropertyDefs<GotoOcc> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(GotoOcc.class, 
			PropertyDefs.serializedOnly(obj -> obj.d_props, obj -> obj.d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), 
			Filters.reject(NamedMerlinObj.NAME));
	
	/**
	 * The key string ends in a space and is the same key that getLegacyPre170Tags reads. Values
	 * are shown by turning the Tag set into strings. The dependency callback from TagsUtil ties
	 * this property to the tags it holds. The comparison editor offers the tags that ObjSources
	 * finds in the model.
	 */
	public static final DisplayProp<Set<Tag>>	PROP_GOTO_TAGS
														= (DisplayProp<Set<Tag>>) DisplayProps.buildGeneric("GotoOcc.TAGS ", Set.class, theUtil.emptySet(Tag.class), //$NON-NLS-1$
																		Intl.intl("Occupant Tags"),
																		Intl.intl("Defines the tags used to find a destination occupant."))
																	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																	.attrFormatValue( tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings((Set<Tag>) tags)))
																	.attrStoreAsPlainOldData(PROP_TYPES)
																    .attrDependency(TagsUtil::getTagCallback)
																	.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
																	.attrFinish();
    
    /**
     * Changing this value changes the derived NAME, since the NAME getter lists it as an input.
     */
    public static final DisplayProp<TagLogic>  PROP_TAG_LOGIC
                                                        = DisplayProps.build("GotoOcc.TAG_LOGIC ", TagLogic.class, TagLogic.ALL, //$NON-NLS-1$
                                                                        Intl.intl("Tag Logic"),
                                                                        Intl.intl("Defines how the tags are combined in order to find a destination occupant."))
                                                                    .attrAddMarkers(MerlinData.SCENARIO_MARKER)
                                                                    .attrFormatValue(logic -> logic.name)
                                                                    .attrStoreAsPlainOldData(PROP_TYPES)
                                                                    .attrComparisonEditor(PropComparisons.factory().options(TagLogic.values()))
                                                                    .attrFinish();
    
    /**
     * The comparison editor can only pick among the DistancePref constants, so no value outside
     * the enum can be set through it.
     */
    public static final DisplayProp<DistancePref>	PROP_DIST_PREF
							                            = DisplayProps.build("GotoOcc.DIST_PREF", DistancePref.class, DistancePref.RANDOM, //$NON-NLS-1$
							                                            Intl.intl("Distance Preference"),
							                                            Intl.intl("Defines the occupant's preference for a destination occupant based on the distance\nto the occupant."))
							                                        .attrAddMarkers(MerlinData.SCENARIO_MARKER)
							                                        .attrFormatValue(v -> v.name)
							                                        .attrStoreAsPlainOldData(PROP_TYPES)
							                                        .attrComparisonEditor(PropComparisons.factory().options(DistancePref.values()))
							                                        .attrFinish();
										
	/**
	 * The shown text is the constant's label, such as "Follow occupant", rather than the Java
	 * constant name.
	 */
	public static final	DisplayProp<Tracking>		PROP_TRACKING
															= DisplayProps.build("GotoOcc.TRACKING", Tracking.class, Tracking.DYNAMIC_ONCE, //$NON-NLS-1$
																			Intl.intl("Tracking"),
																			Intl.intl("Defines how the source occupant will track the destination occupant."))
																		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																		.attrFormatValue(v -> v.name)
																		.attrStoreAsPlainOldData(PROP_TYPES)
																		.attrComparisonEditor(PropComparisons.factory().options(Tracking.values()))
																		.attrFinish();
										
	/**
	 * Defaults to 1.0 metre and holds a UnitDouble, so the value keeps its unit rather than a bare
	 * number.
	 */
	public static final	DisplayProp<UnitDouble>		PROP_ARRIVAL_RADIUS
														= DisplayProps.build("GotoOcc.ARRIVAL_RADIUS", new UnitDouble(1.0, SI.METER), //$NON-NLS-1$
																		Intl.intl("Arrival Radius"),
																		Intl.intl("The distance to the destination occupant at which the source occupant\ndecides they have reached the destination."),
																		0)
																	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																	.attrStoreAsPlainOldData(PROP_TYPES)
																	.attrComparisonEditor(PropComparisons.factory().unitdouble(0))
																	.attrFinish();
										
	/**
	 * Applies only when the action starts and no occupant has the required tags. PROP_UNREACHABLE
	 * covers a chosen occupant that later cannot be reached.
	 */
	public static final	DisplayProp<TargetNotFound>	PROP_NO_OCCUPANTS
													    = DisplayProps.build("GotoOcc.PROP_NO_OCCUPANTS", TargetNotFound.class, TargetNotFound.SKIP, //$NON-NLS-1$
							                                            Intl.intl("No available occupants"),
							                                            Intl.intl("Defines what to do if there are no occupants matching the tag\ncriteria when the action is started."))
							                                        .attrAddMarkers(MerlinData.SCENARIO_MARKER)
							                                        .attrFormatValue(v -> v.name)
							                                        .attrStoreAsPlainOldData(PROP_TYPES)
							                                        .attrComparisonEditor(PropComparisons.factory().options(TargetNotFound.values()))
							                                        .attrFinish();

	public static final	DisplayProp<TargetUnreachable>	PROP_UNREACHABLE
																= DisplayProps.build("GotoOcc.PROP_UNREACHABLE", TargetUnreachable.class, TargetUnreachable.SKIP, //$NON-NLS-1$
							                                            Intl.intl("Destination unreachable"),
																		Intl.intl("Defines what to do if the current destination occupant becomes unreachable,\nsuch as if all paths to the destination become blocked."))
																	.attrAddMarkers(MerlinData.SCENARIO_MARKER)
																	.attrFormatValue(v -> v.name)
																	.attrStoreAsPlainOldData(PROP_TYPES)
																	.attrComparisonEditor(PropComparisons.factory().options(TargetUnreachable.values()))
																	.attrFinish();
							
	/**
	 * The name is read-only and worked out afresh on each read. The Stream.of list names the two
	 * inputs, so a change to either one refreshes it. For example, with logic ANY and tags A and
	 * B, each Tag is turned into a string, put into a set and passed to formatName, which prefixes
	 * the ANY formatter's output with "Goto Occ ". Because the strings are collected into a set,
	 * tags whose strings are equal are shown only once.
	 */
	public static final DisplayProp<String>				NAME
														= PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
																	.attrGetter(obj -> formatName(obj.get(PROP_TAG_LOGIC), obj.get(PROP_GOTO_TAGS).stream().map(Tag::toString).collect(Collectors.toSet())), 
																	           Stream.of(PROP_TAG_LOGIC, PROP_GOTO_TAGS))
																	.attrFinish();
	
    /**
     * Binds the tag set and tag logic into one composite property stored through PROP_TYPES, so
     * the two can be shown and kept together.
     */
    @SuppressWarnings("unchecked")
   static final CompositeProp TAGS_COMPOSITE = CompositeProps.<MerlinData> build(PROP_GOTO_TAGS, PROP_TAG_LOGIC)
                                                                            .attrMarkers(MerlinData.SCENARIO_MARKER)
                                                                            .attrStoreAsComposite(PROP_TYPES)
                                                                            .attrFinish();
    
	//	MEMBERS
	//	-------
	private PropertySet	d_props = new PropertySet();
	
	//	CONSTRUCTORS
	//	------------
	public GotoOcc()
	{
	        // No name is passed to the parent; the NAME getter derives the shown name from the tag
	        // settings instead.
	        super(null);
	}
	
	/**
	 * Reads from the raw PropertySet, so it returns whatever is stored under the legacy key, or an
	 * empty set if nothing is there.
	 */
	@Deprecated
	public Set<String> getLegacyPre170Tags()
	{
	    // The key, trailing space included, matches PROP_GOTO_TAGS, but this typed view reads the
	    // value as strings instead of Tag objects.
	    final IPropertySet.Prop<Set<String>> LEGACY_TAGS = new IPropertySet.Prop<Set<String>>("GotoOcc.TAGS ", Collections.emptySet());
	    return d_props.get(LEGACY_TAGS);
	}
	
	//	IBehaviorAction IMPLEMENTATION
	//	------------------------------
	@Override
	public boolean isTerminal() { return false;}

	/**
	 * Together with isTerminal returning false, this lets other actions follow this one in a
	 * behavior.
	 */
	@Override
	public boolean mustBeLast() { return false;}

	@Override
	public boolean isImmediate() { return false;}
	
	/**
	 * Kept static so a name can be built from a logic value and tag names alone, without an
	 * instance. The result is the localized "Goto Occ %s" pattern filled with the text from
	 * logic.formatTags.
	 */
	public static String formatName(TagLogic logic, Set<String> tagNames)
	{
	    return String.format(Intl.intl("Goto Occ %s"), logic.formatTags.apply(tagNames)); //$NON-NLS-1$
	}

	/**
	 * Returns false because NAME is derived and read-only, so a name set by hand would never be
	 * shown.
	 */
	@Override
	public boolean isSetNameSupported() { return false;}
	
	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() { return PROP_TYPES;}
	
	/**
	 * Gives every caller the same shared instance, since the destination holds no data from this
	 * action.
	 */
	@Override
	public IDestination getDestination()
	{
		return Destination.INSTANCE;
	}
	
	/*
	 * Placeholder destination shared by all instances; it has no exit components.
	 */
	private static class Destination implements IDestination
	{
		/**
		 * The single shared destination; being stateless, it can be reused across all GotoOcc
		 * actions.
		 */
		public static final Destination INSTANCE = new Destination();
		
		/**
		 * Returns null for every source, so no unreachable-destination error is built for this
		 * action here.
		 */
		@Override
		public IUnreachable getUnreachable(IEgressComp source) { return null;}
		
		@Override
		public Collection<? extends IEgressComp> getExitComponents() throws Exception
		{
			throw new Exception();
		}
	}
}
