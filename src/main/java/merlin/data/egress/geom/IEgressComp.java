/*
 * Declares the shared contract for geometric egress components: display color and opacity,
 * occupant tags, connectors, conflicts, enablement and an A* test point. It also registers tag
 * properties in its own PROPS root. Predefined tags are plain strings and custom tags are Tag
 * objects. Each kind is stored as plain data through its getter and setter pair. The read-only
 * OCC_TAGS property has no setter: getOccTags computes it by merging both kinds, and it lists the
 * two tag properties as the values it is read from.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.ObjSources;
import merlin.io.inferno.IInfernoComp;

import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.theUtil;

/** Geometric component used in an egress model. */
public interface IEgressComp extends IEgressObj, IInfernoComp {
	/**
	 * Kinds of conflict that getConflicts pairs with each conflicting component.
	 */
	public static enum ConflictType {
		EDGE,
		NON_MANIFOLD
	}
	/**
	 * Group ids tested on model edges, as the boundary edge filter in IEgressOccupiable does with
	 * MODELID_BOUNDARY; custom ids begin at 100, clear of the two fixed ids.
	 */
	public static final int
		MODELID_NON_BOUNDARY = 0,
		MODELID_BOUNDARY = 1,
		MODELID_CUSTOM_BEGIN = 100;
	
	/**
	 * Root definition set with no parent; the properties below register into it through their
	 * attrStoreAs calls.
	 */
	public static final PropertyDefs<IEgressComp> PROPS = PropertyDefs.defsRoot(IEgressComp.class, PropertyDefs.none());
	
	public Color getColor();
	public void setColor(Color c);
	
	public float getOpacity();
	public void setOpacity(float opacity);

	public Set<String> getPredefinedOccTags();
	public void setPredefinedOccTags(Set<String> tags);
	
	public Set<Tag> getCustomOccTags();
	public void setCustomOccTags(Set<Tag> tags);
	
	/**
	 * Adds connectors to the caller's collection instead of returning one, so the caller can
	 * gather from several components into a single collection of any supertype.
	 */
	public void getConnectors(Collection<? super IEgressConnector> out);
	
	/** Get any conflicts to this component. */
	public Collection<Pair<IEgressComp,ConflictType>> getConflicts();
	
	/** Whether this component is enabled. */
	public boolean isEnabled();
	
	/** Gets a point on the component for testing A* pathfinding. */
	public Point3d astarGetTestPoint();
	
	// shared properties
	public static final TypedProp<Set<String>> PREDEFINED_OCC_TAGS = TypedProps.buildGeneric("IEgressOccupiable.PredefTags", Set.class, DisplayProps.emptySet(String.class))
		.attrStoreAsPlainOldData(PROPS).attrGetter(IEgressComp::getPredefinedOccTags, Stream.empty()).attrSetter(IEgressComp::setPredefinedOccTags, null)
	.attrFinish();
	/**
	 * Custom tags carry the scenario marker and use the tags editor. Their comparison editor picks
	 * among the tags returned by ObjSources.getTags.
	 */
	public static final DisplayProp<Set<Tag>> CUSTOM_OCC_TAGS = DisplayProps.build("IEgressOccupiable.CustomTags", theUtil.makeGeneric(Set.class), Collections.emptySet(), Intl.intl("Occupant Tags"),
			"<html>"
					+ Intl.intl("Tags that are applied to occupants when they use the component.<br>"
					+ "For doors, the tags are applied when the occupant crosses the door. For <br>"
					+ "other components, the tags are applied when the occupant enters the space<br>"
					+ "and removed when the occupant exits the space."))
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrFormatValueWithToString()
		.attrValEditor(DisplayProps.tagsEditor())
		.attrStoreAsPlainOldData(PROPS).attrGetter(IEgressComp::getCustomOccTags, Stream.empty()).attrSetter(IEgressComp::setCustomOccTags, null).attrDependency(TagsUtil::getTagCallback)
		.attrComparisonEditor(PropComparisons.factory().multiObj(md -> ObjSources.getTags(md, null)))
		.attrFinish();
	/**
	 * Read-only union of both tag kinds, with an empty set as its default.
	 */
	public static final TypedProp<Set<String>> OCC_TAGS = TypedProps.build("IEgressOccupiable.Tags", theUtil.makeGeneric(Set.class), Collections.emptySet())
		.attrStoreAsReadOnly(PROPS).attrGetter(IEgressComp::getOccTags, Stream.of(CUSTOM_OCC_TAGS, PREDEFINED_OCC_TAGS))
	.attrFinish();
	
	/**
	 * Builds a fresh set on each call, so callers can change it without touching stored tags.
	 * Predefined tags come first and custom tags follow as strings; duplicates collapse. For
	 * example, predefined {"a"} and custom tags named "a" and "b" give [a, b].
	 */
	default Set<String> getOccTags() {
		LinkedHashSet<String> tags = new LinkedHashSet<>(get(PREDEFINED_OCC_TAGS));
		tags.addAll(TagsUtil.tagsAsStrings(get(CUSTOM_OCC_TAGS)));
		return tags;
	}
}
