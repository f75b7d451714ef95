/*
 * Runs a batch of simulations named in a text list file: each listed .pth file is opened and
 * prepared on the calling thread, and its engine run is handed to a fixed thread pool. Two queues
 * share the work. fullFileQueue holds files not yet started and activeFileQueue holds files ready
 * to open; each finished or failed file moves one more file across through nextFile, so the active
 * set is refilled one file per completion. A progress monitor shows the completed count and the
 * running file names, and a cancel stops new submits. The results preference is restored before
 * the app quits.
 */
package merlin.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.Open;
import merlin.actions.RunInferno;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;
import merlin.gui.guiUtil;

import melvotra.gui.guiInputDlg;
import melvotra.util.IntVR;
import melvotra.util.TypedProp;

public class BatchFileTest
{
   private static final TypedProp<String>
   DIR_PREF = new TypedProp<String>("BatchFile.prevdir", String.class);

   /**
    * A single application instance, built with no arguments, is shared by every step; the static
    * block shows its main frame when the class loads, before main runs.
    */
   private static final MerlinApp
   s_app = new MerlinApp(new String[0]);

   static {
      s_app.getMainFrame().setVisible(true);
   }

   public static void main(String[] args)
   {
      // The work runs on this thread, so that the polling below leaves the Swing event thread free
      // to repaint the progress monitor and take its cancel; the file chooser goes through md.ui.
      run(args);
   }

   /**
    * The steps run in this order: choose the list, choose the thread count, change the
    * preferences, clear old output, then run; returning at either dialog leaves the preferences
    * untouched.
    */
   private static void run(String[] args)
   {
      // Get list file
      File f = guiUtil.getOpenFile(s_app, s_app.getData(), DIR_PREF, "txt", Intl.intl("File List"));
      // Null means the chooser was dismissed; nothing has been changed yet, so returning is
      // enough.
      if (f == null) {
         return;
      }

      // Get number of processors to use
      guiInputDlg<Integer> numProcDlg = new guiInputDlg<Integer>(null, "Num Processors",
            "Enter the number of concurrent simulations you would like to run.",
            2, IntVR.above(0, false), Integer.class);
      // Only a result of 1 continues; any other result ends the batch before any preference is
      // changed.
      if (numProcDlg.doModal() != 1) {
         return;
      }
      // The count is capped by the machine's processors; e.g. entering 8 on a 4-processor machine
      // gives 4.
      int numProc = Math.min(Runtime.getRuntime().availableProcessors(), numProcDlg.getValue());

      // Save old preference, so we can restore it when we're done
      boolean showResults = s_app.getBooleanPreference("RunSimDlg_show_results");

      // Set settings for running
      RunInferno.d_closeOnFinish = true;
      // Stored as the string false; the value read above is written back after the pool drains.
      s_app.setPreference("RunSimDlg_show_results", Boolean.FALSE.toString());

      // Parse input into list of .pth files
      File[] pffiles = getPFFiles(f);

      // Remove everything except .pth files from each input's directory
      PthFilter pthFilter = new PthFilter();
      System.out.println("Deleting old files...");
      // For each listed file, every entry in its directory that PthFilter accepts, meaning all but
      // .pth files, is removed, and directories are removed recursively; a directory shared by
      // several entries is cleared once per entry.
      for (File pfFile : pffiles) {
         File parent = pfFile.getAbsoluteFile().getParentFile();
         File[] files = parent.listFiles(pthFilter);
         // listFiles returns null when the parent cannot be listed, and that case is skipped.
         if (files != null) {
            for (File otherFile : files) {
               delete(otherFile);
            }
         }
      }

      // Setup progress bar
      final JFrame parentFrame = s_app.getMainFrame();
      JFrame newFrame = new JFrame("Progress");
      // The range is 0 to length-1, and nextFile sets progress to the count before its increment,
      // so the first completion reports 0.
      final ProgressMonitor pm = new ProgressMonitor(newFrame, "Batch Simulation Progress", "", 0, pffiles.length - 1);
      newFrame.setLocationRelativeTo(parentFrame);
      // Calling setLocation(0, 0) after setLocationRelativeTo puts the frame at the top-left of
      // the screen.
      newFrame.setLocation(0, 0);
      newFrame.setVisible(true);
      // A one-element array lets the anonymous task and the helpers update a count shared across
      // threads.
      final int[] numCompleted = { 0 };

      // Executor for running inferno
      final ExecutorService infernoExecutor = Executors.newFixedThreadPool(numProc);
      // Names of files whose engine run is in progress, shown in the note; pool threads add and
      // remove names while updateNote iterates under the set's lock.
      final Set<String> inQueue = Collections.synchronizedSet(new LinkedHashSet<String>());

      // Run files
      numProc = Math.min(pffiles.length, numProc);
      Queue<File> fullFileQueue = new ConcurrentLinkedQueue<File>(Arrays.asList(pffiles));
      Queue<File> activeFileQueue = new ConcurrentLinkedQueue<File>();

      // Seeds the active queue with the first numProc files; numProc was lowered to the file count
      // just above, so remove never meets an empty queue. With no files, numProc is 0 and the loop
      // below is skipped.
      for (int m = 0; m < numProc; ++m) {
         activeFileQueue.add(fullFileQueue.remove());
      }

      // This loop ends when both queues are empty or the user has cancelled. The last file moves
      // out of activeFileQueue once it is dequeued here, so the loop can end while tasks are still
      // running; the awaitTermination below covers those tasks.
      while (!fullFileQueue.isEmpty() || !activeFileQueue.isEmpty()) {
         // An empty active queue with files still pending means every slot is busy; the loop polls
         // every 200 ms until some task's nextFile moves a file over.
         if (activeFileQueue.isEmpty()) {
            try {
               Thread.sleep(200);
            }
            catch (Exception ex) {ex.printStackTrace();}
            continue;
         }

         final File pfFile = activeFileQueue.remove();
         // Open pf file
         System.out.println("Opening " + pfFile.getAbsolutePath() + "...");
         final OpenOp open = new OpenOp(pfFile);
         // d_result is read right after this call, so the loop relies on the op having finished
         // when UIHook.run returns.
         UIHook.run(null, null, open, 2);
         if (!open.d_result) {
            System.err.println("Could not open " + pfFile.getAbsolutePath());
            // A failed open still counts as a completion, so progress advances and its slot is
            // refilled.
            nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
            continue;
         }

         // Do "Prepare Inferno" so we can launch engine without GUI
         System.out.println("Preparing to run inferno: " + pfFile.getAbsolutePath() + "...");
         final PrepareInfernoOp prepareOp = new PrepareInfernoOp();
         UIHook.run(null, null, prepareOp, 2);
         // Null means prepareEngine threw CancelledException or returned null; the file is counted
         // and skipped.
         if (prepareOp.d_inferno == null) {
            nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
            continue;
         }

         // After a cancel a task may have shut the pool down, which would reject this submit.
         if (pm.isCanceled()) break;
         // The task captures this iteration's prepareOp, so its engine arguments stay tied to this
         // file while the loop goes on to open the next one.
         infernoExecutor.submit(new Runnable() {
            @Override
            public void run()
            {
               // A task that starts after a cancel calls shutdownNow, which drops queued tasks and
               // interrupts running ones, yet still goes on to its own engine run.
               if (pm.isCanceled()) {
                  try {
                     infernoExecutor.shutdownNow();
                  }
                  catch (Exception ex) {}
               }
               inQueue.add(prepareOp.d_inferno.filename);
               updateNote(pm, numCompleted, inQueue);
               RunInferno.run(new RunSimDlg(null), prepareOp.d_inferno.filename,
                     prepareOp.d_inferno.dir, prepareOp.d_inferno.engine);
               inQueue.remove(prepareOp.d_inferno.filename);
               // Finishing moves one pending file into the active queue, where the main loop picks
               // it up.
               nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
            }
         });
      }

      // Wait for execution to completely finish
      infernoExecutor.shutdown();
      try {
         // Waits with no practical time limit; after shutdown, tasks already submitted may still
         // finish, so this returns once every task left in the pool has ended.
         infernoExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
      }
      catch (Exception ex) {}

      // Restore old preferences
      s_app.setPreference("RunSimDlg_show_results", Boolean.toString(showResults));

      // Quit
      s_app.quit(true);
   }

   /**
    * Called once per file, from the main thread on a failure or from a pool thread after a run;
    * e.g. the first call sets progress 0 and leaves the count at 1.
    */
   private static void nextFile(ProgressMonitor pm, int[] numCompleted, Set<String> queuedNames, Queue<File> fullQueue, Queue<File> activeQueue)
   {
      // Update progress
      int progress = numCompleted[0]++;
      pm.setProgress(progress);

      // Queue next file
      updateNote(pm, numCompleted, queuedNames);
      queueNext(fullQueue, activeQueue);
   }

   /**
    * The isEmpty check and the remove run under the lock on fullQueue, so two pool threads calling
    * together cannot both try to take the last file.
    */
   private static void queueNext(Queue<File> fullQueue, Queue<File> activeQueue)
   {
      synchronized (fullQueue) {
         if (!fullQueue.isEmpty()) {
            File next = fullQueue.remove();
            activeQueue.add(next);
         }
      }
   }

   private static void updateNote(ProgressMonitor pm, int[] numCompleted, Set<String> inQueue)
   {
      // The shown numbers are the stored ones plus one; e.g. with 5 files the maximum is 4, and
      // after two completions the note reads Finished 3/5.
      String message = String.format("Finished %d/%d    ", numCompleted[0] + 1, pm.getMaximum() + 1);
      message += "Running:   ";
      // Iterating a synchronized set must hold its lock, or a pool thread adding or removing a
      // name could break the iteration.
      synchronized (inQueue) {
         for (String queued : inQueue) {
            message += new File(queued).getName() + "    ";
         }
      }
      pm.setNote(message);
   }

   /**
    * Depth-first, so children go before their directory, since File.delete does not remove a
    * directory that still has entries; failed deletes are ignored.
    */
   private static void delete(File f)
   {
      if (f.isDirectory()) {
         File[] files = f.listFiles();
         if (files != null) {
            for (File child : files) {
               delete(child);
            }
         }
      }

      f.delete();
   }

   /**
    * Accepts every path whose extension is not exactly pth, directories included, and run deletes
    * what it accepts. The extension is taken from the absolute path, so /a.b/file gives b/file and
    * is accepted.
    */
   private static class PthFilter implements FileFilter
   {
      @Override
      public boolean accept(File pathname)
      {
         String path = pathname.getAbsolutePath();
         int extix = path.lastIndexOf('.');
         // No dot, or a dot as the last character, counts as no extension; e.g. run.pth gives pth
         // and is rejected, and run.pth.bak gives bak and is accepted.
         if (extix < 0 || extix >= path.length() - 1) {
            return true;
         }
         String ext = path.substring(extix + 1);
         if (ext.equals("pth")) {
            return false;
         }
         return true;
      }
   }

   private static class OpenOp extends AMerlinOp
   {
      private boolean d_result = true;
      private final File d_pfFile;

      public OpenOp(File pfFile)
      {
         d_pfFile = pfFile;
      }

      @Override
      public void run(MerlinApp app, MerlinData md)
      {
         d_result = Open.open(app, md, d_pfFile.getAbsolutePath());
      }
   }

   private static class PrepareInfernoOp extends AMerlinOp
   {
      /**
       * Stays null if prepareEngine throws CancelledException; the main loop treats null as a file
       * to skip.
       */
      public RunInferno.InfernoData d_inferno = null;

      @Override
      public void run(MerlinApp app, MerlinData md)
      {
         try {
            d_inferno = RunInferno.prepareEngine(app, md, null, false);
         }
         catch (CancelledException ex) {}
      }
   }

   private static final String STEER_EXT = "steering";
   private static final String SFPE_EXT = "sfpe";
   private static final String SFPE_PLUS_EXT = "sfpe+";

   /**
    * Each usable line holds three flag characters, one separator character, then a base name; each
    * flag equal to 1 adds one .pth file for its mode. Any exception while reading returns an empty
    * array and drops the lines already read.
    */
   private static File[] getPFFiles(File listFile)
   {
      List<File> files = new ArrayList<File>();

      BufferedReader reader = null;
      try {
         File dir = listFile.getParentFile();
         reader = new BufferedReader(new FileReader(listFile));

         String line = null;
         while ((line = reader.readLine()) != null) {
            // Five characters is the shortest usable line: three flags, a separator and a
            // one-character name; lines starting with // are skipped as well.
            if (line.length() < 5 || line.substring(0, 2).equals("//")) {
               continue;
            }

            char steerFlag = line.charAt(0);
            char sfpeFlag = line.charAt(1);
            char sfpePlusFlag = line.charAt(2);
            // E.g. "101 caseA" asks for the steering and sfpe+ files of caseA, but not sfpe.
            String baseName = line.substring(4);

            addFile(dir, baseName, steerFlag, STEER_EXT, files);
            addFile(dir, baseName, sfpeFlag, SFPE_EXT, files);
            addFile(dir, baseName, sfpePlusFlag, SFPE_PLUS_EXT, files);
         }

         return files.toArray(new File[files.size()]);
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return new File[0];
      }
      finally {
         if (reader != null) {
            try {
               reader.close();
            }
            catch (Exception ex) {ex.printStackTrace();}
         }
      }
   }

   /**
    * Three places are tried and the first that exists wins: dir/base/base_ext.pth, then
    * dir/base_ext.pth, then base_ext.pth relative to the working directory. Any mode character
    * other than '1' adds nothing.
    */
   private static void addFile(File dir, String baseName, char mode, String modeExt, List<File> files)
   {
      if (mode == '1') {
         String name = baseName + "/" + baseName + "_" + modeExt + ".pth";
         File f = new File(dir, name);
         if (!f.exists()) {
            name = baseName + "_" + modeExt + ".pth";
            f = new File(dir, name);
            if (!f.exists()) {
               f = new File(name);
            }
         }

         // A directory of that name is rejected too; a miss only prints a message, and the batch
         // goes on without that file.
         if (!f.exists() || !f.isFile()) {
            System.err.println("could not find file for " + baseName + " : " + modeExt);
         }
         else {
            files.add(f);
         }
      }
   }
}
