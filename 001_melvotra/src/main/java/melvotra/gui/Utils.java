package melvotra.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Small Swing helpers.
 */
public class Utils
{
	private Utils()
	{
	}

	/** Makes the buttons of a tool bar not take the keyboard focus (it stays in the view). */
	public static void noToolBarFocus(JToolBar toolbar)
	{
		// Buttons already on the bar are changed here. The listener below handles any added later.
		toolbar.setFocusable(false);
		for (Component c : toolbar.getComponents())
			c.setFocusable(false);
		toolbar.addContainerListener(new java.awt.event.ContainerAdapter()
		{
			@Override
			public void componentAdded(java.awt.event.ContainerEvent e)
			{
				e.getChild().setFocusable(false);
			}
		});
	}

	/** The window holding c (c itself when it is one), or null. */
	public static Window findParentWindow(Component c)
	{
		if (c instanceof Window)
			return (Window) c;
		// Null c gives null.
		return c == null ? null : SwingUtilities.getWindowAncestor(c);
	}
}
