/*
 * Keeps an enabled flag and a set of property change listeners for MerlinOp implementations.
 * setEnabled sends an ENABLED_CHANGED event to the listeners only when the flag really changes.
 * checkCancelled lets subclasses stop long work by throwing CancelledException once the progress
 * reports it is no longer running.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TaskProgress;

/**
 * Superclass for Merlin actions that performs PropertyChange maintenance. 
 */
public abstract class AMerlinOp implements MerlinOp {
  private final Set<PropertyChangeListener> d_listeners;
  private boolean d_enabled = true;
  
  public AMerlinOp() {
    d_listeners = new LinkedIdentityHashSet<>();
  }
  
  protected void checkCancelled(TaskProgress progress) throws CancelledException {
    if (!progress.isRunning())
      throw new CancelledException();
  }
  
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    d_listeners.add(listener);
  }
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    d_listeners.remove(listener);
  }
  @Override
  public void setEnabled(boolean enabled) {
    // The early return for an unchanged value means listeners never get an event whose old and new
    // values are equal.
    if (d_enabled == enabled)
      return;
    d_enabled = enabled;
    // if enabled changes, send property change message to listeners
    fireEvt("ENABLED_CHANGED",!d_enabled,d_enabled); //$NON-NLS-1$
  }

  @Override
  public boolean isEnabled() {
    return d_enabled;
  }
  
  /**
   * Listeners are called synchronously on the calling thread, in the set's iteration order, and
   * all share one event object.
   */
  protected void fireEvt(String propName, Object oldVal, Object newVal) {
    PropertyChangeEvent evt = new PropertyChangeEvent(this, propName, oldVal, newVal);
    for (PropertyChangeListener l : d_listeners) {
      l.propertyChange(evt);
    }
  }
}
