/*
 * Creates sessions and mediators, attaches FDS or Pathfinder results from a directory, and runs
 * text commands on a session.
 */
package results.api;

import java.io.IOException;
import java.util.List;

import melvotra.gui.Mediator;

public interface IApi {

	ISession newRootSession(String prefsPath);

	Mediator newMediator(ISession session, ICallbacks callbacks);

	void attachResults(ISession session, ResultsType type, String dir, List<String> warnings) throws IOException;

	enum ResultsType { FDS, PATHFINDER };

	void executeCommand(ISession session, String cmd);

}
