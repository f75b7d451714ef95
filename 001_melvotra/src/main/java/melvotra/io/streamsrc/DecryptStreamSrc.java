package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/**
 * The source that would decrypt data embedded by the product (e.g. images in model files).
 * The decryption is deliberately not reproduced here: the data is passed on as it is stored, so
 * encrypted data fails to decode and callers fall back on the file it came from.
 */
public class DecryptStreamSrc implements IStreamSrc {
	private final IStreamSrc d_src;

	public DecryptStreamSrc(IStreamSrc src) {
		d_src = src;
	}

	@Override
	public InputStream open() throws IOException {
		return d_src.open();
	}

	@Override
	public long getLength() {
		return d_src.getLength();
	}
}
