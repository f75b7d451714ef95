package melvotra.io;

import java.io.File;

import melvotra.io.streamsrc.FileStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;

/**
 * Opens the files that the programs read their data from.
 */
public class FileSystem {
	public static final FileSystem INSTANCE = new FileSystem();

	protected FileSystem() {
	}

	/**
	 * The data of a file.
	 * @param options how the file is looked for (all files here are plain files on disk)
	 */
	public IStreamSrc getStreamSrc(String filename, int options) {
		// options is not used here; every name is a plain file on disk.
		return new FileStreamSrc(new File(filename));
	}
}
