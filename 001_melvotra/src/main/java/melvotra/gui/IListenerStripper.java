package melvotra.gui;

/**
 * Holds the listeners taken off a component (guiUtil.stripListeners) and puts them back.
 */
public interface IListenerStripper
{
	/** Puts the listeners back on the component. */
	public void restore();
}
