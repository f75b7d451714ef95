package melvotra.gui;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The tool bar of the applications: not floating; buttons of actions show only their icon.
 */
public class guiToolBar extends JToolBar
{
	private static final long serialVersionUID = 1L;

	public static final int DEF_SPACE = 6;

	public guiToolBar()
	{
		super();
		// A toolbar that cannot be dragged off always stays docked in its window.
		setFloatable(false);
	}

	@Override
	public JButton add(Action a)
	{
		// Built by guiUtil so the button shows the action's icon without its text.
		JButton b = guiUtil.createToolbarButton(a);
		add(b);
		return b;
	}

	/** Adds an empty space of the default width. */
	public void addSpace()
	{
		addSpace(DEF_SPACE);
	}

	public void addSpace(int width)
	{
		// Height 1 so the space adds width without making the toolbar taller.
		add(Box.createRigidArea(new Dimension(width, 1)));
	}
}
