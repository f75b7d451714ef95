package melvotra.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * The encodings a text file tells by its byte order mark.
 */
public enum TextFileEncoding {
	UTF_8("UTF-8", 0xEF, 0xBB, 0xBF),
	UTF_16BE("UTF-16BE", 0xFE, 0xFF),
	UTF_16LE("UTF-16LE", 0xFF, 0xFE);

	/** The charset name. */
	public final String name;
	private final int[] d_bom;

	TextFileEncoding(String name, int... bom) {
		this.name = name;
		d_bom = bom;
	}

	/**
	 * Reads the byte order mark at the start of a stream; the stream is left just after the mark,
	 * or at its start if it has none (the stream must support mark/reset or be a file stream).
	 */
	public static Optional<TextFileEncoding> read(InputStream in) throws IOException {
		// A file stream is put back by its channel position, needing no mark support.
		long start = in instanceof FileInputStream ? ((FileInputStream)in).getChannel().position() : 0;
		// Room for 4 bytes, more than the 3 read.
		if (in.markSupported())
			in.mark(4);
		int[] head = new int[3];
		int n = 0;
		while (n < 3) {
			int b = in.read();
			if (b < 0)
				break;
			head[n++] = b;
		}
		for (TextFileEncoding e : values()) {
			if (matches(e.d_bom, head, n)) {
				rewind(in, start, e.d_bom.length);
				return Optional.of(e);
			}
		}
		// With no mark found the stream is put back at its start.
		rewind(in, start, 0);
		return Optional.empty();
	}

	private static boolean matches(int[] bom, int[] head, int n) {
		// A short stream cannot match, e.g. 2 bytes never match the 3-byte UTF-8 mark.
		if (n < bom.length)
			return false;
		for (int i = 0; i < bom.length; i++)
			if (bom[i] != head[i])
				return false;
		return true;
	}

	/** Puts the stream just after the first {@code skip} bytes. */
	private static void rewind(InputStream in, long start, int skip) throws IOException {
		// A stream that is neither a file stream nor marked keeps the bytes read as consumed.
		if (in instanceof FileInputStream) {
			((FileInputStream)in).getChannel().position(start + skip);
		} else if (in.markSupported()) {
			in.reset();
			in.skipNBytes(skip);
		}
	}
}
