package melvotra.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Hands files to the desktop, as the Windows shell does with their extensions.
 */
public class Win32
{
	private Win32()
	{
	}

	/** Opens the file with the program the desktop uses for its type. */
	public static void launchViaExtension(File file) throws IOException
	{
		// With no desktop support for OPEN, such as when there is no display, the caller gets an
		// IOException.
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			throw new IOException("No program is known to open " + file);
		Desktop.getDesktop().open(file);
	}
}
