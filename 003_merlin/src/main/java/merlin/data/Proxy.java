package merlin.data;

import java.util.Collection;
import java.util.Set;

import merlin.data.egress.agents.EgressAgent;

import melvotra.util.EventChannel;
import melvotra.util.LinkedIdentityHashSet;

/** A shallow representation of an ICompElement (e.g. an EgressAgent / BuildingPath or QueueNode)
 *    to be used as e.g. a node/tokens for e.g. a ScenarioStep sequence
 *    and to keep proxy EgressAgent directions up to date with the underlying network.
 */
public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement  {
	static final long serialVersionUID = -3893471045648835311L;

	/**
	 * Every delegating method assumes this is non-null; only setDomain checks it.
	 */
	private T d_obj;
	private boolean d_enabled = true;

	public Proxy(T obj) {
		d_obj = obj;
	}

	// -----------------
	// ICompElement interface

	@Override
	public String getName() {
		return d_obj.getName();
	}

	@Override
	public void setName(String name) {
		d_obj.setName(name);
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return d_obj.getChildren();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return d_obj.getPropTypes(options);
	}

	@Override
	public <U> void setProperty(Object property, U value) {
		// ENABLED is held by the proxy itself, so a proxy can be disabled without changing the
		// element it points to.
		if (property == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else
			d_obj.setProperty(property, value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.ENABLED)
			return isEnabled();
		else
			return d_obj.getProperty(property);
	}

	/** Is the proxy enabled? */
	public boolean isEnabled() {
		return d_enabled;
	}

	public void setEnabled(boolean enabled) {
		// Events fire only on a real change, so setting the same value twice sends nothing.
		if (enabled != d_enabled) {
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
			// The element is notified as well, so views of the element itself also refresh.
			d_obj.changedEvt(new Object[] { MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL });
		}
	}

	/** Get the object that this proxy is pointing to */
	public T getObj() {
		return d_obj;
	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		// Must run before super.setDomain, since it reads the old domain through getDomain to
		// unregister from it.
		updateDomainProxy(domain);
		super.setDomain(domain, parent);
		// Called after the domain is set, so the agent's update sees the new network.
		if (d_obj != null && d_obj instanceof EgressAgent)  // allow updating of exit-direction etc.
			((EgressAgent)d_obj).updateProps();
	}

	@Override
	public void setDomain(MerlinData owner) {
		updateDomainProxy(owner);
		super.setDomain(owner);
	}

	/** Update the MerlinData proxy mapping for this object.  Make sure the domain of the tree is set via the methods above. */
	private void updateDomainProxy(MerlinData domain) {
		MerlinData curDomain = (MerlinData)getDomain();
		if (curDomain != null)
			curDomain.proxies.remove(this);
		if (domain != null)
			domain.proxies.add(this);
	}

	/** Get all proxy parents of an object
	 *   <br>note this gets unadded proxies as well
	 */
	public static Collection<Object> getProxyParents(ICompElement obj, boolean includeDisabledProxies) {
		// The proxies are looked up in the element's own domain, not in the proxies' domain.
		MerlinData md = (MerlinData)obj.getDomain();
		if (md == null)
			return null;
		Set<Proxy<? extends ICompElement>> allProxies = md.proxies != null? md.proxies.getProxies(obj) : null;
		if (allProxies == null || allProxies.isEmpty())
			return null;

		Collection<Object> allParents = new LinkedIdentityHashSet<>();
		for (Proxy<? extends ICompElement> p : allProxies) {
			// A proxy with no parent in the hierarchy adds nothing, so the result can be empty but
			// never holds null.
			if (!includeDisabledProxies && !p.isEnabled())
				continue;
			Object parent = ((MerlinData)obj.getDomain()).hierarchy.getParent(p);
			if (parent != null)
				allParents.add(parent);
		}
		return allParents;
	}
}
