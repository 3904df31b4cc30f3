package evdator.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The proxies installed in a domain, by the object each wraps. Proxies register themselves when
 * installed, so nothing of this is saved.
 */
public class Proxies implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Map<IMerlinObj, Set<Proxy<? extends IMerlinObj>>> d_byObj;

	private Map<IMerlinObj, Set<Proxy<? extends IMerlinObj>>> map() {
		if(d_byObj == null)
			d_byObj = new IdentityHashMap<>();
		return d_byObj;
	}

	public synchronized void add(Proxy<? extends IMerlinObj> proxy) {
		map().computeIfAbsent(proxy.getObj(), o -> new LinkedIdentityHashSet<>()).add(proxy);
	}

	public synchronized void remove(Proxy<? extends IMerlinObj> proxy) {
		Set<Proxy<? extends IMerlinObj>> proxies = map().get(proxy.getObj());
		if(proxies != null && proxies.remove(proxy) && proxies.isEmpty())
			map().remove(proxy.getObj());
	}

	/** The proxies wrapping obj (a copy). */
	public synchronized Set<Proxy<? extends IMerlinObj>> getProxies(IMerlinObj obj) {
		Set<Proxy<? extends IMerlinObj>> proxies = map().get(obj);
		return proxies == null ? Collections.emptySet() : new LinkedIdentityHashSet<>(proxies);
	}

	/** The first proxy of obj accepted by the filter, or null. */
	public Proxy<? extends IMerlinObj> findFirstProxy(IMerlinObj obj, Predicate<? super Proxy<? extends IMerlinObj>> filter) {
		return getProxies(obj).stream().filter(filter).findFirst().orElse(null);
	}
}
