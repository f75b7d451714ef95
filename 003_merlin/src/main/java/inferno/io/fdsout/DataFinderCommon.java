package inferno.io.fdsout;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class DataFinderCommon {
	/* Read N bytes from a FileChannel, check exactly N bytes were read, return the bytes read as a
	 * ByteBuffer with native ordering, and with at position 0 */
	public static ByteBuffer readBytes(FileChannel srcFile, int bytes) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(bytes);
		bb.order(ByteOrder.nativeOrder());
		int read = srcFile.read(bb);
		// A single read may return fewer bytes than requested, which is treated as end of file
		// rather than retried.
		if (read != bytes) {
			throw new IOException("Unexpected end of file.");
		}
		// Rewinds after the channel read advanced the position, so callers can read from the
		// start.
		bb.position(0);
		return bb;
	}

}
