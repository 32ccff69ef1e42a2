/*
 * Describes a scenario behavior action that holds a set of trigger templates to remove from the
 * occupant. Its name is derived from the stored name and the set. Editor reads and writes go
 * through getAttractors and setAttractors via PROP_ATTRACTORS, and the setter fires a change event
 * only when the set differs. The flags it reports mark it as an immediate, non-terminal action
 * that need not come last.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.gui.framework.property.PropertyDefsFramework;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.theUtil;

/**
 * Behavior action that destroys triggers previously created by this occupant.
 */
public class DestroyAttractor extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	private static final long serialVersionUID = 7824814114567292619L;

	/**
	 * Inherits the named-object and behavior-action properties minus NAME, which is replaced by
	 * the derived NAME property below.
	 */
	public static final PropertyDefs<DestroyAttractor> PROP_TYPES = PropertyDefs.defsInheritPropsOnlyMultiple(DestroyAttractor.class, PropertyDefsFramework.none(),
																												List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * The dependency is weak and counts only set members whose isTemplate is true; the editor
	 * offers the attractor templates with "[none]" as the empty entry.
	 */
	public static final DisplayProp<Set<Attractor>> PROP_ATTRACTORS = DisplayProps
			.buildGeneric("DestroyAttractor.ATTRACTORS", theUtil.cast(Set.class), DisplayProps.emptySet(Attractor.class), Intl.intl("Triggers"),
							Intl.intl("<html>The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."))
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.<Set<Attractor>> attrFormatValue(attractors -> MerlinUtil.formatNamedSet(attractors, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.<Set<Attractor>> attrGetter(DestroyAttractor::getAttractors)
			.attrSetter(DestroyAttractor::setAttractors)
			.attrDependency(prop -> Dependencies.newDependencyInSet(prop, DLink.WEAK, Attractor.class, Attractor::isTemplate))
			.attrComparisonEditor(PropComparisons.factory()
					.multiObj(md -> ObjSources.getAttractorTemplates(md, Intl.intl("[none]"))))
			.attrFinish();

	/**
	 * A stored name wins; exactly one attractor gives "Destroy <name>", and an empty or larger set
	 * gives "Destroy Triggers". It is recomputed when the stored name or the set changes.
	 */
	public static final DisplayProp<String> NAME = buildCustomNameProp(PROP_TYPES)
			.<String> attrGetter(obj -> {
				String name = obj.getStoredName();
				if (name != null) return name;
				if (obj.d_attractors.size() == 1) return String.format(Intl.intl("Destroy %s"), obj.d_attractors.iterator().next().getName());
				return Intl.intl("Destroy Triggers");
			}, Stream.of(STORED_NAME, PROP_ATTRACTORS))
			.attrFinish();

	private Set<Attractor> d_attractors;

	public DestroyAttractor(Set<Attractor> attractors)
	{
		super((String) null);
		this.d_attractors = attractors;
	}

	/**
	 * Restores only the default serialized fields.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return true;
	}

	/**
	 * Returns an unmodifiable view of the stored set.
	 */
	public Set<Attractor> getAttractors()
	{
		return Collections.unmodifiableSet(this.d_attractors);
	}

	/**
	 * Keeps the given set by reference and fires PROP_ATTRACTORS only when theUtil.setsEqual
	 * reports a difference.
	 */
	public void setAttractors(Set<Attractor> points)
	{
		if (!theUtil.setsEqual(points, this.d_attractors))
		{
			this.d_attractors = points;
			changedEvt(PROP_ATTRACTORS);
		}
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties()
	{
		return PROP_TYPES;
	}
}
