package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon filled with a colour.
 * <p>
 * Options (bits): BORDER draws a dark frame; CHECKER draws a checker board under the colour, so a
 * see-through colour shows as such.
 */
public class ColorIcon implements Icon
{
	public static final int BORDER = 1;
	public static final int CHECKER = 2;

	private final Color d_color;
	private final int d_width;
	private final int d_height;
	private final int d_options;

	public ColorIcon(Color color, int width, int height, int options)
	{
		d_color = color;
		d_width = width;
		d_height = height;
		d_options = options;
	}

	public Color getColor()
	{
		return d_color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// An opaque colour would cover the board completely, so it is drawn only under a
		// see-through colour.
		if ((d_options & CHECKER) != 0 && d_color.getAlpha() < 255)
		{
			// The squares are a quarter of the shorter side, at least 2 px. For example, a 16x12
			// icon gives 3 px squares.
			int s = Math.max(2, Math.min(d_width, d_height) / 4);
			for (int i = 0; i < d_width; i += s)
				for (int j = 0; j < d_height; j += s)
				{
					// i and j are multiples of s, so (i + j) / s is i/s + j/s, and its parity
					// alternates like a board.
					g.setColor(((i + j) / s) % 2 == 0 ? Color.WHITE : Color.LIGHT_GRAY);
					// The min trims the last squares of a row or column when the size is not a
					// multiple of s.
					g.fillRect(x + i, y + j, Math.min(s, d_width - i), Math.min(s, d_height - j));
				}
		}
		g.setColor(d_color);
		g.fillRect(x, y, d_width, d_height);
		if ((d_options & BORDER) != 0)
		{
			g.setColor(Color.DARK_GRAY);
			// drawRect covers width + 1 pixels, so the -1 keeps the frame inside the icon.
			g.drawRect(x, y, d_width - 1, d_height - 1);
		}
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
