package merlin.data;

import java.util.Map;
import java.util.Set;

import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

/** A mapping of ICompElements to Proxies pointing to the ICompElements */
public class Proxies implements IRestorable {
	/**
	 * Keys are compared by identity, so two equal but distinct elements keep separate proxy sets;
	 * iteration follows insertion order.
	 */
	private Map<ICompElement, Set<Proxy<? extends ICompElement>>> proxiesMap;  // why is this not a ProxyMap ???

	public Proxies() {
		proxiesMap = new LinkedIdentityHashMap<>();
	}

	public Proxies(Map<ICompElement, Set<Proxy<? extends ICompElement>>> proxiesMap) {
		this.proxiesMap = proxiesMap;
	}

	public void add(Proxy<?> proxy) {
		ICompElement obj = proxy.getObj();
		assert(obj != null);
		// A set exists for a key only while it holds at least one proxy; remove() drops emptied
		// sets to keep this true.
		proxiesMap.computeIfAbsent(obj, o -> new LinkedIdentityHashSet<>());
		proxiesMap.get(obj).add(proxy);
	}

	public void remove(Proxy<?> proxy) {
		// A proxy whose element has no entry is ignored, so removing twice is harmless.
		Set<Proxy<? extends ICompElement>> set = proxiesMap.get(proxy.getObj());
		if (set == null)
			return;
		set.remove(proxy);
		if (set.isEmpty())
			proxiesMap.remove(proxy.getObj());
	}

	/**
	 * Returns the live set, or null when the element has no proxies; callers must check for null.
	 */
	public Set<Proxy<? extends ICompElement>> getProxies(ICompElement obj) {
		return proxiesMap.get(obj);
	}

	/** Get all proxies in the container */
	public Set<Proxy<? extends ICompElement>> getAllProxies() {
		// A new set each call, so callers may change it without touching the map.
		Set<Proxy<? extends ICompElement>> allProxies = new LinkedIdentityHashSet<Proxy<? extends ICompElement>>();
		for (Set<Proxy<? extends ICompElement>> proxies : proxiesMap.values())
			allProxies.addAll(proxies);
		return allProxies;
	}

	@Override
	public void restoreFrom(Object obj) {
		// Takes over the other object's map itself, so that object must not be reused as a
		// snapshot afterwards.
		proxiesMap = ((Proxies)obj).proxiesMap;
	}

	/**  returns clone of this object */
	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	public Object clone() {
		// copy is sufficient
		//  -not just c'tor because want to deepish copy the sets (although still gets updated somewhat funkily)
		Map<ICompElement, Set<Proxy<? extends ICompElement>>> newMap = new LinkedIdentityHashMap<>();
		// Sets are copied but proxies are shared, so later changes to a proxy still show in the
		// snapshot.
		for (ICompElement obj : proxiesMap.keySet())
			newMap.put(obj, new LinkedIdentityHashSet<>(proxiesMap.get(obj)));
		Proxies clone = new Proxies(newMap);
		return clone;
	}
}
