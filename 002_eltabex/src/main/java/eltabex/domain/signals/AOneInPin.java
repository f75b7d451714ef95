/*
 * Input pin that holds at most one out-pin in a single field. connect requires the slot to be
 * empty, and disconnect clears it only for that exact pin.
 */
package eltabex.domain.signals;

import java.util.Collections;
import java.util.Set;

import eltabex.domain.dependencies.SkipDep;

import melvotra.util.ListSet;

public abstract class AOneInPin extends AInPin
{
	static final long serialVersionUID = 1L;

	public AOneInPin(ISignalSink parent)
	{
		super(parent);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AOneInPin))
			return false;
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() + 627604;
	}

	@Override
	public void connect(IOutPin to)
	{
		// Precondition: the slot is empty. Callers disconnect first, as taskReplaceDep does.
		assert d_outPin == null;
		d_outPin = to;
		assert d_outPin != null;
		super.connect(to);
	}

	@Override
	public boolean disconnect(IOutPin from)
	{
		// The pin is compared by identity, so an equal but different pin is not disconnected.
		if(d_outPin == null || d_outPin != from)
			return false;

		d_outPin = null;
		return super.disconnect(from);
	}

	@Override
	public boolean disconnectAll()
	{
		d_outPin = null;
		return true;
	}

	@Override
	public boolean canConnect(IOutPin to)
	{
		return d_outPin == null && super.canConnect(to);
	}

	@Override
	public Set<? extends IOutPin> getConnections()
	{
		// Each call builds a new set, so the result does not reflect later changes.
		return d_outPin == null ? Collections.emptySet()
				: new ListSet<>(d_outPin);
	}

	@SkipDep
	private IOutPin d_outPin;
}
