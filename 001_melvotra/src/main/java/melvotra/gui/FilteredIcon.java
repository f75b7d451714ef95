/*
 * Paints the wrapped icon into an off-screen ARGB image of the icon's size, runs the image
 * operation on that image and draws the result at the given point; the size reported is always the
 * wrapped icon's.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.Icon;

/**
 * An icon drawn through an image operation (e.g. made grey).
 */
public class FilteredIcon implements Icon
{
	private final Icon d_icon;
	private final BufferedImageOp d_op;

	public FilteredIcon(Icon icon, BufferedImageOp op)
	{
		d_icon = icon;
		d_op = op;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int w = getIconWidth(), h = getIconHeight();
		// A BufferedImage cannot be made with a zero or negative size, so such an icon paints
		// nothing.
		if (w <= 0 || h <= 0)
			return;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics ig = img.createGraphics();
		d_icon.paintIcon(c, ig, 0, 0);
		ig.dispose();
		g.drawImage(d_op.filter(img, null), x, y, null);
	}

	@Override
	public int getIconWidth()
	{
		return d_icon.getIconWidth();
	}

	@Override
	public int getIconHeight()
	{
		return d_icon.getIconHeight();
	}
}
