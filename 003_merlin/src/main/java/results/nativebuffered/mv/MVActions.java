/*
 * Registers itself as an observer of the mediator's session events while connected, but its update
 * handler does nothing, so it keeps no state in sync with the session.
 */
package results.nativebuffered.mv;

import results.nativebuffered.session.SessionMediator;

import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;

/**
 * Observer of the session events.
 */
public class MVActions implements IEventObserver, IBindable {
   
    private final SessionMediator d_mediator;
    
    // --------------------------------------------------------
    // bind/unbind (in observer pattern)
    // --------------------------------------------------------
    public MVActions (SessionMediator mediator) {
        d_mediator = mediator;
    }
    
    @Override
    public void connect() {
        // Pair each connect with a later disconnect; both use the same final mediator, so removal
        // targets the event source registered here.
        d_mediator.getEvents().addObserver(this);
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(this);
    }
    
    /**
     * Events arrive here only between connect and disconnect; currently ignored.
     */
    @Override
    public void update(Events events) {
        // nothing to sync
    }
    
}
