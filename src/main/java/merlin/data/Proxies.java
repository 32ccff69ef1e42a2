package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/** The proxies of the model, by the object each refers to. */
public class Proxies implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<IMerlinObj, Set<Proxy<? extends IMerlinObj>>> d_proxies = new IdentityHashMap<>();

	public void add(Proxy<? extends IMerlinObj> proxy) {
		d_proxies.computeIfAbsent(proxy.getObj(), k -> new LinkedIdentityHashSet<>()).add(proxy);
	}

	public void remove(Proxy<? extends IMerlinObj> proxy) {
		Set<Proxy<? extends IMerlinObj>> set = d_proxies.get(proxy.getObj());
		if (set != null && set.remove(proxy) && set.isEmpty())
			d_proxies.remove(proxy.getObj());
	}

	/** The proxies of the object; empty when it has none. */
	public Set<Proxy<? extends IMerlinObj>> getProxies(IMerlinObj obj) {
		Set<Proxy<? extends IMerlinObj>> set = d_proxies.get(obj);
		return set == null ? Collections.emptySet() : Collections.unmodifiableSet(set);
	}

	/** The first proxy of the object that passes the test, or null. */
	public Proxy<? extends IMerlinObj> findFirstProxy(IMerlinObj obj, Predicate<? super Proxy<? extends IMerlinObj>> test) {
		for (Proxy<? extends IMerlinObj> p : getProxies(obj))
			if (test.test(p))
				return p;
		return null;
	}
}
