/*
 * Opens buffered output streams, binary or UTF-8 text, either on a file name or on a
 * SerializedOutputStream's stream. Also closes a stream, printing any IOException rather than
 * throwing it. Because of the buffering, callers must flush or close the streams, or data may
 * never be written.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class Output {
	
	public static OutputStream createStream(String fn) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(fn));
	}
	
	public static OutputStream createStream(SerializedOutputStream sos) throws FileNotFoundException {
		return new BufferedOutputStream(sos.stream());
	}
	
	public static DataOutputStream openBinStream(SerializedOutputStream sos) throws FileNotFoundException {
		return new DataOutputStream(createStream(sos));
	}
	
	public static DataOutputStream openBinStream(String fn) throws FileNotFoundException {
		return new DataOutputStream(createStream(fn));
	}
	
	public static PrintStream openTxtStream(SerializedOutputStream sos) throws FileNotFoundException {
		try {
			// Autoflush is off, so text is written only on flush, on close, or when the buffer
			// fills.
			return new PrintStream(createStream(sos), false, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			//UTF-8 is a common encoding, so this shouldn't happen
			e.printStackTrace();
			// This fallback writes in the platform's default charset instead of UTF-8.
			return new PrintStream(createStream(sos));
		}
	}
	
	public static PrintStream openTxtStream(String fn) throws FileNotFoundException {
		try {
			return new PrintStream(createStream(fn), false, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			//UTF-8 is a common encoding, so this shouldn't happen
			e.printStackTrace();
			return new PrintStream(createStream(fn));
		}
	}
	
	/**
	 * A failure while closing, including the final flush of buffered data, is only printed, so
	 * callers cannot detect it.
	 */
	public static void close(Closeable w) {
		try {
			w.close();
		} catch (IOException e) {
			//this shouldn't happen
			e.printStackTrace();
		}		
	}
	
}
