package eltabex.gui.actions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import org.jscience.physics.units.SI;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ResultsArchive;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SortByNameTask;
import eltabex.gui.CancelledException;
import eltabex.gui.ConvertCadLinesDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.fds.ArchiveResultsDlg;
import eltabex.gui.fds.RestoreResultsDlg;
import eltabex.io.IOUtil;
import eltabex.io.TimeHistoryData;
import eltabex.io.fds.FDSRenderer;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.Application;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiAction;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Actions {
  /**
   * The results folder sits beside the .psm file and is named from the CHID plus folderSuffix; the
   * .fds file inside has the CHID as its base name.
   */
  public static File getFdsInputFileFromPsm(File pyroFile, String folderSuffix) {
    String pyroFileName = pyroFile.getName();
    String chid = FDSRenderer.getFdsChidFromFilename(pyroFileName, true, 50);
    File dir = new File(pyroFile.getParentFile(), chid + folderSuffix);
    return new File(dir, chid + ".fds");
  }

  /**
   * The array order is fixed and callers index into it: 0 is the input file, 1 .out, 2 .smv, 3
   * _hrr.csv, 4 _devc.csv, 5 _ctrl.csv.
   */
  public static File[] getFDSFiles(File fdsFile) {
    String chid = FDSRenderer.getFdsChidFromFilename(fdsFile.getName(), true, 50);
    File fdsDir = fdsFile.getParentFile();
    return new File[]{
        fdsFile,
        new File(fdsDir, chid + ".out"),
        new File(fdsDir, chid + ".smv"),
        new File(fdsDir, chid + "_hrr.csv"),
        new File(fdsDir, chid + "_devc.csv"),
        new File(fdsDir, chid + "_ctrl.csv")
    };
  }

  private static abstract class ViewResultsAction extends guiAction implements IEventObserver {
    private static final long serialVersionUID = -2275722072265128579L;

    public ViewResultsAction(String name, Icon icon) {
      super(name, icon);
      putValue(SHORT_DESCRIPTION, getName());
      EltaBex.getApp().getMediator().getEvents().addObserver(this);

      // Enabled only while the results file exists
      setEnabledUpdator(() -> {
        File resultsFile = getResultsFile();
        return resultsFile != null && resultsFile.exists();
      });

      // Poll periodically, since results files can appear or disappear
      // without any model event
      ActionListener updator = (ActionEvent e) -> updateEnabled();
      // Checks every 2 s; coalescing merges queued ticks so a slow check does not pile up events.
      // The timer is never stopped, so it runs for the lifetime of the action.
      Timer timer = new Timer(2000, updator);
      timer.setCoalesce(true);
      timer.start();
    }

    protected abstract File getResultsFile();

    protected abstract void showResults(File resultsFile);

    /**
     * Re-checks existence when the action is triggered, because the file may have gone since the
     * enabled state was last updated.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      File resultsFile = getResultsFile();
      if (resultsFile == null || !resultsFile.exists()) {
        String msg;
        if (resultsFile == null) {
          msg = Intl.intl("Results do not exist.");
        } else {
          msg = String.format(Intl.intl("Cannot find %s."), resultsFile.getAbsolutePath());
        }
        JOptionPane.showMessageDialog(
          EltaBex.getApp().getActiveFrame(),
          msg,
          Intl.intl("Missing Results"),
          JOptionPane.WARNING_MESSAGE
        );
      } else {
        showResults(resultsFile);
      }
    }

    @Override
    public void update(Events events) {
      // Only a change of model filename alters which results file is looked at; other changes are
      // left to the timer.
      if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_FILENAME_CHANGED)) {
        updateEnabled();
      }
    }
  }

  private static class Results3dAction extends ViewResultsAction {

    private static final long serialVersionUID = 6453125073690686274L;

    public Results3dAction() {
      super(Intl.intl("View Results"), PyroGuiUtil.loadEltaBexIcon("burn16.png"));
    }

    @Override
    protected File getResultsFile() {
      File[] fdsFiles = getFDSFiles();
      if (fdsFiles != null) {
        // Index 2 is the .smv file.
        return fdsFiles[2];
      } else {
        return null;
      }
    }

    @Override
    protected void showResults(File file) {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          runResults(file);
        }
      };
      // Launching the results viewer runs on its own thread so the UI is not blocked.
      new Thread(r).start();
    }

    private void runResults(File file) {
      FDSRunMonitor.showResults(FDSRunMonitor.ResultsApp.RESULTS, null, file);
    }
  }

  private static class RunResultsAction extends guiAction implements Runnable {
    private static final long serialVersionUID = 3775970234632272022L;
    private final Consumer<File> d_run;
    private final String[] d_filters;
    /**
     * Volatile because it is set on the event thread and read by the worker thread started
     * afterwards.
     */
    private volatile File d_tempFile;

    public RunResultsAction(String actionName, Icon icon, Consumer<File> run, String... filters) {
      super(actionName, icon);
      this.d_run = run;
      this.d_filters = filters;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex app = EltaBex.getApp();

      File[] fdsFiles = getFDSFiles();
      File defFile = fdsFiles == null ? null : fdsFiles[2];

      d_tempFile = app.getFilenameManager().getOpenFile(
        app.getMainFrame(),
        Intl.intl("Open"),
        defFile,
        d_filters
      );
      if (d_tempFile == null) {
        return;
      }

      new Thread(this).start();
    }

    @Override
    public void run() {
      // Read once into a local so a later selection cannot change the file partway through the
      // run.
      File tempFile = d_tempFile;
      if (tempFile != null) {
        d_run.accept(tempFile);
      }
    }
  }

  /**
   * Results exist only if the directory exists, is a directory and contains at least one entry;
   * null is treated as no results.
   */
  public static boolean hasResults(File resultsDir) {
    return resultsDir != null && resultsDir.exists() &&
      resultsDir.isDirectory() && IOUtil.listFiles(resultsDir).size() > 0;
  }

  private static class ArchiveResultsAction extends guiAction {
    private static final long serialVersionUID = 8423782582048981884L;

    public ArchiveResultsAction() {
      super(Intl.intl("Archive FDS Results..."));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex.getApp().beginWaitCursor();
      try {
        archiveResults(getResultsDir());
      } catch (CancelledException ex) {
        // cancelled by the user or after an error was shown
      } finally {
        EltaBex.getApp().endWaitCursor();
      }
    }
  }

  /**
   * Shows a warning and returns normally when there is nothing to archive. The user cancelling the
   * dialog, or an IOException after its error is shown, ends with CancelledException. The record
   * is added to the archive list only after method.archive returns without error.
   */
  private static void archiveResults(File srcResultsDir) throws CancelledException {
    if (!hasResults(srcResultsDir)) {
      JOptionPane.showMessageDialog(
        EltaBex.getApp().getActiveFrame(),
        Intl.intl("There are no results to archive."),
        Intl.intl("No results"),
        JOptionPane.WARNING_MESSAGE
      );
      return;
    }

    String filename = EltaBex.getApp().getFilename();
    // Show dlg
    ArchiveResultsDlg dlg = new ArchiveResultsDlg(EltaBex.getApp().getActiveFrame());
    String suggestedName = suggestArchiveName(filename);
    dlg.setName(suggestedName);
    if (dlg.doModal() != 1) {
      throw new CancelledException();
    }

    String name = dlg.getName();
    ResultsArchive.IMethod method = dlg.getMethod();
    boolean keepCurrentResults = dlg.getRetainCurrentResults();
    Object options = dlg.getOptions();
    try {
      File pyroFile = new File(filename);
      method.archive(srcResultsDir, pyroFile.getParentFile(), name, keepCurrentResults, options);
      ResultsArchive.Record rec = new ResultsArchive.Record(
        name,
        method,
        Calendar.getInstance().getTimeInMillis()
      );
      EltaBex.getApp().getMediator().getResultsArchive().addArchive(rec);
    } catch (IOException e) {
      showArchiveIOException(e);
      throw new CancelledException();
    }
  }

  private static void showArchiveIOException(IOException e) {
    showIOException(e, Intl.intl("Could not create archive."));
  }

  private static void showRestoreIOException(IOException e) {
    showIOException(e, Intl.intl("Could not restore archive."));
  }

  private static void showIOException(IOException e, String baseMsg) {
    JOptionPane.showMessageDialog(
      EltaBex.getApp().getActiveFrame(),
      baseMsg + "\n" + e.getClass().getSimpleName() + ": " + e.getLocalizedMessage(),
      Intl.intl("File Error"),
      JOptionPane.ERROR_MESSAGE
    );

  }

  /**
   * Builds "<chid>_results_YYYY_MM_DD", using the current date. Calendar.MONTH is zero-based,
   * hence month + 1: 2 March gives "_03_02". If any archive method already has that name in the
   * model's directory, "_1", "_2", … are appended until a free one is found.
   */
  private static String suggestArchiveName(String filename) {
    String chid = getResultsID(new File(filename));
    Calendar cal = Calendar.getInstance();
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    String baseName = String.format(
      "%s_results_%d_%02d_%02d",
      chid,
      year,
      month + 1,
      day
    );
    String suggestedName = baseName;
    File dir = new File(filename).getParentFile();
    for (int id = 1; archiveNameExists(dir, suggestedName); id++) {
      suggestedName = baseName + "_" + id;
    }
    return suggestedName;
  }

  /**
   * A name counts as taken if it exists under any archive method, so a new archive can never share
   * a name with one made by another method.
   */
  private static boolean archiveNameExists(File dir, String name) {
    for (ResultsArchive.IMethod method : ResultsArchive.ALL_METHODS) {
      if (method.exists(dir, name)) {
        return true;
      }
    }
    return false;
  }

  private static class RestoreResultsAction extends guiAction {
    private static final long serialVersionUID = -7446116802125072040L;

    public RestoreResultsAction() {
      super(Intl.intl("Restore FDS Results..."));
    }


    private List<ResultsArchive.Record> getActiveRecords() {
      String filename = EltaBex.getApp().getFilename();
      if (filename == null) {
        return Collections.emptyList();
      }
      ResultsArchive archive = EltaBex.getApp().
        getMediator().getResultsArchive();
      return archive.getActiveArchives(new File(filename).getParentFile());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex.getApp().beginWaitCursor();
      try {
        run();
      } finally {
        EltaBex.getApp().endWaitCursor();
      }
    }

    private void run() {
      List<ResultsArchive.Record> recs = getActiveRecords();
      if (recs.isEmpty()) {
        JOptionPane.showMessageDialog(
          EltaBex.getApp().getActiveFrame(),
          Intl.intl("There are currently no archived results."),
          Intl.intl("No Archived Results"),
          JOptionPane.WARNING_MESSAGE
        );
        return;
      }

      File outputDir = getResultsDir();
      // Falls back to the default results directory if the current one was never created, so the
      // dialog has an existing default destination.
      if (!outputDir.exists()) {
        // If the directory hasn't been created, fall back to the default results directory
        outputDir = getDefaultResultsDir(new File(EltaBex.getApp().getFilename()));
      }
      RestoreResultsDlg dlg = new RestoreResultsDlg(EltaBex.getApp().getActiveFrame());
      dlg.setDefaultDestination(outputDir);
      dlg.load(recs);
      if (dlg.doModal() != 1) {
        return;
      }

      outputDir = dlg.getDestinationDir();
      File workingDir = new File(EltaBex.getApp().getFilename()).getParentFile();
      boolean retain = dlg.getRetainArchive();
      ResultsArchive.Record rec = dlg.getSelectedRecord();

      // We should do the archive restore into a temporary directory
      // in case something goes wrong
      File tempOutputDir = getTempResultsDir(outputDir);
      // The old results are deleted only after the restore into the temporary directory succeeds,
      // so a failed restore leaves the current results untouched.
      try {
        rec.method.restore(workingDir, rec.name, tempOutputDir, retain);

        // An error has not occured so we can delete the old results safely
        // (Note that we delete the outputDir not the tempOutputDir)
        for (File child : IOUtil.listFiles(outputDir)) {
          // The temporary directory is created inside outputDir, so it must be skipped here or the
          // freshly restored files would be deleted along with the old results.
          if (child.getName().equals(tempOutputDir.getName())) {
            continue;
          }
          IOUtil.delete(child);
        }

        // Now move temp files into the actual output directory
        for (File child : IOUtil.listFiles(tempOutputDir)) {
          File newName = new File(outputDir, child.getName());
          // renameTo reports failure by returning false rather than throwing, so it is turned into
          // an IOException to reach the same error and cleanup path. Files already moved before a
          // failure stay in outputDir.
          if (!child.renameTo(newName)) {
            String msg = String.format(Intl.intl("Cannot rename %1$s to %2$s."),
              tempOutputDir.getAbsolutePath(), outputDir.getAbsolutePath());
            throw new IOException(msg);
          }
        }

        // Delete the temp results directory
        IOUtil.delete(tempOutputDir);
      } catch (IOException exc) {
        showRestoreIOException(exc);
        // Cleanup after a failed restore removes only the temporary directory; the old results
        // have been deleted only if the failure came after the deletion loop.
        try {
          if (tempOutputDir.exists()) {
            IOUtil.delete(tempOutputDir);
          }
          return;
        } catch (IOException exc2) {
          exc2.printStackTrace();
          return;
        }
      }
      JOptionPane.showMessageDialog(
        EltaBex.getApp().getActiveFrame(),
        String.format(Intl.intl("Archive, \"%1$s,\" successfully restored to%n%2$s."),
          rec.name, outputDir.getAbsolutePath()),
        Intl.intl("Archive Restored"),
        JOptionPane.INFORMATION_MESSAGE
      );
    }

    /**
     * Returns a "~"-prefixed directory inside the results directory itself, not beside it, so the
     * later renames stay within one directory tree. If "~name" already exists, "~name_1",
     * "~name_2" and so on are tried until a free name is found.
     */
    private static File getTempResultsDir(File actualResultsDir) {
      File parent = actualResultsDir;
      String actualResultsName = actualResultsDir.getName();
      File result = new File(parent, "~" + actualResultsName);
      for (int ix = 1; result.exists(); ix++) {
        result = new File(parent, "~" + actualResultsName + "_" + ix);
      }
      return result;
    }
  }

  private static class ResultsPreviewAction extends guiAction implements Runnable {
    private static final long serialVersionUID = -8495001270655031766L;
    private static final ImageIcon ICON = null;

    public ResultsPreviewAction() {
      super(Intl.intl("Preview Model in Results") + "...", ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Writing the file and running the preview happen off the event thread.
      new Thread(this).start();
    }

    @Override
    public void run() {
      EltaBex app = (EltaBex) Application.getApp();
      PyroMod pyMod = app.getMediator();

      // Suspend model updates while the times are temporarily changed
      pyMod.pauseUpdates(false);

      // Force the start and stop time to be 0.0 in the temp file
      // without changing the actual user-entered start and stop time
      UnitDouble startTime = pyMod.getSimParams().getTime().getStartTime();
      // Both times are forced to 0 s only for the written temporary file; the saved values are put
      // back right after writing.
      pyMod.getSimParams().getTime().setStartTime(new UnitDouble(0.0, SI.SECOND));
      UnitDouble stopTime = pyMod.getSimParams().getTime().getStopTime();
      pyMod.getSimParams().getTime().setStopTime(new UnitDouble(0.0, SI.SECOND));

      // Get temp file name
      File tempFile = null;
      try {
        tempFile = File.createTempFile("eltabex", ".data");
      } catch (Exception e) {
        JOptionPane.showMessageDialog(
          Application.getApp().getMainFrame(),
          Intl.intl("An error occurred trying to create a temporary file."),
          Intl.intl("Temporary File Error"),
          JOptionPane.ERROR_MESSAGE
        );
        // Updates were paused above, so every early return must resume them.
        pyMod.resumeUpdates();
        return;
      }

      // Write the FDS file to the temp file name
      boolean written = app.writeFDSFile(
        tempFile,
        false,
        FDSRenderer.RENDER_ORIGIN.DEFAULT
      );
      // The user's start and stop times and update state are restored whether or not the write
      // succeeded, so the model is left unchanged by the preview.
      pyMod.getSimParams().getTime().setStartTime(startTime);
      pyMod.getSimParams().getTime().setStopTime(stopTime);
      pyMod.resumeUpdates();
      if (!written) {
        return;
      }

      // If the data file was successfully written run it
      FDSRunMonitor runner = new FDSRunMonitor(
        Intl.intl("Preview") + " - " + tempFile.getName(),
        tempFile.getAbsolutePath()
      );
      runner.previewResults(pyMod.getSimParams().getOpenMp());
    }
  }

  private static class SortAction extends guiAction {
    private static final long serialVersionUID = -3609795906592900294L;
    private static final ImageIcon ICON = createIcon("eltabex/icons/sorttree.gif");

    public SortAction() {
      super(Intl.intl("Sort by Name"), ICON);
      putValue(SHORT_DESCRIPTION, Intl.intl("Sort by Name"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
      Set<Composite> groups = mediator.getSelectionModel().
        getSelected(Composite.class);
      @SuppressWarnings("rawtypes") CompositeTask task = new CompositeTask(mediator);
      for (Composite group : groups) {
        task.addTask(new SortByNameTask(group));
      }
      mediator.getTaskManager().exec(task, Intl.intl("Sort by Name"));
    }
  }

  private static class TimeHistoryResultsAction extends ViewResultsAction {
    private static final long serialVersionUID = 3455292903861794750L;
    private final int d_fileIx;

    public TimeHistoryResultsAction(String name, Icon icon, int fileIx) {
      super(
        name,
        new DecoratedIcon(PyroGuiUtil.loadEltaBexIcon("results2D16.gif"), icon, 3)
      );
      d_fileIx = fileIx;
    }

    @Override
    protected File getResultsFile() {
      File[] files = getFDSFiles();
      if (files != null) {
        // fileIx indexes the array from getFDSFiles, so it must be in 0–5 and should point at one
        // of the CSV entries, 3 to 5.
        return files[d_fileIx];
      } else {
        return null;
      }
    }

    @Override
    protected void showResults(File csvFile) {
      JFrame frm = EltaBex.getApp().getActiveFrame();
      try {
        TimeHistoryData data = new TimeHistoryData(csvFile);
        TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
        dlg.setVisible(true);
      } catch (Throwable t) {
        guiUtil.showError(
          frm,
          Intl.intl("CSV Error"),
          String.format(Intl.intl("Error Reading %s"), csvFile.getName()),
          t
        );
      }
    }

  }

  private static class TCPlotsAction extends guiAction {
    private static final long serialVersionUID = 2337901439261898105L;
    private static final ImageIcon ICON = createIcon("eltabex/icons/results2D16.gif");

    public TCPlotsAction() {
      super(Intl.intl("Plot Time History Results") + "...", ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      EltaBex pySim = EltaBex.getApp();
      JFrame frm = pySim.getMainFrame();

      File[] fdsFiles = getFDSFiles();
      // Index 3, the _hrr.csv file, is the default choice.
      File defFile = fdsFiles == null ? null : fdsFiles[3];

      File csvFile = pySim.getFilenameManager().getOpenFile(
        frm,
        Intl.intl("Choose a Time History Plot"),
        defFile,
        "csv",
        Intl.intl("CSV Data")
      );
      if (csvFile == null) {
        return;
      }

      try {
        TimeHistoryData data = new TimeHistoryData(csvFile);
        TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg(frm, data);
        dlg.setVisible(true);
      } catch (Throwable t) {
        guiUtil.showError(
          frm,
          Intl.intl("CSV Error"),
          String.format(Intl.intl("Error Reading %s"), csvFile.getName()),
          t
        );
      }
    }
  }

  private static class ExtrudeLinesAction extends guiAction {
    private static final long serialVersionUID = -4524190554003085090L;

    public ExtrudeLinesAction() {
      super(Intl.intl("Convert CAD lines into Walls"));
      putValue(SHORT_DESCRIPTION, Intl.intl("Convert CAD lines into walls by extruding up."));
    }

    private Collection<GenericGeomSrc> getObjects() {
      return EltaBex.getApp().getMediator().
        getSelectionModel().flatten(GenericGeomSrc.class,
        new Predicate<GenericGeomSrc>() {
          @Override
          public boolean test(GenericGeomSrc o) {
            // objects whose primitives are all lines
            int lcount = o.getGeom().getNumPrims(2);
            // Selects objects that have at least one primitive and in which every primitive counts
            // as a line, going by the two getNumPrims counts.
            return lcount != 0 &&
              lcount == o.getGeom().getNumPrims(7);
          }
        });
    }

    @Override
    public void updateEnabled() {
      setEnabled(!getObjects().isEmpty());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      Collection<GenericGeomSrc> lobjs = getObjects();
      if (lobjs.isEmpty()) {
        return;
      }

      ConvertCadLinesDlg dlg = new ConvertCadLinesDlg(EltaBex.getApp().getMainFrame());
      if (dlg.doModal() != 1) {
        return;
      }

      PyroMod domain = EltaBex.getApp().getMediator();
      double thickness = dlg.getWallThickness().get(SI.METER);
      double height = dlg.getWallHeight().get(SI.METER);
      WallGeom.Alignment alignment = WallGeom.Alignment.CENTER;
      Surface[] surf = new Surface[]{domain.getDefaultSurface()};
      List<GenericGeomSrc> removeObjs = new ArrayList<>(lobjs.size());
      List<Obstruction> newObjs = new ArrayList<>(lobjs.size());
      for (GenericGeomSrc lobj : lobjs) {
        IGeomNode geom = lobj.getGeom();
        IPropsSrc oldProps = lobj.getDisplayProps();
        List<ICurve> curves = GeomUtil.explode(geom.flatten().
          getLocalGeom(), ICurve.class);
        List<WallGeom> wallGeoms = new ArrayList<>(curves.size());
        List<Color> newColors = new ArrayList<>();
        for (int m = 0; m < curves.size(); ++m) {
          // Assumes the display props have one entry per exploded curve, in the same order.
          IPrimProps pprops = oldProps.get(m);
          ICurve curve = curves.get(m);
          WallGeom wgeom = new WallGeom(curve, alignment, thickness, height);
          wallGeoms.add(wgeom);

          // Each curve's colour is repeated once for every primitive of its wall, so the colour
          // list lines up with the grouped geometry.
          for (int i = 0; i < wgeom.getNumPrims(7); ++i) {
            newColors.add(pprops.getColor());
          }
        }

        geom = GeomNodeUtil.newNode(GeomUtil.group(wallGeoms));

        Obstruction obst = new Obstruction(
          lobj.getName(),
          geom,
          surf
        );
        obst.setColors(eltabex.domain.GeomUtil.optimize(theUtil.toArray(newColors, Color.class)));
        removeObjs.add(lobj);
        newObjs.add(obst);
      }

      // Replacement and selection of the new obstructions run as a single task, so they are undone
      // together.
      SelectTask selTask = new SelectTask(domain, newObjs);
      selTask.addTask(new ReplacePreserveTask(
        removeObjs,
        newObjs
      ));
      domain.getTaskManager().exec(selTask, Intl.intl("Convert Lines to Walls"));
    }

  }

  private static class SetReactionAction extends guiAction {
    private static final long serialVersionUID = -440688445518228251L;

    public SetReactionAction() {
      super(Intl.intl("Set as Active Reaction"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      PyroMod pyMod = EltaBex.getApp().getMediator();
      Collection<Reaction> selReacs = pyMod.
        getSelectionModel().getSelected(Reaction.class);
      // Acts only when exactly one reaction is selected; any other count does nothing.
      if (selReacs.size() != 1) {
        return;
      }

      Task tsk = pyMod.getReactions().taskSetActiveReaction(
        selReacs.iterator().next()
      );
      pyMod.getTaskManager().exec(tsk, Intl.intl("Set Active Reaction"));
    }

  }
}
