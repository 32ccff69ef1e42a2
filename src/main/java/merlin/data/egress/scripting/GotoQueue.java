/*
 * Defines a behavior action that sends an occupant to one or more queue destinations, held as a
 * set property in a per-object PropertySet. readObject upgrades older serialized forms in two
 * steps. Before VER_0143, the single d_queue field becomes the queue-objects property with an
 * empty comps property. Before VER_0144, those two properties are merged into
 * PROP_QUEUE_DESTINATIONS. The accessors split the destination set by type, giving direct
 * QueueObjects, QueueObjectComps, or all QueueObjects with comps expanded.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serial;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.gui.ObjSources;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class GotoQueue extends NamedMerlinObj
		implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate {

	@Serial
	static final long serialVersionUID = 1L;

	@Deprecated
	public static final IPropertySet.Prop<QueueObject> PROP_QUEUES = new IPropertySet.Prop<>("GotoQueue.QUEUES", null);

	/**
	 * Kept so readObject can read and then remove values written in the older two-property form.
	 */
	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObject>> PROP_QUEUE_OBJECTS = new IPropertySet.Prop<>(
			"GotoQueue.QUEUE_OBJECTS",
			Collections.emptySet());

	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObjectComp>> PROP_QUEUE_COMPS = new IPropertySet.Prop<>(
			"GotoQueue.QUEUE_COMPS",
			Collections.emptySet());

	public static final PropertyDefs<GotoQueue> PROP_TYPES = PropertyDefs
			.defsInheritPropsOnlyMultiple(GotoQueue.class,
					PropertyDefs.serializedOnly(obj -> obj.d_props, (GotoQueue obj) -> obj.d_props = new PropertySet()),
					List.of(NamedMerlinObj.PROPS, IBehaviorAction.PROP_TYPES), Filters.reject(NamedMerlinObj.NAME));

	/**
	 * The dependency links each destination weakly and excludes the domain's own queues container
	 * from the candidates. When a destination is replaced, replaceSetValue swaps the old entry for
	 * the new one inside the set.
	 */
	public static final DisplayProp<Set<IGotoQueueDestination>> PROP_QUEUE_DESTINATIONS = DisplayProps
			.buildGeneric("GotoQueue.QUEUE_DESTINATION", Set.class,
					DisplayProps.<IGotoQueueDestination> emptySet(IGotoQueueDestination.class), Intl.intl("Queue"), "")
			.attrAddMarkers(MerlinData.SCENARIO_MARKER)
			.attrFormatValue(queues -> MerlinUtil.formatNamedSet(queues, Intl.intl("[none]")))
			.attrStoreAsPlainOldData(PROP_TYPES)
			.attrDependency(prop -> Dependencies.newDependency(prop, DLink.WEAK, IGotoQueueDestination.class,
					(md, src, set) -> set.stream(), (md, src) -> q -> q != md.queues,
					(md, src, set, old, repl) -> Dependencies.replaceSetValue(set, old, repl)))
			.attrComparisonEditor(PropComparisons.<Set<IGotoQueueDestination>> factory()
					.multiObj(md -> ObjSources.getQueueDestinations(md, Intl.intl("[none]"))))
			.attrFinish();

	/**
	 * A stored name wins. Exactly one non-null destination named "Q1" gives "Goto Q1", and
	 * otherwise (none, several, or a single null entry) the name is "Goto Queues".
	 */
	public static final DisplayProp<String> NAME = NamedMerlinObj.buildCustomNameProp(PROP_TYPES)
			.attrGetter(obj -> {

				var name = obj.getStoredName();
				if (name != null) {
					return name;
				} else {

					var dests = obj.getDestinations();
					if (dests.size() == 1) {

						var dest = dests.iterator().next();
						if (dest != null) {
							return String.format(Intl.intl("Goto %s"), dest.getName());
						}
					}
					return Intl.intl("Goto Queues");
				}
			}, Stream.of(STORED_NAME, PROP_QUEUE_DESTINATIONS))
			.attrFinish();

	private PropertySet d_props = new PropertySet();

	@Deprecated
	private QueueObject d_queue;

	/**
	 * Wraps the single destination in an immutable singleton set.
	 */
	public GotoQueue(IGotoQueueDestination queue) {
		this(Collections.singleton(queue));
	}

	public GotoQueue(Set<IGotoQueueDestination> queues) {
		super(null);
		set(PROP_QUEUE_DESTINATIONS, queues);
	}

	/**
	 * defaultReadObject must run first so d_queue and d_props hold the stream's values. The two
	 * version checks run in order, so data older than VER_0143 passes through both steps, and the
	 * second step consumes the properties the first one creates.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// read this object
		in.defaultReadObject();

		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0143)) {

			// begin porting
			{
				// Replaces whatever property set was read with a fresh one before the old field's
				// value is moved in.
				d_props = new PropertySet();

				// one queue object
				var qObjs = new LinkedIdentityHashSet<QueueObject>();
				qObjs.add(d_queue);
				d_props.set(PROP_QUEUE_OBJECTS, qObjs);

				// explicitly set separated to an empty set
				d_props.set(PROP_QUEUE_COMPS, Collections.emptySet());

				// remove all references to old var
				d_queue = null;
				// end porting
			}
		}

		// Merges the separate queue-object and comp sets into the single destinations property and
		// removes the old keys.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0144)) {

			// read props
			var queues = d_props.get(PROP_QUEUE_OBJECTS);
			var groups = d_props.get(PROP_QUEUE_COMPS);

			// drop the separate props
			d_props.remove(PROP_QUEUE_OBJECTS);
			d_props.remove(PROP_QUEUE_COMPS);

			// set new prop value
			var destinations = new LinkedIdentityHashSet<IGotoQueueDestination>();
			destinations.addAll(queues);
			// Queue objects are added before comps, so they come first in iteration order, and the
			// identity set drops any object listed twice.
			destinations.addAll(groups);

			set(PROP_QUEUE_DESTINATIONS, destinations.isEmpty() ? Collections.emptySet() : destinations);
		}
	}

	/**
	 * This is never true.
	 *
	 * <p>See {@link #isTerminal()}.
	 */
	@Override
	public boolean mustBeLast() {
		return false;
	}

	/**
	 * This is never true.
	 */
	@Override
	public boolean isTerminal() {
		return false;
	}

	/**
	 * Always false.
	 */
	@Override
	public boolean isImmediate() {
		return false;
	}

	public Set<IGotoQueueDestination> getDestinations() {

		return get(PROP_QUEUE_DESTINATIONS);
	}

	/**
	 * Returns only destinations that are QueueObjects themselves and does not expand comps.
	 */
	public Set<QueueObject> getExplicitQueues() {

		return theUtil.filter(getDestinations(), QueueObject.class);
	}

	/**
	 * Returns all queue objects, explicitly listed or comp-based.
	 */
	public Collection<QueueObject> getQueues() {

		return MerlinUtil.flatten(getDestinations(), QueueObject.class);
	}

	/**
	 * Returns only the comp-type destinations, leaving out direct queue objects.
	 */
	public Set<QueueObjectComp> getQueueComps() {

		return theUtil.filter(getDestinations(), QueueObjectComp.class);
	}

	@Override
	public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}
}
