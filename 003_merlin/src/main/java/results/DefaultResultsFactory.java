/*
 * Builds the native-backed implementations behind the results API, creating a fresh Api on each
 * call and views bound to a SessionMediator.
 */
package results;

import results.api.IApi;
import results.api.IResultsFactory;
import results.api.ISession;
import results.api.IView;
import results.api.ViewType;
import results.nativebuffered.Api;
import results.nativebuffered.mv.ModelView;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import melvotra.gui.Mediator;

public class DefaultResultsFactory implements IResultsFactory {
	@Override public IApi newApi() {
		return new Api();
	}
	private Session	nsession(ISession session) { return (Session)session; }
	@Override public IView newView(ViewType view, Mediator mediator) {
		// The mediator must be a SessionMediator, such as one from Api.newMediator, or the cast
		// throws ClassCastException.
		SessionMediator	smediator	= (SessionMediator)mediator;
		switch (view) {
		case MODELVIEW:		return new ModelView(smediator);
		// Only MODELVIEW is handled; other values trip the assertion when assertions are enabled,
		// and otherwise return null.
		default:			assert false; return (IView)null;
		}
	}
}
