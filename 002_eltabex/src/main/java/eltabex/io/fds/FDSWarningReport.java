/*
 * Collects the warnings raised while reading one FDS file and reports them once reading ends. The
 * report is either a modal table dialog or text printed to standard output.
 */
package eltabex.io.fds;

import java.awt.Component;

import eltabex.Intl;

import melvotra.gui.Application;
import melvotra.gui.WarningDlg;
import melvotra.util.WarningReport;

/**
 * The warnings of one FDS read, shown as a table of line, record, warning and action.
 */
public class FDSWarningReport extends WarningReport<FDSParseWarning>
{
   public FDSWarningReport()
   {
      // The column ids and their header texts are matched by position, so both arrays must keep
      // the same order.
      super(FDSParseWarning.class,
            new int[] { FDSParseWarning.WARNINGINFO_LINE, FDSParseWarning.WARNINGINFO_RECORD, FDSParseWarning.WARNINGINFO_WARNING,
                        FDSParseWarning.WARNINGINFO_ACTION },
            new String[] { Intl.intl("Line"), Intl.intl("Record"), Intl.intl("Warning"), Intl.intl("Action") }, 0);
   }

   /**
    * Shows the warnings in a dialog over the main frame, or prints them when suppressed.
    * @return true when there were warnings
    */
   public boolean showWarnings(boolean suppress)
   {
      // Without a running application there is no main frame, and the resulting null parent makes
      // the warnings print instead of showing a dialog.
      return showWarnings(Application.getApp() != null ? Application.getApp().getMainFrame() : null, suppress);
   }

   /**
    * Shows the warnings in a dialog over the given parent, or prints them when suppressed.
    * @return true when there were warnings
    */
   public boolean showWarnings(Component parent, boolean suppress)
   {
      if (isEmpty())
         return false;
      // A null parent always falls back to printing, so a read with no window still reports its
      // warnings.
      if (suppress || parent == null)
         System.out.println("FDS Warnings:\n" + prepareReport());
      else
         WarningDlg.create(parent, Intl.intl("FDS Warnings"),
               Intl.intl("The following table lists problems reading the FDS file and how they were resolved."), this)
               .doModal();
      return true;
   }
}
