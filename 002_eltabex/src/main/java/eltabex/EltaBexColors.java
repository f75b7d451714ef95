/*
 * Declares the colour keys of the model view and the FDS record view, each with a default colour,
 * and registers four schemes with the ColorMgr: Default, Black Background, White Background and
 * Custom. Default is a single static scheme filled once, when the class loads, with three
 * scene-tool colours. The black and white setters give explicit colours to every model-view key
 * and the three tool colours, and Custom starts from the black colours. After load reads the
 * properties, the three built-in schemes are filled again, so whatever was read for them is
 * overwritten, while Custom is not reset.
 */
package eltabex;

import java.awt.Color;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.scene3d.SceneColors;
import melvotra.util.IPropertySet;

/**
 * The colour schemes of EltaBex (model view and FDS record view): Default, Black Background and
 * White Background, and a Custom scheme the user may edit. The colours are kept in the
 * preferences.
 */
public class EltaBexColors extends ColorMgr {
	//// model view
	public static final IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<>("background", new Color(0x54596E));
	/**
	 * In each key the first argument is the property name and the second the default colour.
	 */
	public static final IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<>("axis", Color.YELLOW);
	public static final IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<>("axis.box", new Color(0x696F89));
	public static final IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<>("axis.text", new Color(0xCCCCCC));
	public static final IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<>("origin2D", new Color(0.65f, 0.65f, 0.65f));
	public static final IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>("snapto.lines", new Color(0x61667F));
	public static final IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>("snapto.points", new Color(0x898FA9));
	public static final IPropertySet.Prop<Color> BOUNDARY_LINE_COLOR = new IPropertySet.Prop<>("boundary", Color.WHITE);
	//// FDS record view
	public static final IPropertySet.Prop<Color> FDS_KEYWORD_COLOR = new IPropertySet.Prop<>("fds.keyword", new Color(0x7F0055));
	/**
	 * The FDS keys are set by none of the scheme setters below, so no scheme here gives them an
	 * explicit colour.
	 */
	public static final IPropertySet.Prop<Color> FDS_SPECIAL_COLOR = new IPropertySet.Prop<>("fds.special", new Color(0x000080));
	public static final IPropertySet.Prop<Color> FDS_REFERENCE_COLOR = new IPropertySet.Prop<>("fds.reference", new Color(0x0000C0));
	public static final IPropertySet.Prop<Color> FDS_VALUE_COLOR = new IPropertySet.Prop<>("fds.value", new Color(0x2A00FF));
	public static final IPropertySet.Prop<Color> FDS_COMMENT_COLOR = new IPropertySet.Prop<>("fds.comment", new Color(0x3F7F5F));
	public static final IPropertySet.Prop<Color> FDS_SEL_COLOR = new IPropertySet.Prop<>("fds.selection", new Color(0x3399FF));
	public static final IPropertySet.Prop<Color> FDS_SEL_TEXT_COLOR = new IPropertySet.Prop<>("fds.selection.text", Color.WHITE);

	/** The default scheme (the defaults of the colour keys). */
	public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));

	/**
	 * Kept as fields so load can fill these two schemes again; Custom is only a local in the
	 * constructor, so it is never refilled.
	 */
	private final ColorScheme d_blackBackground;
	private final ColorScheme d_whiteBackground;

	static {
		// Runs once per class load, so DEFAULT holds its colours before any instance adds it.
		setDefaultColors(DEFAULT);
	}

	public EltaBexColors() {
		// DEFAULT is one static object, so every instance adds and selects the same scheme.
		addScheme(DEFAULT);
		setCurrentColorScheme(DEFAULT);
		d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
		setBlackColors(d_blackBackground);
		addScheme(d_blackBackground);
		d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
		setWhiteColors(d_whiteBackground);
		addScheme(d_whiteBackground);
		// the Custom scheme starts as the black background one
		ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
		// Custom is filled with the black colours, not copied from the black scheme, so the two
		// share no object.
		setBlackColors(custom);
		addScheme(custom);
	}

	/** Reads the schemes; the built-in ones keep their colours. */
	@Override
	public void load(java.util.Properties props) {
		// Reading comes first; in the other order, stored values would overwrite the built-in
		// colours set below.
		super.load(props);
		setBlackColors(d_blackBackground);
		setWhiteColors(d_whiteBackground);
		setDefaultColors(DEFAULT);
	}

	/**
	 * Only the three tool colours are set here; the DEFAULT scheme gets no explicit value for the
	 * other keys.
	 */
	private static void setDefaultColors(ColorScheme scheme) {
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x38B5FC));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x9CC9E8));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
	}

	/**
	 * Gives every model-view key and the three tool colours an explicit colour for a black
	 * background.
	 */
	private static void setBlackColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
		scheme.setColor(AXIS_COLOR, Color.YELLOW);
		scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
		scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
		scheme.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
		scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
		scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
		scheme.setColor(BOUNDARY_LINE_COLOR, Color.WHITE);
		scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
	}

	/**
	 * Covers the same keys as the black setter, with dark lines and blue tools on white.
	 */
	private static void setWhiteColors(ColorScheme scheme) {
		scheme.setColor(BACKGROUND_COLOR, Color.WHITE);
		scheme.setColor(AXIS_COLOR, Color.BLUE);
		scheme.setColor(AXIS_BOX_COLOR, Color.LIGHT_GRAY);
		scheme.setColor(AXIS_TEXT_COLOR, Color.BLACK);
		scheme.setColor(ORIGIN2D_COLOR, Color.BLACK);
		scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0.9f, 0.9f, 0.9f));
		scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0.55f, 0.55f, 0.55f));
		scheme.setColor(BOUNDARY_LINE_COLOR, Color.BLACK);
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f, 0.251f, 1.0f));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1.0f));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
	}
}
