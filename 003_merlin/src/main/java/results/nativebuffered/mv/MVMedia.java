/*
 * Drives video capture and export from the results scene. The record and stop buttons move the
 * session's VIDEO_RECORD state between stopped, recording and paused. The movie and screenshot
 * actions each refuse to run unless that state is STOPPED. They then ask for a file, show a
 * properties dialog preloaded from MVPrefs, and save the accepted settings back. Rendering runs on
 * a background thread set up by forkWorkerThread, which disconnects mediator observers and pauses
 * session updates until the work ends. As an event observer, the class re-syncs its buttons when
 * the recording state or results attachment changes.
 */
package results.nativebuffered.mv;

import static org.jscience.physics.units.SI.SECOND;
import static results.api.Events.PATHFINDER_RESULTS_ATTACHED;
import static results.api.Events.PATHFINDER_RESULTS_DETACHED;
import static results.nativebuffered.session.Session.VIDEO_RECORD;
import static melvotra.io.FilenameManager.splitFilename;
import static melvotra.video.IVideoCompressor.DESCRIPTION;
import static melvotra.video.IVideoCompressor.UNCOMPRESSED;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import results.Intl;
import results.api.FileType;
import results.api.UnitType;
import results.nativebuffered.gui.MovieDlg;
import results.nativebuffered.gui.MovieDlg.MoviePnl;
import results.nativebuffered.gui.ScreenshotDlg;
import results.nativebuffered.gui.ScreenshotDlg.ScreenshotPnl;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.Session.VideoRecState;
import results.nativebuffered.session.SessionMediator;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiAction;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiPanel;
import melvotra.gui.guiProgressMonitor;
import melvotra.gui.guiUtil;
import melvotra.gui.video.VideoCompressorDlg;
import melvotra.scene3d.nativebuffered.VideoCompressors;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IBindable;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TeciProps;
import melvotra.util.theUtil;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;
import melvotra.video.IVideoCompressors.Type;

public class MVMedia implements IEventObserver, IBindable {

  private final SessionMediator d_mediator;
  /**
   * The record button doubles as pause: sync swaps its icon between Record and PauseRec, and
   * enables stop only while the state is not STOPPED.
   */
  private final JButton d_record, d_stop;

  /**
   * Exposed so callers can place them elsewhere; createRecordUI wraps each in its own JButton.
   */
  public final guiAction createMovie, createScreenshot;

  public MVMedia(SessionMediator mediator, ResultsSceneView sceneView) {
    d_mediator = mediator;

    // Only a Component source is passed on; any other source gives null, which then serves as the
    // parent for the choosers and dialogs.
    d_record = newMediaBtn(Intl.intl("Start Recording Video"), "Record",
        e -> recordOrPause(e.getSource() instanceof Component ? (Component) e.getSource() : null));
    d_stop = newMediaBtn(Intl.intl("Stop Recording Video"), "StopRec", e -> stop());
    createMovie = new MVAction(Intl.intl("Movie"), null, e -> createMovie(e, sceneView));
    createScreenshot = new MVAction(Intl.intl("Screenshot"), null, e -> createScreenshot(e, sceneView));

    // Brings the icons and the stop button's enabled state in line with the session's current
    // state before any event arrives.
    sync();
  }

  /**
   * Runs on the calling thread up to the modal dialog, so choosing, configuring and saving prefs
   * finish before any rendering is forked.
   */
  private void createMovie(MVAction.ActionInfo ai, ResultsSceneView sceneView) {
    if (!validateNotRecordingVideo(ai.srcComp)) return;

    Pair<File, Type> vfile = chooseVideoFile(ai.srcComp, FileType.MOVIE, true);
    if (vfile == null) return;

    List<IVideoCompressor> compressors = getCompressors().getCompressors(vfile.v2);
    IPropertySet props = MVPrefs.loadMoviePrefs(d_mediator.callbacks.getPreferences(), compressors);
    // A stored compressor that matches nothing in the list leaves this empty; the default can
    // still be null, e.g. WMV with none of the preferred codecs installed.
    if (props.get(MoviePnl.COMPRESSOR) == null) props.set(MoviePnl.COMPRESSOR, getDefaultCompressor(vfile.v2, compressors));

    // Expects a start and end time in seconds; wrapping them in UnitDouble lets the dialog show
    // them in the user's chosen time unit.
    double[] trange = d_mediator.session.get(Session.TIME_RANGE);
    UnitDouble[] trangeu = new UnitDouble[]{
        new UnitDouble(trange[0], SECOND),
        new UnitDouble(trange[1], SECOND)};
    props.set(MoviePnl.TRANGE, trangeu);
    props.set(MoviePnl.SPEED, d_mediator.session.get(Session.TIME_SCALE));

    MovieDlg dlg = new MovieDlg(
        ai.parentWindow,
        Intl.intl("Movie Properties"),
        vfile.v2,
        compressors,
        () -> sceneView.getComponent().getSize(),
        d_mediator.callbacks.getUnit(UnitType.TIME),
        trangeu[0], trangeu[1]);
    dlg.load(props);
    // Any result other than 1 counts as cancel, so prefs stay untouched and nothing is rendered.
    if (dlg.doModal() != 1) return;
    dlg.save(props);

    MVPrefs.saveMoviePrefs(d_mediator.callbacks.getPreferences(), props);

    // The same TaskProgress goes to the monitor and to sceneView.createMovie, which ties the
    // render to the progress display.
    TaskProgress progress = new TaskProgress();
    guiProgressMonitor progMonitor = new guiProgressMonitor(
        ai.parentWindow,
        Intl.intl("Movie Progress"),
        true,
        progress,
        500,
        true);
    forkWorkerThread(
        ai,
        () -> {
          progMonitor.begin();
          try {
            sceneView.createMovie(
                d_mediator.session,
                progress,
                vfile.v1.getAbsolutePath(),
                props.get(MoviePnl.COMPRESSOR),
                props.get(MoviePnl.SIZE),
                props.get(MoviePnl.FRAMERATE),
                props.get(MoviePnl.SPEED),
                props.get(MoviePnl.TRANGE),
                props.get(MoviePnl.LOD));
          } catch (Throwable t) {
            // This catch runs on the worker thread, so the error dialog is queued onto the Swing
            // event thread.
            SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp,
                Intl.intl("Movie Error"),
                Intl.intl("Could not create movie"),
                t));
          } finally {
            // Placed in finally so the monitor closes even when rendering throws; the existence
            // check keeps the viewer from opening when no file was written.
            progMonitor.end();
            if (props.get(MoviePnl.WATCH_WHEN_FINISHED) && vfile.v1.exists())
              try {
                Desktop.getDesktop().open(vfile.v1);
              } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp,
                    Intl.intl("File Error"),
                    Intl.intl("Could not open movie file"),
                    t));
              }
          }
        });
  }

  /**
   * The order matters: observers are detached and session updates paused before the thread starts,
   * so the session does not push changes while the scene renders.
   */
  private void forkWorkerThread(MVAction.ActionInfo ai, Runnable task) {
    ai.beginWaitCursor();
    // The returned Runnable reconnects the same observers and is held for the cleanup below.
    Runnable restoreListeners = d_mediator.disconnectObservers();
    d_mediator.session.pauseSessionUpdates();
    Thread worker = new Thread(() -> {
      try {
        task.run();
      } finally {
        // Runs in finally, so listeners, session updates and the cursor come back even when the
        // task throws; it is queued onto the event thread.
        SwingUtilities.invokeLater(() -> {
          restoreListeners.run();
          d_mediator.session.resumeSessionUpdates();
          ai.endWaitCursor();
        });
      }
    });
    worker.start();
  }

  /**
   * Follows the same steps as createMovie but without a progress monitor; opening the viewer sits
   * inside the outer try, so a failed render skips it.
   */
  private void createScreenshot(MVAction.ActionInfo ai, ResultsSceneView sceneView) {
    if (!validateNotRecordingVideo(ai.srcComp)) return;

    File file = chooseImageFile(ai.srcComp);
    if (file == null) return;

    IPropertySet props = MVPrefs.loadScreenshotPrefs(d_mediator.callbacks.getPreferences());
    ScreenshotDlg dlg = new ScreenshotDlg(
        ai.parentWindow,
        Intl.intl("Screenshot Properties"),
        () -> sceneView.getComponent().getSize());
    dlg.load(props);
    if (dlg.doModal() != 1) return;
    dlg.save(props);

    MVPrefs.saveScreenshotPrefs(d_mediator.callbacks.getPreferences(), props);

    forkWorkerThread(
        ai,
        () -> {
          try {
            sceneView.createScreenshot(
                d_mediator.session,
                file.getAbsolutePath(),
                props.get(ScreenshotPnl.SIZE),
                props.get(ScreenshotPnl.LOD));
            if (props.get(ScreenshotPnl.VIEW_WHEN_FINISHED) && file.exists())
              try {
                Desktop.getDesktop().open(file);
              } catch (Throwable t) {
                SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp,
                    Intl.intl("File Error"),
                    Intl.intl("Could not open screenshot"),
                    t));
              }
          } catch (Throwable t) {
            SwingUtilities.invokeLater(() -> guiUtil.showError(ai.srcComp,
                Intl.intl("Screenshot Error"),
                Intl.intl("Could not create screenshot"),
                t));
          }
        });
  }

  /**
   * Icon names are resolved under a media folder, e.g. "Record" becomes "media/Record".
   */
  private static JButton newMediaBtn(String tooltip, String icon, ActionListener action) {
    return guiUtil.newMediaBtn(tooltip, "media/" + icon, action);
  }

  private static void setMediaIcons(JButton btn, String icon) {
    guiUtil.setMediaIcons(btn, "media/" + icon);
  }

  @Override
  public void connect() {
    d_mediator.getEvents().addObserver(this);
  }

  @Override
  public void disconnect() {
    d_mediator.getEvents().removeObserver(this);
  }

  /**
   * For WMV, the codec names are tried in order and the first compressor with a matching
   * description wins, or null if none match. For other types, the first compressor flagged
   * UNCOMPRESSED wins, then the first in the list, and null for an empty list. For example, [A,
   * B(uncompressed)] gives B.
   */
  private static IVideoCompressor getDefaultCompressor(Type type, List<IVideoCompressor> clist) {
    if (type == Type.WMV) {
      // Windows Media codecs in order of preference
      String[] preferredNames ={
          "Windows Media Video 9",
          "Windows Media Video V8",
          "Windows Media Video V7",
          };
      for (String prefName : preferredNames) {
        Optional<IVideoCompressor> comp = clist.stream()
            .filter(c -> c.get(DESCRIPTION).equals(prefName))
            .findFirst();
        if (comp.isPresent()) return comp.get();
      }
    } else {
      for (IVideoCompressor compressor : clist)
        if (compressor.get(UNCOMPRESSED)) return compressor;
      if (!clist.isEmpty()) return clist.iterator().next();
    }
    return null;
  }

  /**
   * A new VideoCompressors is built on every call; nothing is cached between lookups.
   */
  private static IVideoCompressors getCompressors() {
    return new VideoCompressors();
  }

  private static void warnNoCompressors(Component parent) {
    JOptionPane.showMessageDialog(
        SwingUtilities.getWindowAncestor(parent),
        Intl.intl("Cannot create video. No video CODECs could be found."),
        Intl.intl("Missing CODECs"),
        JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Returns null either after warning that the list is empty or when the dialog is cancelled.
   * Otherwise the previously saved choice is the initial selection, falling back to the type's
   * default, and the final pick is saved under the given prefs.
   */
  private IVideoCompressor chooseCompressor(Component parent, Type type, VideoCompressorPrefs prefs) {
    IVideoCompressors compressors = getCompressors();
    List<IVideoCompressor> clist = compressors.getCompressors(type);
    if (clist.isEmpty()) {
      warnNoCompressors(parent);
      return null;
    }

    TeciProps gprefs = d_mediator.callbacks.getPreferences();
    IVideoCompressor initCompressor = prefs.load(gprefs, clist);
    if (initCompressor == null) initCompressor = getDefaultCompressor(type, clist);
    VideoCompressorDlg compressorDlg = new VideoCompressorDlg(
        SwingUtilities.getWindowAncestor(parent),
        Intl.intl("Select Video Compressor"),
        type,
        clist,
        true);
    compressorDlg.load(initCompressor);
    if (compressorDlg.doModal() != 1) return null;

    IVideoCompressor compressor = compressorDlg.save();
    prefs.save(gprefs, compressor);
    return compressor;
  }

  /**
   * filters is a flat list of alternating description and extension. A format is offered only when
   * compressors exist for it, and AVI only when aviAllowed is set. Returns null when no format is
   * available or the chooser is cancelled.
   */
  private Pair<File, Type> chooseVideoFile(Component parent, FileType ftype, boolean aviAllowed) {
    String videoPath = d_mediator.filenames.generatePath(ftype, true);
    List<String> filters = new ArrayList<>();
    BiConsumer<String, String> addFilter = (desc, ext) -> {
      filters.add(desc);
      filters.add(ext);
    };

    IVideoCompressors compressors = getCompressors();
    if (!compressors.getCompressors(Type.WMV).isEmpty()) addFilter.accept(Intl.intl("Windows Media Format"), "wmv");
    if (aviAllowed && !compressors.getCompressors(Type.AVI).isEmpty()) addFilter.accept(Intl.intl("Audio-Video Interlaced"), "avi");

    if (filters.isEmpty()) {
      warnNoCompressors(parent);
      return null;
    }

    guiFileChooser chooser = d_mediator.callbacks.getChooser(
        FileType.LIVEVIDEO,
        Optional.of(videoPath),
        false,
        theUtil.toArray(filters, Object.class));
    chooser.setDialogTitle(Intl.intl("Choose a Video File"));
    if (chooser.showSaveDialog(SwingUtilities.getWindowAncestor(parent)) != JFileChooser.APPROVE_OPTION) return null;

    File file = chooser.getSelectedFile();
    // The chosen path is committed before the type is derived, so later suggestions start from it.
    d_mediator.filenames.commitPath(ftype, file.getAbsolutePath());

    Type type;
    // The second part from splitFilename is compared to extensions; anything other than "avi"
    // falls to WMV, e.g. "clip.avi" gives AVI but "clip.mp4" gives WMV.
    switch (splitFilename(file.getName())[1]) {
      case "avi":
        type = Type.AVI;
        break;
      default:
      case "wmv":
        type = Type.WMV;
        break;
    }

    return new Pair<>(file, type);
  }

  private File chooseImageFile(Component parent) {
    String imagePath = d_mediator.filenames.generatePath(FileType.SCREENSHOT, true);

    // Each format is a description followed by one extension, or by a count and that many
    // extensions, e.g. JPEG's 4 followed by jpg, jpeg, jif and jpe.
    guiFileChooser chooser = d_mediator.callbacks.getChooser(
        FileType.SCREENSHOT,
        Optional.of(imagePath),
        false,
        Intl.intl("Bitmap"), "bmp",
        Intl.intl("JPEG"), 4, "jpg", "jpeg", "jif", "jpe",
        Intl.intl("PNG"), "png",
        Intl.intl("TARGA"), 2, "tga", "targa",
        Intl.intl("TIF"), 2, "tif", "tiff");
    chooser.setDialogTitle(Intl.intl("Choose a Video File"));
    if (chooser.showSaveDialog(SwingUtilities.getWindowAncestor(parent)) != JFileChooser.APPROVE_OPTION) return null;

    File file = chooser.getSelectedFile();
    d_mediator.filenames.commitPath(FileType.SCREENSHOT, file.getAbsolutePath());

    return file;
  }

  /**
   * From STOPPED, it picks a file with AVI excluded and a compressor, then starts recording;
   * cancelling either step leaves the state unchanged. From PAUSED it resumes, and from any other
   * state it pauses.
   */
  private void recordOrPause(Component parent) {
    Session session = d_mediator.session;
    VideoRecState vstate = session.get(VIDEO_RECORD);
    if (vstate == VideoRecState.STOPPED) {
      Pair<File, Type> f = chooseVideoFile(parent, FileType.LIVEVIDEO, false);
      if (f == null) return;

      IVideoCompressor compressor = chooseCompressor(
          parent,
          f.v2,
          MVPrefs.LIVEVIDEO_COMPRESSOR);
      if (compressor == null) return;

      try {
        session.startVideoRecord(f.v1.getAbsolutePath(), compressor);
      } catch (IOException e) {
        // A failed start only shows the error; the state stays STOPPED.
        guiUtil.showError(
            parent,
            Intl.intl("Cannot Start Video"),
            Intl.intl("Cannot start recording video"),
            e);
      }
    } else if (vstate == VideoRecState.PAUSED) {
      session.set(VIDEO_RECORD, VideoRecState.RECORDING);
    } else {
      session.set(VIDEO_RECORD, VideoRecState.PAUSED);
    }
  }

  /**
   * The resulting VIDEO_RECORD event drives sync, which disables this button and restores the
   * Record icon.
   */
  private void stop() {
    d_mediator.session.set(VIDEO_RECORD, VideoRecState.STOPPED);
  }

  /**
   * Shows the error and returns false for any state other than STOPPED, including PAUSED.
   */
  private boolean validateNotRecordingVideo(Component parent) {
    if (d_mediator.session.get(VIDEO_RECORD) != VideoRecState.STOPPED) {
      JOptionPane.showMessageDialog(
          SwingUtilities.getWindowAncestor(parent),
          Intl.intl("A video is currently being recorded.  Please stop video and try again."),
          Intl.intl("Recording Video"),
          JOptionPane.ERROR_MESSAGE);
      return false;
    }
    return true;
  }

  /**
   * The two action buttons are new on each call, but d_record and d_stop are the same instances,
   * and a Swing component can have only one parent.
   */
  public Component createRecordUI() {
    JButton movieBtn = new JButton(createMovie);

    guiPanel panel = new guiPanel();
    GridBagHelper gb = new GridBagHelper(panel);
    gb.d_colSpace = 3;
    gb.addRow(
        d_record,
        d_stop,
        movieBtn,
        new JButton(createScreenshot));
    gb.finalizeRows();
    return panel;
  }

  private void sync() {
    VideoRecState vstate = d_mediator.session.get(VIDEO_RECORD);
    d_stop.setEnabled(vstate != VideoRecState.STOPPED);

    switch (vstate) {
      case RECORDING:
        setMediaIcons(d_record, "PauseRec");
        break;
      case STOPPED:
      case PAUSED:
        setMediaIcons(d_record, "Record");
        break;
    }
  }

  /**
   * Reacts only to events on this mediator's session; other changes leave the buttons alone.
   */
  @Override
  public void update(Events events) {
    Session session = d_mediator.getSession();
    IEventRecord<Session> sevts = events.getEvents(Session.class);

    if (sevts.isChanged(session, PATHFINDER_RESULTS_ATTACHED)
        || sevts.isChanged(session, PATHFINDER_RESULTS_DETACHED)
        || sevts.isChanged(session, VIDEO_RECORD)) {
      sync();
    }
  }
}
