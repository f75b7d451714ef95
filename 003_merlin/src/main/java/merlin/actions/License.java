/*
 * Registers a UI hook whose operation, when run, shows a modal activation dialog over the app's
 * active frame for the shared license manager instance.
 */
package merlin.actions;

import common.PathfinderLM;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

public class License extends AMerlinOp
{
   public static final UIHook UI_HOOK =
      new UIHook(new License(), Intl.intl("&License...,-,Pathfinder License,Edit license settings"), 1);


   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      ActivationDlg dlg = new ActivationDlg(app.getActiveFrame(), PathfinderLM.getInstance());

      // The dialog's result is compared with 1, but both outcomes leave nothing further to do.
      if (dlg.doModal() == 1) { }
   }
}
