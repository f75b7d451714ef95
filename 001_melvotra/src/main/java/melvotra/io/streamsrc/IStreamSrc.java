package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of data that can be opened for reading, as often as needed.
 */
public interface IStreamSrc {
	/** A new stream over the data, from its start. */
	InputStream open() throws IOException;

	/** The length of the data in bytes, or -1 if not known before reading. */
	long getLength();
}
