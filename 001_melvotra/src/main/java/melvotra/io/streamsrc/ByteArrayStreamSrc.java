/*
 * Serves a byte array held in memory as a source: every open wraps it in a fresh stream from its
 * start.
 */
package melvotra.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Data held in memory.
 */
public class ByteArrayStreamSrc implements IStreamSrc {
	private final byte[] d_data;

	public ByteArrayStreamSrc(byte[] data) {
		d_data = data;
	}

	@Override
	public InputStream open() {
		return new ByteArrayInputStream(d_data);
	}

	@Override
	public long getLength() {
		return d_data.length;
	}
}
