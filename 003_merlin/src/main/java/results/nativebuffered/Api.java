/*
 * Implements the results API by sending each call through Native.manager, identified by Api.class,
 * this object and a method index. Return values and extra output are read back from the manager
 * inside callbacks passed to exec. Mediators are built locally around a Session, and calls that
 * change native state flush the manager afterward.
 */
package results.nativebuffered;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import melvotra.gui.Mediator;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;

/**
 * {@linkplain results.api.IApi} implementation that forwards its calls
 * through the native manager.
 */
public class Api extends ANativeObject implements IApi {
	@Override public Class<?>	resolveNativeClass() { return Api.class; }

	/**
	 * Each constant's ordinal is the method index sent to the native side, so reordering these
	 * constants changes which native method each call reaches.
	 */
	private enum Methods { newSession, attachResults, executeCommand };
	protected void    exec(Methods method, Object... args) {                                Native.manager.execMethod(Api.class, this, method.ordinal(), args); }
	protected <T> T   exec(Methods method, Function<NativeManager, T> get, Object... args) { return (T)Native.manager.exec(Api.class, this, method.ordinal(), get, args); }
	protected void    exec(Methods method, Consumer<NativeManager> after, Object... args) {                                Native.manager.exec(Api.class, this, method.ordinal(), after, args); }
	protected void    execThrowable(Methods method, Consumer<NativeManager> after, Object... args)                        throws Throwable                   {        Native.manager.execThrowable(Api.class, this, method.ordinal(), after, args); }
	protected <T> T   execThrowable(Methods method, Function<NativeManager, T> get, Object... args) throws Throwable {             return (T)Native.manager.exec(Api.class, this, method.ordinal(), get, args); }

	private Session		nsession(ISession session) { return (Session)session; }

	/**
	 * The native side answers with the new session object, which the callback reads and casts.
	 */
	@Override public ISession	newRootSession(final String prefsPath) {
		return exec(
			Methods.newSession,
				(nmanager) -> (ISession)nmanager.read(),
				prefsPath
		);
	}

	@Override public Mediator		newMediator(ISession session, ICallbacks callbacks) {
		return new SessionMediator((Session)session, callbacks);
	}

	/**
	 * Does nothing unless the session is the native Session type. IOExceptions pass through
	 * unchanged, and any other Throwable from the call is wrapped in an IOException.
	 */
	@Override public void	attachResults(ISession session, ResultsType type, String dir, List<String> warnings) throws IOException {
		if (!(session instanceof Session))
			return;
		try {
			// Reads a warning count, then that many strings, and appends each string to the
			// caller's list.
			Consumer<NativeManager>	cons = (nmanager) -> {
				int	numWarnings	= Native.manager.readInt();
				for (int i=0;  i < numWarnings;  i++)
					warnings.add(Native.manager.readString());
			};
			execThrowable(Methods.attachResults, cons,
				session, type.ordinal(), dir);
		} catch (IOException ex) {
			throw ex;
		} catch (Throwable ex) {
			throw new IOException(ex);
		}
		Native.manager.flush();
	}

	@Override public void executeCommand(ISession session, String cmd) {
		exec(
			Methods.executeCommand,
			session, cmd
		);
		Native.manager.flush();
	}

}
