/*
 * Maps the movie and screenshot dialog settings to and from stored preferences. Each TypedProp
 * pairs a preference key with the value used when nothing is stored. The load methods build a
 * PropertySet keyed by the dialog panel properties, and the save methods write the values back
 * through setIfNotDefault. Movie size and frame rate are split into plain numbers for storage and
 * rebuilt as a Dimension and a UnitDouble when loaded.
 */
package results.nativebuffered.mv;

import java.awt.Dimension;
import java.util.List;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import results.nativebuffered.gui.MovieDlg;
import results.nativebuffered.gui.ScreenshotDlg;

import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.video.IVideoCompressor;

public class MVPrefs {
  /**
   * Frames per second, expressed as one over seconds: a stored 30.0 loads as 30 of this unit, and
   * get(FPS_UNIT) turns it back into a plain 30.0 on save.
   */
  private static final Unit FPS_UNIT = Unit.ONE.divide(SI.SECOND);

  /**
   * Two separate prefixes let live recording and movie export each remember their own compressor
   * choice.
   */
  public static final VideoCompressorPrefs
      LIVEVIDEO_COMPRESSOR = new VideoCompressorPrefs("RTVideo"),
      MOVIE_COMPRESSOR = new VideoCompressorPrefs("VideoCreate");
  public static final TypedProp<Integer>
      MOVIE_WIDTH = new TypedProp<>("VideoCreate.width", 1920),
      MOVIE_HEIGHT = new TypedProp<>("VideoCreate.height", 1080);
  public static final TypedProp<Double> MOVIE_FRAMERATE = new TypedProp<>("VideoCreate.framerate", 30.0);
  public static final TypedProp<Boolean>
      MOVIE_LOD = new TypedProp<>("VideoCreate.enableLOD", false),
      MOVIE_WATCH_WHEN_FINISHED = new TypedProp<>("VideoCreate.watchWhenFinished", true);
  public static final TypedProp<Integer>
      SCREENSHOT_WIDTH = new TypedProp<>("SSCreate.width", 1920),
      SCREENSHOT_HEIGHT = new TypedProp<>("SSCreate.height", 1080);
  public static final TypedProp<Boolean>
      SCREENSHOT_LOD = new TypedProp<>("SSCreate.enableLOD", false),
      SCREENSHOT_VIEW_WHEN_FINISHED = new TypedProp<>("SSCreate.viewWhenFinished", true);

  /**
   * The stored compressor is matched against the supplied list and may come back null; createMovie
   * then supplies a default.
   */
  public static IPropertySet loadMoviePrefs(TeciProps prefs, List<IVideoCompressor> compressors) {
    PropertySet props = new PropertySet();
    props.setIfNotDefault(MovieDlg.MoviePnl.COMPRESSOR, MOVIE_COMPRESSOR.load(prefs, compressors));
    props.setIfNotDefault(MovieDlg.MoviePnl.FRAMERATE, new UnitDouble(prefs.get(MOVIE_FRAMERATE), FPS_UNIT));
    props.setIfNotDefault(MovieDlg.MoviePnl.SIZE, new Dimension(prefs.get(MOVIE_WIDTH), prefs.get(MOVIE_HEIGHT)));
    props.setIfNotDefault(MovieDlg.MoviePnl.LOD, prefs.get(MOVIE_LOD));
    props.setIfNotDefault(MovieDlg.MoviePnl.WATCH_WHEN_FINISHED, prefs.get(MOVIE_WATCH_WHEN_FINISHED));
    return props;
  }

  public static void saveMoviePrefs(TeciProps prefs, IPropertySet props) {
    MOVIE_COMPRESSOR.save(prefs, props.get(MovieDlg.MoviePnl.COMPRESSOR));
    // One Dimension is stored as two integer keys, e.g. 1280x720 writes width 1280 and height 720.
    prefs.setIfNotDefault(MOVIE_WIDTH, props.get(MovieDlg.MoviePnl.SIZE).width);
    prefs.setIfNotDefault(MOVIE_HEIGHT, props.get(MovieDlg.MoviePnl.SIZE).height);
    prefs.setIfNotDefault(MOVIE_FRAMERATE, props.get(MovieDlg.MoviePnl.FRAMERATE).get(FPS_UNIT));
    prefs.setIfNotDefault(MOVIE_LOD, props.get(MovieDlg.MoviePnl.LOD));
    prefs.setIfNotDefault(MOVIE_WATCH_WHEN_FINISHED, props.get(MovieDlg.MoviePnl.WATCH_WHEN_FINISHED));
  }

  public static IPropertySet loadScreenshotPrefs(TeciProps prefs) {
    PropertySet props = new PropertySet();
    props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.SIZE, new Dimension(prefs.get(SCREENSHOT_WIDTH), prefs.get(SCREENSHOT_HEIGHT)));
    props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.LOD, prefs.get(SCREENSHOT_LOD));
    props.setIfNotDefault(ScreenshotDlg.ScreenshotPnl.VIEW_WHEN_FINISHED, prefs.get(SCREENSHOT_VIEW_WHEN_FINISHED));
    return props;
  }

  public static void saveScreenshotPrefs(TeciProps prefs, IPropertySet props) {
    prefs.setIfNotDefault(SCREENSHOT_WIDTH, props.get(ScreenshotDlg.ScreenshotPnl.SIZE).width);
    prefs.setIfNotDefault(SCREENSHOT_HEIGHT, props.get(ScreenshotDlg.ScreenshotPnl.SIZE).height);
    prefs.setIfNotDefault(SCREENSHOT_LOD, props.get(ScreenshotDlg.ScreenshotPnl.LOD));
    prefs.setIfNotDefault(SCREENSHOT_VIEW_WHEN_FINISHED, props.get(ScreenshotDlg.ScreenshotPnl.VIEW_WHEN_FINISHED));
  }
}
