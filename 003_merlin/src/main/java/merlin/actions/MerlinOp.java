package merlin.actions;

import java.beans.PropertyChangeListener;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Defines Merlin UI logic (w/o view dependencies)
 */
public interface MerlinOp {
    /**
     * Implement logic for this operation
     * @param app the application
     * @param data the model data
     */
    void run(MerlinApp app, MerlinData data);

    /**
     * @return true if this should be enabled (by default)
     */
    boolean isEnabled();

    /**
     * set enabled state.
     * @param val
     */
    void setEnabled(boolean val);

    /**
     * add a prop change listener.  supported props:
     * {@link #ENABLED_CHANGED} from {@link #setEnabled(boolean)}
     *
     * @param listener
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * remove a prop change listener
     * @param listener
     */
    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * param to {@link #addPropertyChangeListener(PropertyChangeListener)} that
     * is fired by {@link #setEnabled(boolean)}.
     */
    String ENABLED_CHANGED = "ENABLED_CHANGED";
}
