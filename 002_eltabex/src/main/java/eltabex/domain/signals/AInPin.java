/*
 * Base class for input pins that belong to a signal sink. Subclasses store the connections and
 * override connect, disconnect and getConnections. On top of that storage, this class provides
 * equality over the connected out-pins, lookup of the connected sources, a dependency snapshot,
 * filtering of replacement candidates, and replacement of one source by another as an undoable
 * task. A clone is detached from its sink until clone(parent) or setSink gives it one.
 */
package eltabex.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.SkipDep;

import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.ICloneRequired;
import melvotra.util.JavaHasher;
import melvotra.util.ListSet;
import melvotra.util.Task;

public abstract class AInPin
	implements IInPin, ICloneRequired, Serializable
{
	static final long serialVersionUID = 1L;


	public AInPin(ISignalSink parent)
	{
		d_attachedSink = parent;
	}

	@Override
	public Object clone()
	{
		try
		{
			AInPin clone = (AInPin) super.clone();
			// A plain clone has no sink, so it cannot be mistaken for a pin of the original sink.
			clone.d_attachedSink = null;
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			assert false;
			return null;
		}
	}

	@Override
	public Object clone(ISignalSink parent)
	{
		AInPin clone = (AInPin) clone();
		clone.d_attachedSink = parent;
		return clone;
	}

	@Override
	public void setSink(ISignalSink newParent)
	{
		d_attachedSink = newParent;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AInPin))
			return false;

		AInPin other = (AInPin) obj;
		Set<? extends IOutPin> this_pins = getConnections();
		Set<? extends IOutPin> other_pins = other.getConnections();
		// Sets with more than one pin are copied into a JavaHasher ListSet, so the comparison uses
		// the pins' equals and hashCode rather than the subclass's own storage. AMultiInPin, for
		// instance, keys its connections by identity.
		if(this_pins.size() > 1)
			this_pins = new ListSet<>(JavaHasher.INSTANCE, this_pins);
		if(other_pins.size() > 1)
			other_pins = new ListSet<>(JavaHasher.INSTANCE, other_pins);
		return this_pins.equals(other_pins);
	}

	@Override
	public int hashCode()
	{
		int hash = 215294;
		// Summing the pin hashes gives the same result for any connection order, which matches the
		// set comparison in equals.
		for(IOutPin p : getConnections())
			hash += p.hashCode();
		return hash;
	}

	@Override
	public ISignalSink getAttachedSink()
	{
		return d_attachedSink;
	}

	@Override
	public Set<ISignalSource> getConnectedSources()
	{
		Set<ISignalSource> conns = new LinkedHashSet<>();
		for(IOutPin conn : getConnections())
			conns.add(conn.getAttachedSource());
		return conns;
	}

	@Override
	public boolean canConnect(IOutPin to)
	{
		// A pin may not connect to an out-pin of its own sink, and the subclass's isCompatible
		// must accept the pin.
		return to.getAttachedSource() != getAttachedSink() &&
				isCompatible(to);
	}

	@Override
	public void connect(IOutPin to)
	{
		//by default, do nothing
	}

	@Override
	public boolean disconnect(IOutPin from)
	{
		//by default, do nothing
		return true;
	}

	@Override
	public void takeDepSnapshot(DepList deps)
	{
		for(IOutPin conn : getConnections())
			deps.add(DLink.WEAK, conn.getAttachedSource());
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T original, Set<T> replacements)
	{
		// The casts below rely on each remaining candidate being either null or a signal source.
		eltabex.util.Util.keepIfNullOr(replacements, ISignalSource.class);
		List<IOutPin> conns = getConnectedPins((ISignalSource) original);
		// Each non-null candidate must offer, for every pin of the original connected here, a
		// compatible pin with the same name. For example, if pins "a" and "b" of the original are
		// connected and a candidate has only "a", the candidate is dropped when "b" is checked.
		for(Iterator<T> objit = replacements.iterator(); objit.hasNext();)
		{
			ISignalSource replacement = (ISignalSource) objit.next();
			if(replacement == null)
				continue;
			for(IOutPin conn : conns)
			{
				//if replacement doesn't pass basic connection checks...
				IOutPin replConn = Util.getPin(replacement, conn.getName());
				if((replConn == null) || !isCompatible(replConn))
				{
					//...reject it (short circuit this loop)
					objit.remove();
					break;
				}
			}
		}
	}

	private List<IOutPin> getConnectedPins(ISignalSource connSrc)
	{
		Set<? extends IOutPin> conns = getConnections();
		List<IOutPin> pins = new ArrayList<>(conns.size());
		for(IOutPin conn : conns)
		{
			// Sources are matched by identity, and only pins of that exact source are returned.
			if(conn.getAttachedSource() == connSrc)
				pins.add(conn);
		}
		return pins;
	}

	@Override
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		return new AUndoableTask()
		{
			@Override
			public void undo()
			{
				//disconnect from new
				if(d_connectedPins != null)
					for(IOutPin p : d_connectedPins)
						disconnect(p);

				//reconnect to old
				for(IOutPin p : d_disconnectedPins)
					connect(p);
			}

			@SuppressWarnings("null")
			@Override
			public void run()
			{
				//disconnect from old
				d_disconnectedPins = getConnectedPins((ISignalSource) old);
				// Old pins are disconnected before new ones are connected, so single-connection
				// and capacity-limited pins have a free slot.
				for(IOutPin p : d_disconnectedPins)
					disconnect(p);

				//connect to new
				if(replacement != null)
				{
					d_connectedPins = new ArrayList<>(d_disconnectedPins.size());
					for(IOutPin p : d_disconnectedPins)
					{
						IOutPin replConn = Util.getPin((ISignalSource) replacement, p.getName());
						assert replConn != null;
						// Pins that are already connected are not recorded, so undo will not
						// disconnect connections that existed before the task ran.
						if(getConnections().contains(replConn)) 
							continue; //already connected
						
						connect(replConn);
						d_connectedPins.add(replConn);
					}
				}
				else
					d_connectedPins = null;
			}

			private List<IOutPin> d_disconnectedPins, d_connectedPins;
		};
	}

	@Override
	public Task taskUpdateDep(IPyroObject obj, Collection<Object> args)
	{
		//by default, do nothing
		return EmptyTask.INSTANCE;
	}

	@SkipDep
	private ISignalSink d_attachedSink;
}
