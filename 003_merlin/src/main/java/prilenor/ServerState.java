package prilenor;

import inferno.sim.Engine;

/**
 * A simple utility enum used to determine the engine
 * state. Is it UNLOADED (otherwise finished), 
 * PAUSED, or RUNNING.
 *
 */
public enum ServerState {
    UNLOADED,
    RUNNING,
    PAUSED
    ;
    /**
     * Get the current state of the server.
     * <ul>
     * <li>If engine is null or is finished, returns UNLOADED.
     * <li>If engine is paused, returns PAUSED,
     * <li>otherwise returns RUNNING.
     * </ul>
     * @param engine
     * @return 
     */
    public static ServerState get(Engine engine) {
        // A finished engine reports UNLOADED, the same as no engine.
        if (engine == null || engine.isFinished()) {
            return UNLOADED;
        }
        else if (engine.isPaused()) {
            return PAUSED;
        }
        else {
            return RUNNING;
        }
    }
}
