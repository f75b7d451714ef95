/*
 * Extends Trackable with message, note, cancellation and indeterminate-progress accessors.
 */
package merlin.actions;

import melvotra.gui.Trackable;

public interface INamedTrackable extends Trackable
{
	String getMessage();

	String getNote();

	void setCancelled(boolean yes);

	boolean isIndeterminate();
}
