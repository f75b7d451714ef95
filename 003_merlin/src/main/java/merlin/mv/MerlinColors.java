/*
 * Supplies the application's color schemes on top of ColorMgr, using a set of color property keys
 * and builder methods that each fill a ColorScheme with one palette. A shared static DEFAULT
 * scheme is filled once at class load, and each instance registers it, makes it current, then adds
 * five more schemes. load and store keep the black, white and default palettes fixed in code. load
 * rewrites them after the superclass has read the properties, and store unregisters them and every
 * listener before the superclass writes.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import merlin.Intl;

import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;
import melvotra.util.IPropertySet;

public class MerlinColors extends ColorMgr
{
  /**
   * Each key pairs a property name with a color, and every builder below except setDefaultColors
   * sets all ten of these keys plus three SceneColors keys.
   */
  public static IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<>(
      "background", new Color(0x54596E));
  public static IPropertySet.Prop<Color> BACKGROUND_COLOR2 = new IPropertySet.Prop<>(
      "background2", new Color(0x2E3348));
  public static IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<>("text",
      Color.WHITE);
  public static IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<>("axis",
      Color.YELLOW);
  public static IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<>(
      "axis.box", new Color(0x696F89));
  public static IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<>(
      "axis.text", new Color(0xccccCc));
  public static IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>(
      "snapto.lines", new Color(0x61667F));
  public static IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>(
      "snapto.points", new Color(0x898FA9));
  public static IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<>(
      "origin2D", new Color(0.65f, 0.65f, 0.65f));
  public static IPropertySet.Prop<Color> BOUNDARY_COLOR = new IPropertySet.Prop<>(
      "boundary", Color.WHITE);
  /**
   * d_blackBackground and d_whiteBackground are kept so that load can refill, and store can
   * unregister, the very objects the constructor added.
   */
  private ColorScheme d_blackBackground;
  private ColorScheme d_whiteBackground;
  private ColorScheme d_darkScheme;
  private ColorScheme d_lightScheme;
  private ColorScheme d_custom;
  /**
   * Static and shared by every instance, so the static block fills it once for all managers; its
   * name is whatever Intl.intl returns for "Default" at class load, and store removes it by that
   * name.
   */
  public static final ColorScheme DEFAULT = new ColorScheme(Intl
      .intl("Default"));

  /**
   * Runs once at class initialization, after DEFAULT has been created above; this is why
   * setDefaultColors has to be static.
   */
  static
  {
    setDefaultColors(DEFAULT);
  }

  /**
   * DEFAULT is added and made current before any other scheme exists; the schemes are then
   * registered as Default, Black Background, White Background, Dark, Light and Custom, with Custom
   * starting from the black palette.
   */
  public MerlinColors()
  {
    addScheme(DEFAULT);
    setCurrentColorScheme(DEFAULT);
    d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
    setBlackColors(d_blackBackground);
    addScheme(d_blackBackground);
    d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
    setWhiteColors(d_whiteBackground);
    addScheme(d_whiteBackground);
    d_darkScheme = new ColorScheme(Intl.intl("Dark"));
    setDarkColors(d_darkScheme);
    addScheme(d_darkScheme);
    d_lightScheme = new ColorScheme(Intl.intl("Light"));
    setLightColors(d_lightScheme);
    addScheme(d_lightScheme);
    ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
    setBlackColors(custom);
    addScheme(custom);
  }

  /**
   * Only the black, white and default schemes are rewritten here, so values loaded into the dark,
   * light and custom schemes stay as loaded.
   */
  @Override
  public void load(Properties props)
  {
    super.load(props);
    // the built-in schemes are reset after loading
    setBlackColors(d_blackBackground);
    setWhiteColors(d_whiteBackground);
    // DEFAULT is static, so this also resets it for every other instance of the manager.
    setDefaultColors(DEFAULT);
  }

  /**
   * Dark, light, black and white builders each set the same thirteen keys, so switching among
   * those schemes replaces every color they define.
   */
  private void setDarkColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR, new Color(0x313D));
    scheme.setColor(BACKGROUND_COLOR2, new Color(0x2530));
    scheme.setColor(TEXT_COLOR, Color.WHITE);
    scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
    scheme.setColor(AXIS_BOX_COLOR, new Color(0x586E75));
    scheme.setColor(AXIS_TEXT_COLOR, new Color(0xEEE8D5));
    scheme.setColor(ORIGIN2D_COLOR, new Color(0x586E75));
    scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0x073642));
    scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x586E75));
    scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x38B5FC));
    scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
    scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xD33682));
    scheme.setColor(BOUNDARY_COLOR, new Color(0xEEE8D5));
  }

  private void setLightColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR, new Color(0xF6EDD8));
    scheme.setColor(BACKGROUND_COLOR2, new Color(0xFFFFEC));
    scheme.setColor(TEXT_COLOR, new Color(0x073642));
    scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
    scheme.setColor(AXIS_BOX_COLOR, new Color(0x93a1a1));
    scheme.setColor(AXIS_TEXT_COLOR, new Color(0x073642));
    scheme.setColor(ORIGIN2D_COLOR, new Color(0x93a1a1));
    scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0xEEE8D5));
    scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x93a1a1));
    scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x67A8));
    scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
    scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xdc322f));
    scheme.setColor(BOUNDARY_COLOR, new Color(0x073642));
  }

  /**
   * Also seeds the Custom scheme in the constructor.
   */
  private void setBlackColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
    scheme.setColor(BACKGROUND_COLOR2, Color.BLACK);
    scheme.setColor(TEXT_COLOR, Color.WHITE);
    scheme.setColor(AXIS_COLOR, Color.YELLOW);
    scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
    scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
    // Float components are scaled by 255 and rounded, so 0.45f gives gray level 115 on each
    // channel.
    scheme.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
    scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
    scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
    scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
    // Color.darker scales each channel by 0.7 and truncates, so green goes 255 to 178 to 124,
    // giving (0, 124, 0).
    scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker()
        .darker());
    scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
    scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
  }

  /**
   * Static, unlike the dark, light and black builders; its three tool colors are exactly those of
   * setDefaultColors.
   */
  private static void setWhiteColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR, Color.white);
    scheme.setColor(BACKGROUND_COLOR2, Color.white);
    scheme.setColor(TEXT_COLOR, Color.black);
    scheme.setColor(AXIS_COLOR, Color.blue);
    scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
    scheme.setColor(AXIS_TEXT_COLOR, Color.black);
    scheme.setColor(ORIGIN2D_COLOR, Color.black);
    scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
    scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
    // 0.251f maps to 64 and 1.0f to 255, giving (64, 64, 255).
    scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
    scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f,
        0.722f, 1.0f));
    scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
    scheme.setColor(BOUNDARY_COLOR, Color.BLACK);
  }

  /**
   * Sets only the three SceneColors keys; this code leaves the other keys unset on DEFAULT.
   */
  private static void setDefaultColors(ColorScheme scheme)
  {
    scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
    scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f,
        1.0f));
    scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
  }

  /**
   * Afterwards this manager has no listeners and lacks the black, white and default schemes, so
   * later use of the instance sees only the remaining ones.
   */
  @Override
  public void store(Properties props)
  {
    // Iterates a copy of getListeners() so that removing listeners inside the loop cannot disturb
    // the iteration.
    ArrayList<ColorChangedListener> listeners = new ArrayList<ColorChangedListener>(
        getListeners());
    for (ColorChangedListener l : listeners)
      removeColorChangedListener(l);
    // Removal is by name, so it matches whatever Intl.intl returned when each scheme was created.
    removeScheme(d_blackBackground.getName());
    removeScheme(d_whiteBackground.getName());
    removeScheme(DEFAULT.getName());
    super.store(props);
  }
}
