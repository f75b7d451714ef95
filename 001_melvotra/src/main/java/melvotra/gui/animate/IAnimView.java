package melvotra.gui.animate;

import java.awt.Component;

import melvotra.util.IBindable;

/**
 * A view of an animation session (time controls, status): connected, it follows the session's
 * changes.
 */
public interface IAnimView extends IBindable
{
	/** The component showing the view. */
	public Component getViewUI();
}
