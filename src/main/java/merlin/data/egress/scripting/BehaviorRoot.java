/*
 * Holds the scenario's list of behaviors, and nested groups of the same type made by newGroup,
 * since the filter admits both Behavior and BehaviorRoot. It also keeps a NO_CHANGE behavior that
 * is built here but never added as a member. Only the no-argument constructor adds the "Goto Any
 * Exit" default, so new groups start empty. loadFrom and reset re-add the default whenever the
 * list would otherwise be left without one.
 */
package merlin.data.egress.scripting;

import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {
	private static final long serialVersionUID = 1L;

	@SkipDep public Behavior NO_CHANGE;
	@SkipDep public Behavior DEFAULT;

	public BehaviorRoot() {
		this(Intl.intl("Behaviors")); //$NON-NLS-1$
		// The default is added here and not in the named constructor, so groups created through
		// newGroup stay empty.
		addDefault();
	}
	
	public BehaviorRoot(String name) {
		super(name);
		initNoChangeBehavior();
	}
	
	public void addDefault() {
		DEFAULT = new Behavior(Intl.intl("Goto Any Exit"),new GotoExits()); //$NON-NLS-1$
		// A fixed seed gives the default behavior the same colour every time it is created.
		DEFAULT.setColor(MerlinUtil.newRandomOccColor(new Random(4930185321171587L)));
		add(DEFAULT);
	}

	private void initNoChangeBehavior() {
		NO_CHANGE = new Behavior(Intl.intl("No Change")); //$NON-NLS-1$
		NO_CHANGE.setColor(MerlinUtil.newRandomOccColor(new Random(38529902911L)));
	}

	public void loadFrom(BehaviorRoot root) {
		pauseUpdates();
		super.loadFrom(root);
		// A loaded root with no members gets the default again, so a root built by loadFrom is
		// never left empty.
		if(isEmpty()) {
			addDefault();
		}
		
		// NO_CHANGE is taken by reference from the source root; if the source has none, a fresh
		// one is built.
		NO_CHANGE = root.NO_CHANGE;
		if(NO_CHANGE == null) {
			initNoChangeBehavior();
		}
		resumeUpdates();
	}

	@Override public void loadFrom(Composite<Behavior> obj) {
		assert obj instanceof BehaviorRoot;
		loadFrom((BehaviorRoot) obj);
	}

	private static final Predicate<IMerlinObj> s_filter = new TypeFilter(Behavior.class, BehaviorRoot.class);
	@Override public Predicate<IMerlinObj> getFilter() {
		return s_filter;
	}

	@Override public Composite<?> newGroup(String name) {
		return new BehaviorRoot(name);
	}

	@Override public void reset() {
		pauseUpdates();				
		super.reset();
		addDefault();
		resumeUpdates();
	}

	@Override public String getNewGroupName() {
		return Intl.intl("Behavior Group"); //$NON-NLS-1$
	}
}
