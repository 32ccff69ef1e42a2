package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropComparisons;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.gui.framework.property.DisplayProp;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A named, ordered list of IBehaviorAction members with an initial delay, a display colour and
 * tags. Non-action members are dropped on add, so every member is an action.
 */
public class Behavior extends GeomComposite<IBehaviorAction> implements ICyclicSurrogate, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;
	public static final PropertyDefs<Behavior> PROP_TYPES = PropertyDefs.defsInheritStorageAndProps(Behavior.class, null, GeomComposite.PROP_TYPES);

	static final TypedProp<Set<IMerlinObj>> CHILDREN = Composite.CHILDREN;
	static final TypedProp<Boolean> STORED_VISIBILITY = GeomComposite.STORED_VISIBILITY;

	public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_INI_DELAY = (DisplayProp<IDistributedVal<UnitDouble>>) DisplayProps.buildGeneric("Behavior.INI_DELAY", IDistributedVal.class, new ConstantCurve(new UnitDouble(0, SI.SECOND)), Intl.intl("Initial Delay"), "") //$NON-NLS-1$ //$NON-NLS-2$
		.attrFormatValueWithToString()
		.attrAddMarkers(MerlinData.SCENARIO_MARKER)
		.attrStoreAsPlainOldData(PROP_TYPES)
		.attrGetter(Behavior::getInitialDelay, Stream.empty())
		.attrSetter(Behavior::setInitialDelay, null)
		.attrComparisonEditor(PropComparisons.factory().distributedValue(1))
		.attrFinish();
	public static final DisplayProp<Color> PROP_COLOR = (DisplayProp<Color>) PROP_TYPES.storeAsPlainOldData(MerlinData.COLOR)
			.attrSetter(Behavior::setColor, null)
			.attrGetter(Behavior::getColor, Stream.empty())
			.attrFinish();
	public static final DisplayProp<Color> SEARCH_COLOR = (DisplayProp<Color>) PROP_TYPES.storeAsReadOnly(MerlinData.SEARCH_COLOR)
			.attrGetter(b -> b.get(PROP_COLOR), PROP_COLOR)
			.attrFinish();
	public static final DisplayProp<Set<Tag>> PROP_TAGS = (DisplayProp<Set<Tag>>) TagsUtil.buildTagsProp(PROP_TYPES)
			.attrGetter(Behavior::getTags, Stream.empty())
			.attrSetter(Behavior::setTags, null)
			.attrFinish();

	/**
	 * Mixed into the caller's seed in getDelayVal so the delay draw does not reuse the exact
	 * stream seeded by baseSeed alone.
	 */
	private static final long s_delaySeed = 0x00000FAB88CC8DFA9L;

	@SkipDep private IDistributedVal<UnitDouble> d_initialDelay;
	@SkipDep private Color d_color;
	private Set<Tag> d_tags;
	
	public Behavior(String name) {
		this(name,new ConstantCurve<UnitDouble>(new UnitDouble(0, SI.SECOND)));
	}

	/**
	 * Colour starts random and tags start as an empty immutable set. The setters replace them and
	 * never mutate them.
	 */
	public Behavior(String name, IDistributedVal<UnitDouble> initialDelay) {
		super(name);
		d_initialDelay = initialDelay;
		d_color = MerlinUtil.newRandomOccColor();
		d_tags = Collections.emptySet();
	}
	
	public Behavior(String name, IBehaviorAction action) {
		this(name);
		add(action);
	}

	public Behavior(String name, IDistributedVal<UnitDouble> initialDelay, IBehaviorAction action) {
		this(name, initialDelay);
		add(action);
	}

	/**
	 * Copies the base's members in order, cloning each action so edits to the copy don't reach the
	 * base. The delay object is shared, while the colour is new and random and the tags start
	 * empty.
	 */
	public Behavior(String name, Behavior baseBehavior) {
		this(name,baseBehavior.d_initialDelay);
		for(IMerlinObj member : baseBehavior.getMembers()) {
			if(member instanceof IBehaviorAction) {
				member = (IMerlinObj) ((IBehaviorAction) member).clone();
			}
			add(member);
		}
	}

	/**
	 * Fills fields absent from older streams with the same defaults as the constructor, so
	 * getColor and getTags never return null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		if(d_color == null) {
			d_color = MerlinUtil.newRandomOccColor();
		}
		if(d_tags == null) {
			d_tags = Collections.emptySet();
		}
		// Files before VER_0165 have no social-distance filter. Each ChangeProfileProp that sets
		// PROP_SOCIAL_DIST gets a filter action inserted just before it. A disabled curve becomes
		// a 0 m constant with a reject-all filter, and any other value is kept with an accept-all
		// filter.
		if(MerlinOIS.isPrior(in,MerlinIO.Version.VER_0165)) {
			// The snapshot is taken before any insert and walked from the end, so each insert at i
			// shifts only entries already visited.
			Object[] children = getChildren().toArray();
			for(int i = children.length-1; i >= 0; i--) {
				if(children[i] instanceof ChangeProfileProp) {
					ChangeProfileProp changeProp = (ChangeProfileProp) children[i];
					if(changeProp.getProp() ==  OccProfile.PROP_SOCIAL_DIST) {
						if(changeProp.getValue() instanceof DisabledCurve) {
							changeProp.set(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve(new UnitDouble(0, SI.METER)));
							insert(Collections.singletonList(new ChangeProfileProp<ObjsFilter>(OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.rejectAll())),i);
							
						} else {
							insert(Collections.singletonList(new ChangeProfileProp<ObjsFilter>(OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.acceptAll())),i);							
						}
					}
				}
			}

		}
	}

	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(IBehaviorAction.class);
	@Override public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	/**
	 * Returns null, so no subgroup is created inside a behavior.
	 */
	@Override public Composite<?> newGroup(String name) {
		return null;
	}

	/**
	 * Null is ignored, and an equal colour fires no change event.
	 */
	public void setColor(Color color){
		if(color == null) {
			return;
		}
		if(d_color.equals(color)) {
			return;
		}
		
		d_color = color;
		changedEvt(MerlinData.COLOR);
	}

	public Color getColor(){
		return d_color;		
	}

	/**
	 * Reseeds the given Random, so the same baseSeed always yields the same delay for this
	 * distribution. The Random's previous state is lost.
	 */
	public UnitDouble getDelayVal(Random rand, long baseSeed) {
		long seed = baseSeed ^ s_delaySeed;
		rand.setSeed(seed);
		return d_initialDelay.getValue(rand);
	}

	/**
	 * Anything that is not an IBehaviorAction is dropped without notice.
	 */
	@Override public void add(IMerlinObj obj) {
		if(!(obj instanceof IBehaviorAction)) {
			return;
		}
		super.add(obj);
	}

	@Override public void addAll(Collection<? extends IMerlinObj> objs) {
		super.addAll(theUtil.filter(objs, IBehaviorAction.class));
	}

	@Override public PropertyDefs<? extends IMerlinObj> getAllLocalProperties() {
		return PROP_TYPES;
	}

	public IDistributedVal<UnitDouble> getInitialDelay() {
		return d_initialDelay;
	}
	/**
	 * Fires a change event only when the value differs by equals. Null is stored as given.
	 */
	public void setInitialDelay(IDistributedVal<UnitDouble> iniDelay) {
		if(Objects.equals(d_initialDelay, iniDelay)) {
			return;
		}
		
		d_initialDelay = iniDelay;
		changedEvt();
	}

	public Set<Tag> getTags(){
		return d_tags;
	}
	/**
	 * The set is stored as given and not copied. An equal set fires no change event.
	 */
	public void setTags(Set<Tag> tags){
		if(Objects.equals(tags,d_tags)) {
			return;
		}

		d_tags = tags;
		changedEvt();
	}

	/**
	 * Empty when the behavior has no members.
	 */
	public Optional<IBehaviorAction> getLastAction() {
		if(isEmpty()) {
			return Optional.empty();
		}

		return theUtil.getLast(getMembers(IBehaviorAction.class));
	}
	
	/**
	 * Adds every behavior reachable through ChangeBehavior targets, recursively. The set doubles
	 * as the visited set so loops end. This behavior is added only if some path leads back to it.
	 * Recursion depth grows with the length of the chain.
	 */
	public void getReferencedBehaviors(Set<Behavior> allUsedBehaviors) {
		Collection<ChangeBehavior> changeBehaviorActions = flatten(ChangeBehavior.class);
		for(ChangeBehavior action : changeBehaviorActions) {

			for(Behavior b : action.getAllTargetBehaviors()) {
				if(allUsedBehaviors.contains(b)) {
					continue;
				}
				
				// Don't revisit behaviors already checked for references
				allUsedBehaviors.add(b);
				b.getReferencedBehaviors(allUsedBehaviors);
			}
		}
	}
	
	/**
	 * Returns members of the type from this behavior and every reachable one, each object once by
	 * identity, in first-seen order.
	 */
	public <T> Collection<T> deepFlatten(Class<T> type) {
		Set<T> result = new LinkedIdentityHashSet<>();
		deepFlatten(type,result);
		
		return result;
	}

	/**
	 * Seeds the set with this behavior so its own members are included even when nothing refers
	 * back to it.
	 */
	public <T> void deepFlatten(Class<T> type, Collection<T> result) {
		Set<Behavior> behaviors = new IdentityHashSet<>();
		behaviors.add(this);
		getReferencedBehaviors(behaviors);
		behaviors.forEach(b -> result.addAll(b.flatten(type)));
	}

	/**
	 * Returns true if every terminating path contains a member of the requested type, describes self as a terminating path if does not contain a ChangeBehavior that references other Behaviors.
	 * @param type - Query type
	 * @return True if pathways contain type, false otherwise
	 */
	public <T> boolean allPathsContain(Class<T> type){
		return pathsContain(type,this,true);
	}

	/**
	 * Returns true if any terminating path contains a member of the requested type, describes self as a terminating path if does not contain a ChangeBehavior that references other Behaviors.
	 * @param type - Query type
	 * @return True if pathways contain type, false otherwise
	 */
	public <T> boolean somePathsContain(Class<T> type){
		return pathsContain(type,this,false);
	}

	/**
	 * Traverses all paths from root behavior referenced through ChangeBehavior, continuing until the all(every)/any path contains an object of type or until ChangeBehavior is not used.
	 * @param type - Query type
	 * @param rootBehavior - Root object from which downstream behaviors are searched
	 * @param allPaths - true to require every path to contain type, false to require any path
	 * @return True if pathways contain type, false otherwise
	 */
	private static <T> boolean pathsContain(Class<T> type, Behavior rootBehavior, boolean allPaths) {
		// Both pop and push work on the head, so open is a stack and the search is depth-first.
		Deque<Behavior> open = new ArrayDeque<>();
		// The stack's size when each behavior was entered: its targets lie above that mark until they are all searched.
		Map<Behavior,Integer> closed = new HashMap<>();
		// Behaviors whose targets are still being searched, most recently entered first.
		Deque<Behavior> path = new ArrayDeque<>();

		open.add(rootBehavior);

		while(!open.isEmpty()) {
			Behavior b = open.pop();
			while(!path.isEmpty() && closed.get(path.peek()) > open.size()) {
				path.pop();
			}

			// if cyclic behavior, don't contain
			if(closed.containsKey(b)) {
				// In all-paths mode, reaching a behavior again while its own targets are still being
				// searched is a cycle, which makes the query false; a behavior already searched
				// (reached again through a diamond) was found to be fine.
				if(allPaths && path.contains(b)) {
					return false;
				}
				continue;
			}
			
			closed.put(b, open.size());
			path.push(b);

			// check if behavior contains object of requested type
			Collection<T> localActions = b.flatten(type);
			if(!localActions.isEmpty()) {
				// A behavior that contains the type ends this path, and its targets are not
				// explored.
				if(allPaths) {
					continue;
				}
				return true;
			}

			// if doesn't contain action of requested type and has ChangeBehavior, travel to new behaviors for check
			Collection<ChangeBehavior> changeBehaviorActions = b.flatten(ChangeBehavior.class);
			// Otherwise, if there are no ChangeBehavior along path, return false (as they weren't an object of type T)
			if(changeBehaviorActions.isEmpty()) {
				if(allPaths) {
					return false;
				}
				continue;
			}

			// A ChangeBehavior with no targets pushes nothing, so that path ends without deciding
			// the result.
			for(ChangeBehavior changeBehavior : changeBehaviorActions) {
				changeBehavior.getAllTargetBehaviors().forEach(open::push);
			}
		}

		// All paths were searched: for "every path" each one contained the type, for "any path" none did
		if(allPaths) {
			return true;
		}
		return false;
	}
	
	/**
	 * BehaviorNode is a simple wrapper that keeps track of a) current behavior and its action iterator and b) the parent that referred the current behavior to the search
	 */
	public static class BehaviorNode {		
		/**
		 * Null for the root node. Following parent links gives the chain of behaviors that led
		 * here.
		 */
		public final BehaviorNode parent;
		public final Behavior behavior;
		public final IBehaviorAction action;
		/**
		 * Shared by every node of the same behavior, so advancing it in one node advances it for
		 * all of them.
		 */
		public final Iterator<IBehaviorAction> actionIt;
		
		public BehaviorNode(BehaviorNode parent, Behavior behavior, Iterator<IBehaviorAction> actionIt, IBehaviorAction action) {
			this.parent = parent;
			this.behavior = behavior;
			this.action = action;
			this.actionIt = actionIt;
		}
	}
	
	/**
	 * Rough depth-first search that aggregates behaviors linked by ChangeBehavior, passes a node to Function, continuing until Function returns non-null
	 * @param <T> Type of Function return
	 * @param getResult Function to be called on each traversed node. A non-null return terminates the search.
	 * @return The T result of Function on returning non-null, null if no traversed node satisfies the function
	 */
	public <T> T tracePath(Function<BehaviorNode,T> getResult) {
		// Returns null when this behavior has no actions. Behaviors with no actions are never
		// passed to getResult.
		Iterator<IBehaviorAction> actionIt = this.flatten(IBehaviorAction.class).iterator();
		if(!actionIt.hasNext()) {
			return null;
		}
		Deque<BehaviorNode> open = new ArrayDeque<>();
		Set<Behavior> closed = new HashSet<>();

		open.push(new BehaviorNode(null, this, actionIt, actionIt.next()));
		// Behaviors are marked when pushed, so each one, including this one, is entered at most
		// once.
		closed.add(this);

		while(!open.isEmpty()) {
			BehaviorNode b = open.pop();
			
			// stop as soon as the function yields a result
			T result = getResult.apply(b);
			if(result != null) {
				return result;
			}
			
			// If behavior has more than one IBehaviorAction, push self with next action and iterator with new node for others in flatten
			if(b.actionIt.hasNext()) {
				open.push(new BehaviorNode(b.parent, b.behavior, b.actionIt, b.actionIt.next()));
			}

			if(b.action instanceof ChangeBehavior) {
				ChangeBehavior cb = (ChangeBehavior) b.action;
				for(Behavior behavior : cb.getAllTargetBehaviors()) {
					if(!closed.add(behavior)) {
						continue;
					}

					Iterator<IBehaviorAction> nextActionIt = behavior.flatten(IBehaviorAction.class).iterator();
					if(!nextActionIt.hasNext()) {
						continue;
					}
					open.push(new BehaviorNode(b, behavior, nextActionIt, nextActionIt.next()));
				}
			}
		}
		return null;
	}
	
	/**
	 * Members are compared in order. comparedSet stops the recursion when behaviors refer to each
	 * other.
	 */
	@Override public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object,Object>> comparedSet) {
		if(comparable == this) return true;
		if(comparable == null || this.getClass() != comparable.getClass()) return false;
		Behavior comparableBehavior = (Behavior) comparable;

		if(!super.cyclicEquals(comparableBehavior,comparedSet)) return false;

		return theUtil.surrogateListsEqual(getMembers(),comparableBehavior.getMembers(),comparedSet);
	}
}
