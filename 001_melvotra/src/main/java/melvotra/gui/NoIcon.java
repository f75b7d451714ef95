/*
 * Fixed-size Icon that draws its outline and both diagonals in one colour.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Stands for a missing picture: a frame crossed from corner to corner.
 */
public class NoIcon implements Icon
{
	private final Color d_color;
	private final int d_width;
	private final int d_height;

	public NoIcon(Color color, int width, int height)
	{
		d_color = color;
		d_width = width;
		d_height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(d_color);
		// The minus one keeps every stroke inside width by height pixels; with width 16 the frame
		// runs from x to x + 15.
		g.drawRect(x, y, d_width - 1, d_height - 1);
		g.drawLine(x, y, x + d_width - 1, y + d_height - 1);
		g.drawLine(x, y + d_height - 1, x + d_width - 1, y);
	}

	@Override
	public int getIconWidth()
	{
		return d_width;
	}

	@Override
	public int getIconHeight()
	{
		return d_height;
	}
}
