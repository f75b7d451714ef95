package melvotra.gui;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Stack;
import java.util.logging.Logger;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Mediator.
 * Mediates between a model and a GUI.
 */
public abstract class Mediator {
    /**
     * Static, so every mediator shares one logger; per-response timing goes out at FINE level
     * only.
     */
    private static final Logger LOGGER = Logger.getLogger(Mediator.class.getName());
    private transient Events d_events = new Events();
    /**
     * Shared by all mediators, so nested responses from different listeners pair up last-in
     * first-out. A started response that is never ended stays on the stack.
     */
    private static final Stack<ListenerResponse> s_eventResponses = new Stack<>();
    /**
     * Fixed to Locale.US so elapsed seconds always print with a '.' decimal point, e.g. 0.01234 s
     * prints as "0.0123". The shared instance is not thread-safe and is used from the logging
     * lambda.
     */
    private static final DecimalFormat s_timeFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
    static {s_timeFormat.applyPattern("0.0000");}

    /**
     * Set the {@link Events} instance to pause / resume. Can be null if no
     * support desired.
     * @param events  the events instance to use
     */
    protected void setEvents(Events events) {
        d_events = events;
    }

    /**
     * Gets the events instance that is associated with this mediator.
     * @return  the {@link Events} instance
     */
    public Events getEvents() {
        return d_events;
    }

    /**
     * Delegates to the events instance; setEvents(null) makes this and the other pause/resume
     * calls throw.
     */
    public boolean willFireOnResume() {
        return d_events.willFireOnResume();
    }

    /**
     * Pauses updates from the gui to the model using the {@link Events}
     * class.
     * Also pauses listeners from canceling the events (prevents an
     * infinite recursion of canceling / restarting events from various
     * observers).
     */
    public void pauseUpdates() {
        pauseUpdates(true);
    }

    /**
     * @param listenToEvents
     *             if true buffered events will be cancelled
     *             if false buffered events will be fired
     */
    public void pauseUpdates(boolean listenToEvents) {
        d_events.pause(listenToEvents);
    }

    /**
     * Returns true if this mediator will respond to change events immediately, false if it will ignore them
     * because it is currently pausing events.
     *
     * @return  true if this mediator will respond to change events immediately, false if it will ignore them
     * because it is currently pausing events
     */
    public boolean isListening() {
        return d_events.isListening();
    }

    /**
     * Call when finished setting values on a gui that was paused so
     * that updates are resumed and buffered records are flushed to an observing gui.
     *
     * @return true if anything was flushed
     */
    public boolean resumeUpdates() {
        return d_events.resume();
    }

    /**
     * Times a single listener's response from start to end, using the monotonic nanosecond clock.
     */
    private static class ListenerResponse {
        protected long d_timeStarted;
        protected final IEventObserver d_listener;

        public ListenerResponse(IEventObserver listener) {
            d_listener = listener;
        }

        public void startResponse() {
            d_timeStarted = System.nanoTime();
            debugPrintEvents(d_listener.getClass().getSimpleName());
        }

        public void endResponse() {
            long timeEnded = System.nanoTime();
            // Nanoseconds are turned into seconds, e.g. 2,500,000 ns gives 0.0025.
            double timeElapsed = (timeEnded - d_timeStarted) * 1e-9;
            debugPrintElapsedTimeForEvents(
                    d_listener.getClass().getSimpleName(), timeElapsed);
        }
    }

    /**
     * Marks the beginning of an event response. Time will be measured
     * and logged at the end of the response.
     * Begin each response with a brief comment as to what it does.
     */
    public static void debugResponseStarted(IEventObserver listener) {
        // Pushed before timing starts, so the matching debugResponseEnded pops this entry unless
        // another response was started in between.
        ListenerResponse lr = new ListenerResponse(listener);
        s_eventResponses.push(lr);
        lr.startResponse();
    }

    /**
     * Call after each call to {@link #debugResponseStarted}.
     */
    public static void debugResponseEnded() {
        // Only checked with assertions enabled; otherwise an unmatched end throws
        // EmptyStackException from pop.
        assert !s_eventResponses.isEmpty();
        ListenerResponse lr = s_eventResponses.pop();
        lr.endResponse();
    }

    /**
     * Logs the start of an event response.
     */
    public static void debugPrintEvents(String sourceDesc) {
        // Lambda supplier, so the string is built only when FINE is enabled.
        LOGGER.fine(() ->
                "----" + sourceDesc + " Responding to event...");
    }

    /**
     * Logs the amount of time (in seconds) that has elapsed.
     */
    public static void debugPrintElapsedTimeForEvents(String sourceDesc, double timeElapsed) {
        LOGGER.fine(() ->
            "----" + sourceDesc + " Response to event took "
                    + s_timeFormat.format(timeElapsed) + " sec.");
    }
}
