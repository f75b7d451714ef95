package melvotra.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Makes a component (e.g. the 3D view) take the keyboard focus when the mouse presses on it or
 * enters it while its window is active, so its key bindings answer at once.
 */
public class guiResponder extends MouseAdapter
{
	private final Component d_comp;

	public guiResponder(Component comp)
	{
		d_comp = comp;
		comp.setFocusable(true);
		comp.addMouseListener(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (!d_comp.hasFocus())
			d_comp.requestFocusInWindow();
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(d_comp);
		if (w != null && w.isActive() && !d_comp.hasFocus())
			d_comp.requestFocusInWindow();
	}
}
