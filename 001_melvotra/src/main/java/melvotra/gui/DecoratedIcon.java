package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * An icon with a small icon drawn over one of its corners: position SwingConstants.BOTTOM puts it
 * at the bottom right, TOP at the top right, LEFT at the bottom left.
 */
public class DecoratedIcon implements Icon
{
	private final Icon d_base;
	private final Icon d_decoration;
	private final int d_position;

	public DecoratedIcon(Icon base, Icon decoration, int position)
	{
		d_base = base;
		d_decoration = decoration;
		d_position = position;
	}

	/** The icon under the decoration. */
	public Icon getBase()
	{
		return d_base;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// With no base, only the decoration is drawn.
		if (d_base != null)
			d_base.paintIcon(c, g, x, y);
		if (d_decoration == null)
			return;
		// The decoration is aligned to the combined size, and any position other than TOP or LEFT
		// puts it at the bottom right. For example, a 16x16 base with an 8x8 decoration puts it at
		// (x + 8, y + 8).
		int dx = x + getIconWidth() - d_decoration.getIconWidth();
		int dy = y + getIconHeight() - d_decoration.getIconHeight();
		if (d_position == SwingConstants.TOP)
			dy = y;
		else if (d_position == SwingConstants.LEFT)
			dx = x;
		d_decoration.paintIcon(c, g, dx, dy);
	}

	@Override
	public int getIconWidth()
	{
		// The size is the larger of the two in each direction, so a decoration bigger than the
		// base is not cut off.
		return Math.max(d_base == null ? 0 : d_base.getIconWidth(),
			d_decoration == null ? 0 : d_decoration.getIconWidth());
	}

	@Override
	public int getIconHeight()
	{
		return Math.max(d_base == null ? 0 : d_base.getIconHeight(),
			d_decoration == null ? 0 : d_decoration.getIconHeight());
	}
}
