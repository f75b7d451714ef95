package melvotra.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Something that offers a context menu for a mouse event.
 */
public interface ContextMenuModel
{
	/** The menu for the click, or null for none. */
	public JPopupMenu getContextMenu(MouseEvent e);
}
