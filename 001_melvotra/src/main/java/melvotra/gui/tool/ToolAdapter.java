/*
 * Gives every Tool and device-listener method an empty body, so a subclass overrides only the
 * events it uses. Listeners are kept in a list in the order they were added. cancel reports the
 * end as cancelled, while a subclass calls fireToolEnded itself to report a normal end.
 */
package melvotra.gui.tool;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A tool that does nothing; subclasses override the events they use. It keeps its listeners and
 * tells them when fireToolEnded is called.
 */
public abstract class ToolAdapter implements Tool
{
	/**
	 * Duplicates are allowed: a listener added twice is told twice, and each remove drops one
	 * entry.
	 */
	private final List<IToolListener> d_listeners = new ArrayList<>();

	@Override
	public void activate()
	{
	}

	@Override
	public void deactivate()
	{
	}

	@Override
	public void cancel()
	{
		// Cancelling here only notifies the listeners, with cancelled set to true; a subclass that
		// holds work must drop that work in its own override.
		fireToolEnded(true);
	}

	@Override
	public void repaintSurface()
	{
	}

	@Override
	public void addToolListener(IToolListener listener)
	{
		d_listeners.add(listener);
	}

	@Override
	public void removeToolListener(IToolListener listener)
	{
		d_listeners.remove(listener);
	}

	protected void fireToolEnded(boolean cancelled)
	{
		// Iterates over a copy, so a listener may remove itself or others inside toolEnded without
		// breaking the loop.
		for (IToolListener l : new ArrayList<>(d_listeners))
			l.toolEnded(this, cancelled);
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
	}
}
