package melvotra.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/**
 * File and stream helpers.
 */
public final class IOUtil {
	private IOUtil() {
	}

	/** The files in a folder (none if it is not a readable folder), sorted by name. */
	public static List<File> listFiles(File dir) {
		File[] files = dir.listFiles();
		// Null means not a folder or not readable. This empty list cannot be changed, unlike the
		// list returned otherwise.
		if (files == null)
			return Collections.emptyList();
		Arrays.sort(files);
		return new ArrayList<>(Arrays.asList(files));
	}

	/** The names of the files in a folder that the filter accepts, sorted. */
	public static List<String> listFilenames(File dir, FilenameFilter filter) {
		String[] names = dir.list(filter);
		// Here the empty list can be changed.
		if (names == null)
			return new ArrayList<>();
		Arrays.sort(names);
		return new ArrayList<>(Arrays.asList(names));
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean delete(File f) {
		// Children first, since a folder with contents cannot be deleted. A plain file gives null.
		// Only the top file's deletion is reported.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		return f.delete();
	}

	/** Closes, ignoring a null stream and any error. */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/** A writer of the file in UTF-8. */
	public static PrintWriter newPrintWriterUTF8(String filename) throws FileNotFoundException {
		return newPrintWriterUTF8(new File(filename));
	}

	public static PrintWriter newPrintWriterUTF8(File file) throws FileNotFoundException {
		// PrintWriter keeps write errors to itself; checkError reports them.
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}

	/**
	 * A path as found: the path itself if it names an existing file, else the path (or only its
	 * file name) under {@code dir}.
	 * @param accept the files that will do (any if null)
	 * @return the file, or null if none is found
	 */
	public static File resolvePath(String path, File dir, Predicate<File> accept) {
		// Tried in order: the path as given, the path under dir, then only its file name under
		// dir.
		List<File> tries = new ArrayList<>();
		File f = new File(path);
		tries.add(f);
		if (dir != null) {
			if (!f.isAbsolute())
				tries.add(new File(dir, path));
			// Backslashes become slashes first, so "a\b\c.png" gives "c.png" also where backslash
			// is no separator.
			tries.add(new File(dir, new File(path.replace('\\', '/')).getName()));
		}
		for (File t : tries)
			if (t.exists() && (accept == null || accept.test(t)))
				return t;
		return null;
	}

	/**
	 * Reads all the data of a source into a buffer.
	 * @param elemSize the size of the elements the data holds, in bytes
	 * @param direct whether the buffer is a direct one
	 * @return the buffer (a ByteBuffer, from position 0 to the data's end) and the number of elements
	 */
	public static Pair<Buffer, Integer> loadData(IStreamSrc src, int elemSize, boolean direct, ByteOrder order)
			throws IOException {
		byte[] data;
		try (InputStream in = src.open()) {
			// The length only sizes the first buffer (8192 when not above 0); the stream is read
			// to its end either way.
			ByteArrayOutputStream out = new ByteArrayOutputStream(src.getLength() > 0 ? (int)src.getLength() : 8192);
			in.transferTo(out);
			data = out.toByteArray();
		}
		ByteBuffer buf;
		if (direct) {
			buf = ByteBuffer.allocateDirect(data.length);
			// flip puts the position at 0 and the limit at the data's end, as wrap already does.
			buf.put(data).flip();
		} else
			buf = ByteBuffer.wrap(data);
		buf.order(order);
		// Integer division drops a partial last element, e.g. 10 bytes of size 4 give 2.
		return new Pair<>(buf, data.length / elemSize);
	}
}
