/*
 * Offers one image for clipboard transfer, in the image flavor only.
 */
package melvotra.util;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image put on the clipboard.
 */
public class ImageTransferrable implements Transferable {
	private final Image d_image;

	public ImageTransferrable(Image image) {
		d_image = image;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// Any other flavor is refused with UnsupportedFlavorException; the image is returned as it
		// was given to the constructor.
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return d_image;
	}
}
