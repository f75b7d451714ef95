/*
 * Named output pin that belongs to a signal source. Two pins are equal when the superclass
 * considers them equal and their attached sources are equal. A pin's name cannot be changed. A
 * clone has no source until clone(parent) or setSource sets one.
 */
package eltabex.domain.signals;

import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.SkipDep;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AOutPin
	extends NamedPyroObject
	implements IOutPin
{
	static final long serialVersionUID = 1L;

	public AOutPin(ISignalSource parent, String name)
	{
		super(name);
		d_attachedSource = parent;
	}

	@Override
	public Object clone()
	{
		AOutPin clone = (AOutPin) super.clone();
		// A plain clone is detached from its source, in the same way as an input-pin clone is
		// detached from its sink.
		clone.d_attachedSource = null;
		return clone;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
			return true;

		if(!(obj instanceof AOutPin))
			return false;
		AOutPin other = (AOutPin) obj;
		
		return super.equals(obj) &&
				d_attachedSource.equals(other.d_attachedSource);
	}

	@Override
	public int hashCode()
	{
		// The hash combines the name and the attached source, consistent with the fields that
		// equals compares.
		return getName().hashCode() - 2088795266 +
				d_attachedSource.hashCode();
	}

	@Override
	public ISignalSource getAttachedSource()
	{
		return d_attachedSource;
	}

	@Override
	public Object clone(ISignalSource parent)
	{
		AOutPin clone = (AOutPin) clone();
		clone.d_attachedSource = parent;
		return clone;
	}

	@Override
	public Task taskSetName(String newID)
	{
		//pin names are never changed
		return EmptyTask.INSTANCE;
	}

	@Override
	public void setSource(ISignalSource newParent)
	{
		d_attachedSource = newParent;
	}

	@SkipDep
	private ISignalSource d_attachedSource;
}
