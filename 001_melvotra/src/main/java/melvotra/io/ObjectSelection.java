package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents of an object in the program's own flavor, and its text for other programs.
 */
public class ObjectSelection implements Transferable, ClipboardOwner {
	private final Object d_obj;
	private final String d_text;
	/**
	 * The flavor the object is offered under.
	 */
	private final DataFlavor d_flavor;

	public ObjectSelection(Object obj, String text, DataFlavor flavor) {
		d_obj = obj;
		d_text = text;
		d_flavor = flavor;
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	/** Only the flavors whose data is there (the object, the text or both) are offered. */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		java.util.List<DataFlavor> flavors = new java.util.ArrayList<>();
		if (d_obj != null)
			flavors.add(d_flavor);
		if (d_text != null)
			flavors.add(DataFlavor.stringFlavor);
		return flavors.toArray(new DataFlavor[0]);
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// && binds before ||: each flavor counts only when its data is there.
		return d_obj != null && flavor.equals(d_flavor) || d_text != null && flavor.equals(DataFlavor.stringFlavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (d_obj != null && flavor.equals(d_flavor))
			return d_obj;
		if (d_text != null && flavor.equals(DataFlavor.stringFlavor))
			return d_text;
		// Also for a supported flavor whose data is null.
		throw new UnsupportedFlavorException(flavor);
	}
}
