package melvotra.util;

// A sentinel class, used to indicate that a part of the UI was cancelled
public class CancelledException extends Exception
{
	/**
	 * A single shared instance is thrown. It carries no per-use data, and its stack trace reflects
	 * only where the instance was created.
	 */
	public static final CancelledException INSTANCE = new CancelledException( );
}
