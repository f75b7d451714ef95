/*
 * Adapts an AWT ImageFilter to the BufferedImageOp interface: filter pushes the source through a
 * FilteredImageSource, waits for the filtered image and draws it into the destination, by default
 * a new ARGB image of the source's size. The geometry does not change, so the bounds are the
 * source raster's and each point maps to itself.
 */
package melvotra.gui;

import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;

import javax.swing.ImageIcon;

/**
 * Runs an AWT ImageFilter (e.g. GrayFilter) as a BufferedImageOp.
 */
public class ImageFilterToBufferedImageOp implements BufferedImageOp
{
	private final ImageFilter d_filter;

	public ImageFilterToBufferedImageOp(ImageFilter filter)
	{
		d_filter = filter;
	}

	@Override
	public BufferedImage filter(BufferedImage src, BufferedImage dest)
	{
		Image filtered = Toolkit.getDefaultToolkit().createImage(
			new FilteredImageSource(src.getSource(), d_filter));
		// ImageIcon waits until the image is produced.
		filtered = new ImageIcon(filtered).getImage();
		// Without a given destination a new one is made; a given destination is drawn over from
		// its top left corner and keeps any pixels outside the source's size.
		if (dest == null)
			dest = createCompatibleDestImage(src, null);
		java.awt.Graphics2D g = dest.createGraphics();
		g.drawImage(filtered, 0, 0, null);
		g.dispose();
		return dest;
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src)
	{
		return src.getRaster().getBounds();
	}

	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM)
	{
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt)
	{
		if (dstPt == null)
			dstPt = new Point2D.Double();
		dstPt.setLocation(srcPt);
		return dstPt;
	}

	@Override
	public RenderingHints getRenderingHints()
	{
		return null;
	}
}
