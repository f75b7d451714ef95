/*
 * Shows the modal About dialog over the main frame. It passes the license instance and a supplier
 * that asks the render component for its OpenGL info only when the dialog calls it.
 */
package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

public class AboutAction extends AMerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...")); //$NON-NLS-1$

  public AboutAction() {}
  
  @Override
  public void run(MerlinApp app, MerlinData md) {
    AboutDlg dlg = new AboutDlg(app.getMainFrame(), PathfinderLM.getInstance(),
        ()->app.getModelView().getRenderComp().getOpenGLInfo());
    dlg.doModal();
  }
}
