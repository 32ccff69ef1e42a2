/*
 * Defines a behavior action that switches an occupant to one of several target behaviors, drawn
 * from a weighted urn. That urn is its only stored setting. getAllTargetBehaviors exposes the
 * urn's keys, which Behavior uses to follow links between behaviors. The display name is derived
 * from those targets. A weak dependency swaps a lost target for the root's NO_CHANGE behavior.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class ChangeBehavior extends NamedMerlinObj
implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;
	/**
	 * Inherits the named-object and action properties except NAME, which is replaced below by a
	 * read-only derived name; the values are kept in d_props.
	 */
	public static final PropertyDefs<ChangeBehavior> PROP_TYPES
		= PropertyDefs.defsInheritPropsOnlyMultiple(
			ChangeBehavior.class,
			PropertyDefs.serializedOnly(obj -> ((ChangeBehavior) obj).d_props,
				obj -> ((ChangeBehavior) obj).d_props = new PropertySet()),
			List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES),
			Filters.reject(NamedMerlinObj.NAME));
	public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST
		= (DisplayProp<IUrn<Behavior>>) DisplayProps.buildGeneric("ChangeBehavior.BEHAVIOR_DIST",IUrn.class,(IUrn<Behavior>) null,Intl.intl("Target Behaviors"),"") //$NON-NLS-1$ //$NON-NLS-2$
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(dist -> dist.format2(NamedMerlinObj::getName))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependency(
				prop, DLink.WEAK, Behavior.class,
				(MerlinData md, ChangeBehavior src, IUrn<Behavior> urn) -> urn.stream(), Predicates.alwaysTrue(),
				(MerlinData md, ChangeBehavior src, IUrn<Behavior> urn, Behavior old, Behavior repl) -> {
					// When the dependency passes no replacement for an old target, the urn entry
					// is pointed at NO_CHANGE instead, so the urn keeps a behavior in that slot.
					if(repl == null) {
						repl = md.behaviors.NO_CHANGE;
					}
					return Dependencies.replaceUrnValue(urn,old,repl);
				}))
			.attrComparisonEditor(PropComparisons.factory().objUrn(md -> ObjSources.getBehaviors(md, null, true)))
			.attrFinish();
	public static final DisplayProp<String> NAME
		= (DisplayProp<String>) PROP_TYPES.storeAsReadOnly(NamedMerlinObj.NAME)
			.attrGetter(obj -> {
				// With exactly one target named "Exit" the name is "Change Behavior <Exit>"; with
				// none or several it is plain "Change Behavior".
				Set<Behavior> targetBehaviors = obj.getAllTargetBehaviors();
				if(targetBehaviors.size() == 1) {
					return String.format(Intl.intl("Change Behavior <%s>"),targetBehaviors.iterator().next().getName()); //$NON-NLS-1$
				} else {
					return Intl.intl("Change Behavior"); //$NON-NLS-1$
				}
			}, PROP_BEHAVIOR_DIST)
			.attrFinish();

	/**
	 * d_props is already set here even though it is declared below, because field initializers run
	 * before the constructor body.
	 */
	public ChangeBehavior(IUrn<Behavior> behaviorDistribution) {
		set(PROP_BEHAVIOR_DIST,behaviorDistribution);
	}
	
	private PropertySet d_props = new PropertySet();
	
	@Override public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override public boolean mustBeLast() {
		return false;
	}

	@Override public boolean isTerminal() {
		return false;
	}

	/**
	 * Immediate and non-terminal: the switch takes effect at once and does not end the behavior.
	 */
	@Override public boolean isImmediate() {
		return true;
	}

	/**
	 * the name is changed dynamically to reflect the target behavior; this
	 * property has no effect
	 */
	@Override public boolean isSetNameSupported() {
		return false;
	}

	public Set<Behavior> getAllTargetBehaviors(){
		IUrn<Behavior> behaviorUrn = this.get(PROP_BEHAVIOR_DIST);
		// A null urn gives an empty set; otherwise the result is a read-only view of the urn's
		// weight keys, not a copy.
		return behaviorUrn != null ? Collections.unmodifiableSet(behaviorUrn.getWeights().keySet()) : Collections.emptySet();
	}
	
	private int surrogateHashCode() {
		int hash = 7;
		// The hash uses only the urn, matching a comparison based on target distribution alone.
		return 31 * hash + theUtil.hashCode(get(PROP_BEHAVIOR_DIST));
	}
}
