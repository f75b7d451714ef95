/*
 * Enables an op only while the selection holds at least one IMerlinObj, and checks this again on
 * each selection event. With alwaysEnabled the op never registers as an observer and keeps the
 * enabled default from AMerlinOp.
 */
package merlin.actions;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Superclass for actions that require a selection of any object to become visible.
 */
public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver {
  public AVisibilityAction() {
    this(false);
  }
  public AVisibilityAction(boolean alwaysEnabled) {
    if (!alwaysEnabled) {
      SelectionObserver.add(this, IMerlinObj.class);
      // Sets the initial state now, so it is correct before the first selection event arrives.
      update(null);
    }
  }
  
  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(!md.selection.isEmpty(IMerlinObj.class));
  }
}
