/*
 * Ties a Session to the callbacks and the file-naming helper, and installs itself as the session's
 * domain; after that, session events are fired into this mediator's event bus. disconnectObservers
 * detaches every observer at once and returns a Runnable that puts them back.
 */
package results.nativebuffered.session;

import java.util.List;
import java.util.stream.Collectors;

import results.api.ICallbacks;
import results.api.UnitType;

import melvotra.gui.IListenerStripper;
import melvotra.gui.Mediator;
import melvotra.gui.guiUtil;
import melvotra.units.IUnitSrc;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

public class SessionMediator extends Mediator {
    public final Session session;
    public final ICallbacks callbacks;
    public final Filenames filenames;

    public SessionMediator(Session session, ICallbacks callbacks) {
        this.session = session;
        this.callbacks = callbacks;
        filenames = new Filenames(callbacks);
        // Must come after the fields are set, since from this point events can reach getEvents().
        session.setDomain(this);
    }

    public Session getSession() {
        return session;
    }

    public IUnitSrc getUnit(UnitType type) {
        return callbacks.getUnit(type);
    }

    public Runnable disconnectObservers() {
        return new ListenerStripper(getEvents());
    }

    private static class ListenerStripper implements Runnable {
        private final List<IBindable> d_bindables;
        private final IListenerStripper d_base;

        /**
         * Detaching happens here, when disconnectObservers is called: bindable observers are
         * disconnected first, then all listeners are stripped from the bus.
         */
        public ListenerStripper(final Events events) {
            d_bindables = events.getObservers().stream().filter(v -> v instanceof IBindable).map(v -> (IBindable) v)
                    .collect(Collectors.toList());
            d_bindables.forEach(IBindable::disconnect);
            d_base = guiUtil.stripListeners(events::addObserver,
                    () -> theUtil.toArray(events.getObservers(), IEventObserver.class), events::removeObserver);
        }

        @Override
        public void run() {
            // Restores in reverse order: the listeners go back on the bus before the bindables
            // reconnect.
            d_base.restore();
            d_bindables.forEach(IBindable::connect);
        }
    }
}
