/*
 * Services the host supplies to the results code: file choosers, root directory and name,
 * preferences and unit sources.
 */
package results.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.filechooser.FileFilter;

import results.Intl;

import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.units.IUnitSrc;
import melvotra.util.TeciProps;
import melvotra.util.theUtil;

public interface ICallbacks {

	guiFileChooser	getChooser(FileType type, Optional<String> defaultFileName, FileFilter... filters);
	/**
	 * Reads args in pairs: a description, then either one extension String or an Integer count
	 * followed by that many extension strings. For example ("Images", 2, "png", "jpg", "Text",
	 * "txt") gives two filters and collects png, jpg and txt.
	 */
	default	guiFileChooser	getChooser(FileType type, Optional<String> defaultFileName, boolean open, Object... args) {
		@SuppressWarnings("unchecked")
		List<String>[]				allExts	= new List[] { new ArrayList<>() };
		List<FileFilter>			filters	= new ArrayList<>();
		for (int i=0; i < args.length;  ) {
			String	desc	= (String)args[i++];
			Object	n		= args[i++];
			if (n instanceof String) {
				String	ext	= (String)n;
				filters.add(new ExampleFileFilter(ext, desc));
				allExts[0].add(ext);
			} else {
				assert n instanceof Integer;
				int		num			= (Integer)n;
				String[]	extensions	= new String[num];
				for (int j=0;  j < num;  j++)
					allExts[0].add(extensions[j] = (String)args[i++]);
				filters.add(new ExampleFileFilter(desc, extensions));
			}
		}
		// When opening a file, a further filter that matches every collected extension is put
		// first.
		if (open)
			filters.add(0, new ExampleFileFilter(Intl.intl("All Supported Types"), theUtil.toArray(allExts[0], String.class)));
		return getChooser(type, defaultFileName, theUtil.toArray(filters, FileFilter.class));
	}

	java.io.File	getRootDir();

	public String		getRootName();

	TeciProps	getPreferences();

	IUnitSrc		getUnit(UnitType type);

}
