/*
 * Listens for mouse presses and releases and, on the platform's popup trigger, asks the model for
 * a menu for that event and shows it at the click point.
 */
package melvotra.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows the context menu of a model on the platform's popup click.
 */
public class ContextMenuListener extends MouseAdapter
{
	private final ContextMenuModel d_model;

	public ContextMenuListener(ContextMenuModel model)
	{
		d_model = model;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		maybeShow(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		maybeShow(e);
	}

	private void maybeShow(MouseEvent e)
	{
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = d_model.getContextMenu(e);
		// A null menu or one without items is not shown.
		if (menu != null && menu.getComponentCount() > 0)
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
