package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.gui.ModelBackup;
import melvotra.units.UnitDouble;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

/**
 * Typed keys and defaults for application preferences, plus static accessors that read them from
 * the current preference store.
 */
public class MerlinPrefs
{
	///////////////////////////////////////////////////////////////////////////////
	// Public Members
	///////////////////////////////////////////////////////////////////////////////
	public enum Version {
		/**
		 * Preference format versions, oldest first. A new version must go at the end, because
		 * ordinals are stored and curr() is the last value.
		 */
		VER_0000,
		VER_0001,
		VER_0002,
		VER_0003,
		;
		/**
		 * Always the last declared constant, so adding a version changes what save() writes.
		 */
		static Version curr() {
			return values()[values().length - 1];
		}
	}

	// Pathfinder Preferences Version
	public static final TypedProp<Integer> VERSION = new TypedProp<>(
		"Pathfinder.version", Version.VER_0000.ordinal());

	public static final String SYSTEM_FP = "fp";

	// UnitSystem Preferences
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<String>
		KEY_UNITSYSTEM_PROP = new TypedProp<>("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());

	// Autosave
	public static final TypedProp<Boolean> BACKUP_AUTOSAVE = new TypedProp<>("Backup.autosave", true);
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = new TypedProp<>("Backup.backupOnOpen", true);
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = new TypedProp<>(
		"Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));

	// Version Check
	public static final TypedProp<Boolean> CHECK_VERSION_STARTUP = new TypedProp<>("CHECK_VERSION_STARTUP", true);

	// Annotate the model
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Boolean> KEY_ANNOTATE = new TypedProp<>("AnnotateFloorNames", false);

	// Model view hardware skinning
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = new TypedProp<>("ModelView.useHardwareSkinning", false);
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = new TypedProp<>("ModelView.useHardwareSkinningGLSL140", false);

	// Model view RFixed model streaming
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = new TypedProp<>("ModelView.rfixed.maxVBSize", 256L * 1024L * 1024L);

	// License Key Preferences Key.
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<String> KEY_LICENSEDIR_PROP = new TypedProp<>("LicenseDir", getDefaultLicenseDir());

	// License server
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<String> KEY_LICENSEDSERVER_PROP = new TypedProp<>("LicenseServer", "");

	// Screenshots
	public static final TypedProp<String> LastScreenShotAbsoluteProp = new TypedProp<>(
		"File.lastAbs.ScreenShot", "");
	public static final TypedProp<Integer> LastScreenShotWidth = new TypedProp<>(
		"File.screenShot.width", 1024);
	public static final TypedProp<Integer> LastScreenShotHeight = new TypedProp<>(
		"File.screenShot.height", 768);

	public static final TypedProp<Boolean> LastScreenShotPyroButton = new TypedProp<>(
		"File.screenShot.pyroButton", true);
	public static final TypedProp<Boolean> POVScreenShotPOVFile = new TypedProp<>(
		"File.screenShot.POVFile", false);
	public static final TypedProp<Boolean> POVScreenShotAntiAlias = new TypedProp<>(
		"File.screenShot.AntiAlias", true);
	public static final TypedProp<Boolean> POVScreenShotShadows = new TypedProp<>(
		"File.screenShot.Shadows", true);

	/**
	 * Set whether profiles panel shows the custom profiles warning.
	 * True (default) to show the warning, false to hide the warning.
	 */
	public static final TypedProp<Boolean> ShowCustomProfilesWarning =
		new TypedProp<>("ProfilesPanel.showProfilesWarning", true);

	/**
	 * Set whether display shows grid lines and planes.  True shows, false hides.
	 * Default is true, show the guides.
	 */
	public static final TypedProp<Boolean> ShowGuidesProp =
		new TypedProp<>("ModelView.showGuides", true);

	/**
	 * Set whether display shows the system mouse cursor.
	 * Default is true, show the system mouse.
	 */
	public static final TypedProp<Boolean> ShowSystemMouseProp =
		new TypedProp<>("ModelView.showSystemMouse", true);

	/**
	 * Set whether 3D model is displayed with textures.  True shows textures,
	 * false applies a plain color to all model components.
	 * Default is true, show the textures.
	 */
	public static final TypedProp<Boolean> ShowTexturesProp3d =
		new TypedProp<>("ModelView.3d.showTextures", true);

	/**
	 * Set whether the 3D model is drawn with outlines.
	 * Default is true, show the outlines.
	 */
	public static final TypedProp<Boolean> ShowOutlinesProp3d =
		new TypedProp<>("ModelView.3d.showOutlines", true);

	/**
	 * Set whether display is drawn with wireframe (True draws wireframe) in 3D mode  or by
	 * drawing filled polygons (False).
	 * Default is false, draw filled polygons.
	 */
	public static final TypedProp<Boolean> DrawWireframeProp3d =
		new TypedProp<>("ModelView.3d.drawWireframe", false);

	/**
	 * Set whether display is drawn with smooth lighting (True) in 3D mode.
	 * Default is true, draw smoothly lit model
	 */
	public static final TypedProp<Boolean> UseSmoothLightingProp3d =
		new TypedProp<>("ModelView.3d.useSmoothLighting", true);

	/**
	 * Set whether display shows 2D walls with textures.  True shows textures,
	 * false applies plain color to all walls and model items.
	 * Default is true, show the textures.
	 */
	public static final TypedProp<Boolean> ShowTexturesProp2d =
		new TypedProp<>("ModelView.2d.showTextures", true);

	/**
	 * Set whether the 2D model is drawn with outlines.
	 * Default is true, show the outlines.
	 */
	public static final TypedProp<Boolean> ShowOutlinesProp2d =
		new TypedProp<>("ModelView.2d.showOutlines", true);

	/**
	 * Set whether display is drawn with wireframe (True draws wireframe) in 2D mode or by
	 * drawing solid shapes (False).
	 * Default is false, draw solid 2D shapes.
	 */
	public static final TypedProp<Boolean> DrawWireframeProp2d =
		new TypedProp<>("ModelView.2d.drawWireframe", false);

	/**
	 * Set whether display is drawn with smooth lighting (True) in 2D mode.
	 * Default is false, draw flat colored model
	 */
	public static final TypedProp<Boolean> UseSmoothLightingProp2d =
		new TypedProp<>("ModelView.2d.useSmoothLighting", false);

	/**
	 * Stores the prefId of the color mode, not the enum itself.
	 */
	public static final TypedProp<Integer> ColorByProp = new TypedProp<>("ModelView.colorBy", MerlinDispProps.ColorBy.SET_COLOR.prefId);

	/**
	 * Disable vertex buffer objects.
	 * Default is false, use vertex buffer objects.
	 */
	@Deprecated
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Boolean> KEY_USEVERTEXBUFFERS =
		new TypedProp<>("ModelView.useVertexBuffers", false);

	/**
	 * Use gl shaders.
	 * Default is true.
	 */
	@Deprecated
	public static final TypedProp<Boolean> SCENE_SHADERS =
		new TypedProp<>("ModelView.scene.shaders", true);

	/**
	 * Set the anisotropic filtering of the model view
	 * Default is 16.
	 */
	@Deprecated
	public static final TypedProp<Double> SCENE_ANISOTROPIC_FILTERING =
		new TypedProp<>("ModelView.scene.anisotropicFilter", 16.0);
	@Deprecated
	public static final TypedProp<Integer> SCENE_MULTISAMPLES =
		new TypedProp<>("ModelView.scene.multisamples", 4);

	/**
	 * When using a pathfinder results file (.pfr), open through socket link or do a
	 * full load first then open.
	 */
	@SuppressWarnings({ "squid:S00100" /* property naming convention */ })
	public static final TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET =
		new TypedProp<>("Results.openThroughSocket", true);

	/** Display edge error */
	public static final TypedProp<Double> DISPLAY_EDGE_ERROR =
		new TypedProp<>("Display.edgeError", 0.01);

	/** Display face error */
	public static final TypedProp<Double> DISPLAY_FACE_ERROR =
		new TypedProp<>("Display.faceError", 0.1);

	/** Pref constant for last opened directory */
	public static final TypedProp<String> OPEN_DIR_PREF =
		new TypedProp<>("LastDir.Open", String.class);

	/** Pref constant for last opened library */
	public static final TypedProp<String> LIB_DLG_LAST_LIB =
		new TypedProp<>("LastLib.LibraryDlg", String.class);

	/** Pref constant for the library dialog */
	public static final TypedProp<String> LIB_DLG_OPEN_DIR_PREF =
		new TypedProp<>("LastDir.LibraryDlg", MerlinApp.getAppDataDir("Pathfinder"));

	/** Pref constant for the avatar import dialog */
	public static final TypedProp<String> AVATAR_IMPORT_DIR_PREF =
		new TypedProp<>("LastDir.AvatarImport", String.class);

	/** Default for optimization. Optimize the mesh. */
	public static final TypedProp<Boolean> MESH_OPTIMIZATION =
		new TypedProp<>("Mesh.optimize", true);

	public static final TypedProp<Boolean> SKIP_UPDATE = new TypedProp<>("Update.skip", false);

	public static final TypedProp<String> SKIP_UPDATE_VERSION =
		new TypedProp<>("Update.skipVersion", "");

	/**
	 * Once set, every accessor uses this store instead of the running application's prefs; passing
	 * null goes back to the application's prefs.
	 */
	public static void installAlternate(TeciProps props) { s_installedPrefs = props; }

	///////////////////////////////////////////////////////////////////////////////
	// Private Members
	///////////////////////////////////////////////////////////////////////////////
	private static TeciProps s_installedPrefs = null;

	/**
	 * Builds <ALLUSERSPROFILE>\Application Data\Pathfinder\license. If the variable is unset, the
	 * path starts with the text "null".
	 */
	private static String getDefaultLicenseDir()
	{
		final String dirSep = File.separator;
		final String programData = System.getenv("ALLUSERSPROFILE");
		return (programData + dirSep
			+ "Application Data" + dirSep + "Pathfinder" + dirSep +	"license");
	}

	/**
	 * Uses the alternate store when one is installed; otherwise Application.getApp() must already
	 * exist.
	 */
	public static TeciProps instance()
	{
		if (s_installedPrefs != null)
			return s_installedPrefs;
		return Application.getApp().getPrefs();
	}

	public static double getDouble(final TypedProp<Double> prop)
	{
		return instance().getDouble(prop);
	}

	public static UnitDouble getUnitDouble(final TypedProp<Double> prop, final Unit storeUnit)
	{
		return new UnitDouble(instance().getDouble(prop), storeUnit);
	}

	public static float getFloat(final TypedProp<Float> prop)
	{
		return instance().getFloat(prop);
	}

	public static String getString(final TypedProp<String> prop)
	{
		return instance().getString(prop);
	}

	public static int getInt(final TypedProp<Integer> prop)
	{
		return instance().getInt(prop);
	}

	public static boolean getBoolean(final TypedProp<Boolean> prop)
	{
		return instance().getBoolean(prop);
	}

	public static long getLong(final TypedProp<Long> prop)
	{
		return instance().getLong(prop);
	}

	/**
	 * Unchecked cast; the value's real type depends on what the store returns for this key.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T get(final TypedProp<T> prop)
	{
		return (T) instance().get(prop);
	}

	public static <T> void set(final TypedProp<T> prop, T val)
	{
		instance().set(prop, val);
	}

	/**
	 * Converts the value to storeUnit before storing it as a plain double; getUnitDouble must be
	 * given the same unit to read it back.
	 */
	public static void set(final TypedProp<Double> prop, final UnitDouble val, final Unit storeUnit)
	{
		set(prop, val.getValue(storeUnit));
	}

	public static MerlinPrefs.Version getVersion() {
		final int ver = instance().getInt(VERSION);
		// Out-of-range stored values, including ones written by a newer version, fall back to
		// VER_0000 rather than throwing.
		return ver < Version.values().length && ver >= 0 ? Version.values()[ver] : Version.VER_0000;
	}

	/** Save the current model version **/
	public static void save() {
		// Stamps the store with the newest format version; call it only after the preferences
		// match that format.
		instance().set(VERSION, Version.curr().ordinal());
	}
}
