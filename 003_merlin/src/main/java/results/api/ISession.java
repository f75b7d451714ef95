/*
 * A session that extends IAnimSession and exposes its selection.
 */
package results.api;

import melvotra.animate.IAnimSession;

public interface ISession extends IAnimSession {
	ISelection				getSelection();


}
