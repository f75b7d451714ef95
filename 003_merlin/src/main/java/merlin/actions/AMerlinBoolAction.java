/*
 * Base for toggle actions whose work goes through UIHook. A Swing event first goes to the
 * superclass, then, if its source is a Component, the action is passed to UIHook.run with its
 * option bits. run, the MerlinOp entry point, hands the current isSelected value to the subclass's
 * work method.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.BooleanAction;

/**
 * Toggle action that runs its work through the UIHook.
 */
public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp {
  private int d_options = 4;
  
  /**
   * Create a toggle action.
   */
  public AMerlinBoolAction(boolean workerThread, String desc, boolean initValue) {
    this(workerThread, desc, initValue, null);
  }

  /**
   * Create a toggle action.
   */
  public AMerlinBoolAction(boolean workerThread, String name, boolean selected, Icon icon) {
    super(name, selected, icon);
    
    // Actions that do not use a worker thread add bit 1 to the default, giving 5; worker-thread
    // actions keep 4.
    if (!workerThread)
      d_options |= 1;
  }

  /**
   * Replaces every bit, including the one the constructor may have set.
   */
  public void setOptions(int options) {
    d_options = options;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Runs first, so any state change the superclass makes is in place before invoke is called.
    super.actionPerformed(e);
    // Only events whose source is a Component are forwarded to UIHook; other events reach only the
    // superclass.
    if (e.getSource() instanceof Component)
      invoke(UIHook.getComponent(e));
  }

  public void invoke(Component c) {
    UIHook.run(c, UIHook.formatForActionLog(this), this, d_options);
  }

  /**
   * Execute the action.
   */
  @Override
  public void run(MerlinApp app, MerlinData md) {
    work(md, this.isSelected());
  }
  
  protected abstract void work(MerlinData md, boolean selection);
}
