package melvotra.gui.tool;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The mouse of a view: where it is and which buttons are held down, from its mouse events.
 */
public class SwingMouse extends MouseAdapter
{
	private final Set<Integer> d_pressed = new LinkedHashSet<>();
	private Point d_location = null;

	@Override
	public void mousePressed(MouseEvent e)
	{
		// The button number as MouseEvent gives it.
		d_pressed.add(e.getButton());
		d_location = e.getPoint();
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		d_pressed.remove(e.getButton());
		d_location = e.getPoint();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		d_location = e.getPoint();
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		d_location = e.getPoint();
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// Leaving the view forgets the location; held buttons stay in the set.
		d_location = null;
	}

	public Set<Integer> getPressedButtons()
	{
		// A read-only view that follows later presses and releases.
		return Collections.unmodifiableSet(d_pressed);
	}

	/** The last position of the mouse over the view, or null when it is outside. */
	public Point getLocation()
	{
		// A copy, so callers cannot move the stored point.
		return d_location == null ? null : new Point(d_location);
	}
}
