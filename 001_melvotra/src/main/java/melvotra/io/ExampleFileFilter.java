package melvotra.io;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter of files by extension (folders always pass), with a description that may
 * list the extensions, e.g. "JPEG (*.jpg, *.jpeg)".
 */
public class ExampleFileFilter extends FileFilter implements java.io.FileFilter {
	private final List<String> d_exts = new ArrayList<>();
	private String d_desc;
	private boolean d_listExts = true;

	public ExampleFileFilter() {
	}

	public ExampleFileFilter(String ext) {
		this(ext, (String)null);
	}

	/**
	 * ext must not be null.
	 */
	public ExampleFileFilter(String ext, String desc) {
		addExtension(ext);
		d_desc = desc;
	}

	public ExampleFileFilter(String[] exts) {
		this(exts, null);
	}

	public ExampleFileFilter(String[] exts, String desc) {
		for (String e : exts)
			addExtension(e);
		d_desc = desc;
	}

	/**
	 * The same as (exts, desc), for callers giving the description first.
	 */
	public ExampleFileFilter(String desc, String[] exts) {
		this(exts, desc);
	}

	public void addExtension(String ext) {
		if (ext.startsWith("."))
			ext = ext.substring(1);
		// Kept lower case without the dot, e.g. ".JPG" gives "jpg", as getExtension returns.
		// Duplicates are kept.
		d_exts.add(ext.toLowerCase(Locale.ROOT));
	}

	public List<String> getExtensions() {
		return d_exts;
	}

	/** The extension of a file's name (lower case, without the dot), or null. */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		// A name starting or ending with its only dot, e.g. ".profile", gives null, so such files
		// never pass.
		return i > 0 && i < name.length() - 1 ? name.substring(i + 1).toLowerCase(Locale.ROOT) : null;
	}

	@Override
	public boolean accept(File f) {
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		String ext = getExtension(f);
		return ext != null && d_exts.contains(ext);
	}

	public void setDescription(String desc) {
		d_desc = desc;
	}

	/** Whether the description lists the extensions. */
	public void setExtensionListInDescription(boolean b) {
		d_listExts = b;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder(d_desc != null ? d_desc : "");
		// With no description the extensions are always listed, e.g. "(*.jpg, *.jpeg)".
		if (d_listExts || d_desc == null) {
			sb.append(d_desc != null ? " (" : "(");
			for (int i = 0; i < d_exts.size(); i++)
				sb.append(i > 0 ? ", " : "").append("*.").append(d_exts.get(i));
			sb.append(')');
		}
		return sb.toString();
	}
}
