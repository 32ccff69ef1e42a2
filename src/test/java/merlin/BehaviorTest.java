package merlin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoExits;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.stat.Urn;

class BehaviorTest {
	/** A behavior holding a Change Behavior to the targets (none: no such action). */
	private static Behavior changeTo(String name, Behavior... targets) {
		Behavior b = new Behavior(name);
		if (targets.length > 0)
			b.add(new ChangeBehavior(new Urn<>(targets)));
		return b;
	}

	@Test
	void pathChecksFollowChangeBehaviorLinksThroughCyclesAndDiamonds() {
		// diamond: a -> {b, c}, b -> d, c -> d, d ends with Goto Exits
		Behavior d = new Behavior("d", new GotoExits());
		Behavior b = changeTo("b", d), c = changeTo("c", d), a = changeTo("a", b, c);
		assertTrue(a.allPathsContain(GotoExits.class));
		assertTrue(a.somePathsContain(GotoExits.class));
		// one branch of the diamond ends without the action
		Behavior e = new Behavior("e", new GotoExits());
		Behavior mid = changeTo("mid", e);
		Behavior open = changeTo("open", changeTo("x", mid), changeTo("y", mid), new Behavior("plain"));
		assertFalse(open.allPathsContain(GotoExits.class));
		assertTrue(open.somePathsContain(GotoExits.class));
		// a diamond whose joint behavior leads on to the action
		Behavior joined = changeTo("joined", changeTo("x", mid), changeTo("y", mid));
		assertTrue(joined.allPathsContain(GotoExits.class));
		// cycle: p -> q -> p never reaches the action; only some paths do when r -> {p, d}
		Behavior p = new Behavior("p"), q = changeTo("q", p);
		p.add(new ChangeBehavior(new Urn<>(q)));
		assertFalse(p.allPathsContain(GotoExits.class));
		assertFalse(p.somePathsContain(GotoExits.class));
		Behavior r = changeTo("r", p, d);
		assertFalse(r.allPathsContain(GotoExits.class));
		assertTrue(r.somePathsContain(GotoExits.class));
		// the referenced behaviors: every behavior reached, a behavior itself only through a cycle
		Set<Behavior> refs = new IdentityHashSet<>();
		a.getReferencedBehaviors(refs);
		assertEquals(Set.of(b, c, d), Set.copyOf(refs));
		refs.clear();
		p.getReferencedBehaviors(refs);
		assertEquals(Set.of(p, q), Set.copyOf(refs));
		assertTrue(a.deepFlatten(GotoExits.class).containsAll(d.flatten(GotoExits.class)));
	}
}
