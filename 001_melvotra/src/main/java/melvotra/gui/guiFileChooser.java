package melvotra.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file chooser of the applications. getFilename gives the chosen path with the extension of
 * the chosen filter added when the user typed a name without one. With the "all supported types"
 * filter enabled, a filter accepting the files of every added filter comes first.
 */
public class guiFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;

	private boolean d_allSupported = false;
	private final List<FileFilter> d_filters = new ArrayList<>();
	/**
	 * Folders are always accepted so they can be opened; a file passes when any added type filter
	 * accepts it.
	 */
	private final FileFilter d_allSupportedFilter = new FileFilter()
	{
		@Override
		public boolean accept(File f)
		{
			if (f.isDirectory())
				return true;
			for (FileFilter ff : d_filters)
				if (ff.accept(f))
					return true;
			return false;
		}

		@Override
		public String getDescription()
		{
			return melvotra.Intl.intl("All Supported Types");
		}
	};

	public guiFileChooser()
	{
		super();
	}

	public guiFileChooser(FileFilter filter)
	{
		this();
		addChoosableFileFilter(filter);
		setFileFilter(filter);
	}

	/** A chooser of the files with the given extension. */
	public guiFileChooser(String extension, String description)
	{
		this(new FileNameExtensionFilter(description + " (*." + extension + ")", extension));
	}

	public void setAllSupportedTypesFilterEnabled(boolean enabled)
	{
		d_allSupported = enabled;
		// When enabled with no type filters yet, the combined filter appears once a second one is
		// added.
		if (!enabled)
			super.removeChoosableFileFilter(d_allSupportedFilter);
		else if (!d_filters.isEmpty())
			addAllSupported();
	}

	private void addAllSupported()
	{
		super.removeChoosableFileFilter(d_allSupportedFilter);
		// Every other filter is removed and added again, so the combined filter comes first in the
		// list.
		FileFilter[] others = getChoosableFileFilters();
		for (FileFilter f : others)
			super.removeChoosableFileFilter(f);
		super.addChoosableFileFilter(d_allSupportedFilter);
		for (FileFilter f : others)
			super.addChoosableFileFilter(f);
		setFileFilter(d_allSupportedFilter);
	}

	@Override
	public void addChoosableFileFilter(FileFilter filter)
	{
		// Only type filters count toward the combined filter; accept-all and the combined filter
		// itself are left out.
		if (d_filters != null && filter != getAcceptAllFileFilter() && filter != d_allSupportedFilter)
			d_filters.add(filter);
		super.addChoosableFileFilter(filter);
		// The combined filter appears when a second type filter is added. Later filters follow it,
		// and it accepts their files too, since it reads the list at each call.
		if (d_allSupported && d_filters != null && d_filters.size() == 2)
			addAllSupported();
	}

	// JFileChooser's constructor calls these before this class's fields are set (d_filters null)

	@Override
	public boolean removeChoosableFileFilter(FileFilter filter)
	{
		if (d_filters != null)
			d_filters.remove(filter);
		return super.removeChoosableFileFilter(filter);
	}

	@Override
	public void resetChoosableFileFilters()
	{
		if (d_filters != null)
			d_filters.clear();
		super.resetChoosableFileFilters();
	}

	/** Selects the first filter that accepts file (when there is one). */
	public void selectFirstAppropriateFilter(File file)
	{
		for (FileFilter f : d_filters)
		{
			if (f.accept(file))
			{
				setFileFilter(f);
				return;
			}
		}
	}

	/**
	 * Starts the chooser in dir. Unless exact, a file or a missing folder starts it in the nearest
	 * existing folder above it.
	 */
	public void setCurrentDirectory(File dir, boolean exact)
	{
		if (!exact)
		{
			File d = dir.getAbsoluteFile();
			// Climbs to the nearest existing folder. For /a/b/f.txt with only /a existing, the
			// chooser starts in /a; if none exists, dir is used as given.
			while (d != null && !d.isDirectory())
				d = d.getParentFile();
			if (d != null)
				dir = d;
		}
		setCurrentDirectory(dir);
	}

	/**
	 * The path of the chosen file (null when none). A name typed without an extension gets the
	 * first extension of the chosen filter when that is an extension filter.
	 */
	public String getFilename()
	{
		File f = getSelectedFile();
		if (f == null)
			return null;
		String path = f.getPath();
		FileFilter ff = getFileFilter();
		// Only a file that does not exist and has no dot in its name gets the extension. For
		// example, "report" with an xml filter becomes "report.xml"; "report.v2" is left as it is.
		if (!f.exists() && f.getName().indexOf('.') < 0 && ff instanceof FileNameExtensionFilter)
		{
			String[] exts = ((FileNameExtensionFilter) ff).getExtensions();
			if (exts.length > 0)
				path += "." + exts[0];
		}
		return path;
	}
}
