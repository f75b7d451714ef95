package eltabex.domain.signals;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * A named output of a signal source.
 */
public interface IOutPin extends IPyroObject, INamed {
	/**
	 * The source this pin belongs to; setSource moves the pin to another one.
	 */
	public ISignalSource getAttachedSource();
	public void setSource(ISignalSource newParent);
	/** A copy attached to another source. */
	public Object clone(ISignalSource parent);
	/** The task that renames the pin (pins named by their source are not renamed). */
	default Task taskSetName(String newID) {
		// The default is a task that does nothing, so pins that do not override it keep their
		// name.
		return EmptyTask.INSTANCE;
	}
}
