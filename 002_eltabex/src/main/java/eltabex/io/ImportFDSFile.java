package eltabex.io;

import java.awt.Component;
import java.io.File;

import javax.swing.JOptionPane;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroTaskManager;
import eltabex.io.fds.FDSParseException;

import melvotra.util.Task;

/**
 * Replaces the model with the contents of an FDS input file. The imported model has no file
 * name (it is saved as a new model), and the FDS file goes into the recent FDS files.
 */
public class ImportFDSFile implements Task, PyroTaskManager.BypassWriteProtection
{
   private final EltaBex d_pySim;
   private final PyroMod d_pyMod;
   private final String d_filename;
   private boolean d_success;

   public ImportFDSFile(EltaBex pySim, PyroMod pyMod, String filename)
   {
      d_pySim = pySim;
      d_pyMod = pyMod;
      d_filename = filename;
      d_success = false;
   }

   @Override
   public boolean canUndo()
   {
      // The replaced model is not kept, so the import cannot be undone.
      return false;
   }

   @Override
   public void undo()
   {
      assert canUndo();
   }

   @Override
   public int getEst()
   {
      return 1;
   }

   /** @return true if the last run imported the file */
   public boolean getSuccess()
   {
      return d_success;
   }

   @Override
   public void run()
   {
      // The run never shows warnings, so they are printed instead of shown in a dialog.
      d_success = readFDSFile(d_pySim.getActiveFrame(), d_pySim, d_filename, d_pyMod, true);
      if (d_success)
      {
         // The imported model gets no file name, so a later save creates a new model file and does
         // not overwrite the one it replaced.
         d_pySim.setFilename(null, true);
         d_pySim.getFDSMRUMenu().usedFile(d_filename);
         d_pyMod.getEvents().changed(d_pyMod, PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED);
      }
      // This runs whether or not the import succeeded.
      d_pySim.synchronizeRenderProps();
   }

   /**
    * Reads an FDS file into the model, replacing its contents. A failure leaves the model as it
    * was and is reported in a dialog over the parent (or printed when there is no parent).
    *
    * @param pySim the application, or null when the model is read without one
    * @param showWarnings show the read's warnings in a dialog, else print them
    * @return true if the file was read
    */
   public static boolean readFDSFile(Component parent, EltaBex pySim, String filename, PyroMod model, boolean showWarnings)
   {
      // A missing file is reported before the model is touched.
      if (!new File(filename).exists())
      {
         report(parent, String.format(Intl.intl("Could not find %s."), filename));
         return false;
      }
      try
      {
         // Warnings are printed when they are not meant to be shown or when there is no parent for
         // a dialog.
         return model.readFDS6File(filename, !showWarnings || parent == null);
      }
      catch (FDSParseException e)
      {
         report(parent, String.format(Intl.intl("Could not read %s.\n%s"), filename, e.getMessage()));
         return false;
      }
      catch (Exception e)
      {
         // Unexpected failures also print the stack trace, unlike parse errors, whose message is
         // reported alone.
         e.printStackTrace();
         report(parent, String.format(Intl.intl("Could not read %s.\n%s"), filename, String.valueOf(e.getMessage())));
         return false;
      }
   }

   private static void report(Component parent, String msg)
   {
      if (parent == null)
         System.err.println(msg);
      else
         JOptionPane.showMessageDialog(parent, msg, Intl.intl("FDS Import Error"), JOptionPane.ERROR_MESSAGE);
   }
}
