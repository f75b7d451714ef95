/*
 * Input pin that holds up to maxConnections out-pins in a ListSet keyed by identity;
 * Integer.MAX_VALUE means no limit. connect, disconnect and disconnectAll update that set.
 * Equality adds the connection limit to the base comparison of connected pins, and a clone gets
 * its own copy of the set.
 */
package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.domain.dependencies.SkipDep;

import melvotra.util.IdentityHasher;
import melvotra.util.ListSet;

public abstract class AMultiInPin
	extends AInPin
{
	static final long serialVersionUID = 1L;


	public AMultiInPin(ISignalSink parent, int maxConnections)
	{
		super(parent);
		// For the unlimited case, no capacity is preallocated, since sizing the set to
		// Integer.MAX_VALUE would be infeasible.
		if(maxConnections != Integer.MAX_VALUE)
			d_connections = new ListSet<>(IdentityHasher.INSTANCE, maxConnections);
		else
			d_connections = new ListSet<>(IdentityHasher.INSTANCE);
		d_maxConnections = maxConnections;
	}

	@Override
	public Object clone()
	{
		AMultiInPin clone = (AMultiInPin) super.clone();

		//all clones await adoption
		clone.d_connections = new ListSet<>(IdentityHasher.INSTANCE, d_connections);

		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AMultiInPin))
			return false;
		AMultiInPin other = (AMultiInPin) obj;
		return super.equals(obj) && (d_maxConnections == other.d_maxConnections);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 231503 + d_maxConnections;
	}

	@Override
	public boolean canConnect(IOutPin to)
	{
		return super.canConnect(to) &&
				d_connections.size() < d_maxConnections;
	}

	@Override
	public void connect(IOutPin to)
	{
		// Callers must check canConnect first; the assert is the only check made here.
		assert canConnect(to);
		d_connections.add(to);
		super.connect(to);
	}

	@Override
	public boolean disconnect(IOutPin from)
	{
		// A pin that is not connected leaves the state unchanged and reports false.
		if(!d_connections.remove(from))
			return false;
		return super.disconnect(from);
	}

	@Override
	public boolean disconnectAll()
	{
		// Clears the connections directly, without calling disconnect for each pin.
		d_connections.clear();
		return true;
	}

	@Override
	public Set<? extends IOutPin> getConnections()
	{
		// Returns a live read-only view, so callers see later changes but cannot modify the
		// connections.
		return Collections.unmodifiableSet(d_connections);
	}

	private final int d_maxConnections;

	@SkipDep
	private ListSet<IOutPin> d_connections;
}
