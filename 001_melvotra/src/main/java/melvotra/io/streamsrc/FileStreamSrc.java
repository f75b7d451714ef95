/*
 * Serves a file's data as a source: every open reads the file anew through a buffered stream, and
 * the length is asked of the file system.
 */
package melvotra.io.streamsrc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a file.
 */
public class FileStreamSrc implements IStreamSrc {
	private final File d_file;

	public FileStreamSrc(File file) {
		d_file = file;
	}

	@Override
	public InputStream open() throws IOException {
		return new BufferedInputStream(new FileInputStream(d_file));
	}

	@Override
	public long getLength() {
		return d_file.length();
	}
}
