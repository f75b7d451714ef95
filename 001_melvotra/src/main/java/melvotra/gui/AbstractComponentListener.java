package melvotra.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * A ComponentListener that does nothing; override the events of interest.
 */
public abstract class AbstractComponentListener implements ComponentListener
{
	/**
	 * The bodies are empty and none calls another, so overriding one leaves the rest inert.
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
	}
}
