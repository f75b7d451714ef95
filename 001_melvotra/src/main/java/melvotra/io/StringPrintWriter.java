package melvotra.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A print writer into a string; {@link #toString()} gives the text written.
 */
public class StringPrintWriter extends PrintWriter {
	public StringPrintWriter() {
		super(new StringWriter());
	}

	@Override
	public String toString() {
		// Flushes so all text printed is in the string.
		flush();
		return out.toString();
	}
}
