/*
 * Shows an IImage as a thumbnail icon on a button, with the text "None" when there is no image,
 * and tells its observers through an ObservableProxy each time setImage changes the image; the
 * modified flag is separate and changes only through setModified.
 */
package melvotra.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * A button showing a picture (e.g. a texture) as a thumbnail; "None" when it has none. Its
 * observers hear each change of the picture.
 */
public class ImageBtn extends JButton implements Modifiable, IObservable
{
	private static final long serialVersionUID = 1L;

	public static final int THUMB_SIZE = 48;

	private final ObservableProxy d_helper = new ObservableProxy(this);
	private IImage d_image;
	private boolean d_modified = false;

	public ImageBtn()
	{
		super(Intl.intl("None"));
		setPreferredSize(new Dimension(THUMB_SIZE + 12, THUMB_SIZE + 12));
	}

	public IImage getImage()
	{
		return d_image;
	}

	public void setImage(IImage image)
	{
		// The check is by reference: setting the same image again does nothing, so observers hear
		// only real changes.
		if (image == d_image)
			return;
		d_image = image;
		if (image == null)
		{
			setIcon(null);
			setText(Intl.intl("None"));
			setToolTipText(null);
		}
		else
		{
			Icon icon = guiUtil.getIcons(image, THUMB_SIZE, THUMB_SIZE, guiUtil.ImageFilter.NORMAL)[0];
			setIcon(icon);
			// When no thumbnail icon comes back, the button shows "Invalid" instead of an empty
			// text.
			setText(icon == null ? Intl.intl("Invalid") : "");
			setToolTipText(image.getFilename());
		}
		// Observers are told after the icon, text and tooltip are updated, and they receive the
		// new image, which may be null.
		d_helper.setChanged(image);
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_helper.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_helper.deleteObserver(observer);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
	}
}
