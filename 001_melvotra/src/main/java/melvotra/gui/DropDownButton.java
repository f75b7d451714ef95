package melvotra.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A button for one of several actions: it performs the selected one, and its arrow (the right
 * edge) opens a menu of all of them; choosing one there selects and performs it.
 */
public class DropDownButton extends JButton
{
	private static final long serialVersionUID = 1L;

	private static final int ARROW_WIDTH = 12;

	private final JPopupMenu d_menu = new JPopupMenu();
	private final List<? extends Action> d_actions;

	public DropDownButton(Action... actions)
	{
		this(Arrays.asList(actions));
	}

	public DropDownButton(List<? extends Action> actions)
	{
		d_actions = actions;
		for (Action a : actions)
		{
			JMenuItem item = new JMenuItem(a);
			// JMenuItem(a) already performs the action; this listener also makes it the button's
			// selected action.
			item.addActionListener(e -> setSelectedAction(a));
			d_menu.add(item);
		}
		// With no actions, the button has no action and its main part does nothing.
		if (!actions.isEmpty())
			setSelectedAction(actions.get(0));
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (e.getX() >= getWidth() - ARROW_WIDTH)
				{
					// Disarming the model keeps the release of this press from firing the button's
					// action.
					getModel().setArmed(false);
					getModel().setPressed(false);
					// The menu opens just below the button, aligned with its left edge.
					d_menu.show(DropDownButton.this, 0, getHeight());
				}
			}
		});
	}

	public JPopupMenu getMenu()
	{
		return d_menu;
	}

	public List<? extends Action> getActions()
	{
		return d_actions;
	}

	public Action getSelectedAction()
	{
		return getAction();
	}

	public void setSelectedAction(Action action)
	{
		// setAction resets hideActionText from the action's properties, so the button's own
		// setting is saved and put back.
		boolean hide = getHideActionText();
		setAction(action);
		setHideActionText(hide);
	}

	@Override
	protected void fireActionPerformed(java.awt.event.ActionEvent event)
	{
		// A press on the arrow only opens the menu.
		java.awt.Point p = getMousePosition();
		// getMousePosition is null when the mouse is outside the button, for example when the
		// button is fired from the keyboard or by doClick. Such events always go through.
		if (p != null && p.x >= getWidth() - ARROW_WIDTH)
			return;
		super.fireActionPerformed(event);
	}

	/** The size of the part showing the selected action. */
	protected Dimension getActionPreferredSize()
	{
		// Subclasses may override this to size the action part; getPreferredSize adds the arrow
		// width to it.
		return super.getPreferredSize();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension d = getActionPreferredSize();
		return new Dimension(d.width + ARROW_WIDTH, d.height);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The triangle is 7 px wide and 4 px high. For example, at a width of 80, x is 71 and the
		// triangle spans 71 to 78.
		int x = getWidth() - ARROW_WIDTH / 2 - 3;
		int y = getHeight() / 2 - 1;
		g.setColor(isEnabled() ? getForeground() : java.awt.Color.GRAY);
		g.fillPolygon(new int[] {x, x + 7, x + 3}, new int[] {y, y, y + 4}, 3);
	}
}
