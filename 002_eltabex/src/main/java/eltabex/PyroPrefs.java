/*
 * Declares the application's preferences as static typed descriptors, each pairing a storage key
 * with a default, and gives static helpers that read and write them through the running
 * application's TeciProps store. Several defaults are built from the install directory during
 * class initialization, so the application object must exist before this class is first touched.
 * Unit-bearing values go through UDProp, which converts to and from one storage unit. Tool
 * locations use composite keys built from a revision string, the process bitness and a location
 * name. Their install-relative defaults sit in s_fdsLocPrefs and apply only while no user value is
 * stored.
 */
package eltabex;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import eltabex.domain.GridProcessUtil;
import eltabex.unitsystem.SIUS;

import melvotra.gui.Application;
import melvotra.gui.ModelBackup;
import melvotra.units.UnitDouble;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;

public class PyroPrefs {
	public static final TypedProp<Boolean> PREF_CHECKLATEST = new TypedProp<Boolean>("CheckLatest", Boolean.TRUE);
	/**
	 * defDatabase() runs once during class initialization, so this default is fixed to the install
	 * directory seen at that moment.
	 */
	public static final TypedProp<String> PREF_LASTLIBRARY = new TypedProp<String>("LastLib", defDatabase());
	public static final TypedProp<Boolean> PREF_FDSPARALLEL_USEMPI = new TypedProp<Boolean>(
		"FDSParallelUseMpi", Boolean.TRUE);

	public static final TypedProp<String> PREF_FDSCOMPABILITY =
		new TypedProp<String>("FDS.Compability", Version.FDS_DESIGN.toString());

	public static final TypedProp<String> PREF_MPOVLOCATION = new TypedProp<String>("MPOVLocation",
		"C:\\Documents and Settings\\user\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe");
	public static final TypedProp<String> PREF_DXFLOCATION = new TypedProp<String>( "DXFLocation",
		Application.getApp().getInstallDir() + File.separator + "dxf2fds" + File.separator + "DXF2FDS.exe");
	public static final TypedProp<Boolean> PREF_RUNSV = new TypedProp<Boolean>( "RunSV", Boolean.TRUE);
	public static final TypedProp<Boolean> PREF_CUT_HOLES = new TypedProp<Boolean>("Display.cutHoles", Boolean.TRUE);
	public static final TypedProp<String> PREF_OPTIMIZE_FDS_PROCS = new TypedProp<String>(
		"FDS.gridProcesses", GridProcessUtil.PREF.BASIC.getPropName());
	public static final TypedProp<String> PREF_MPI_PROC_COUNT = new TypedProp<String>(
		"FDS.mpiProcCount", GridProcessUtil.PROC_COUNT.PER_CORE.getPropName());

	public static final TypedProp<Boolean> PREF_USEAUTOSAVE = new TypedProp<Boolean>("UseAutosave", Boolean.TRUE);
	public static final TypedProp<Boolean> PREF_CREATE_BACKUP_ON_OPEN = new TypedProp<Boolean>(
		"CreateBackupOnOpen", Boolean.TRUE);


	/**
	 * The default is converted to minutes here, so the stored value is a plain double in minutes
	 * rather than a UnitDouble.
	 */
	public static final UDProp PREF_AUTOSAVE_INTERVAL = new UDProp("AutosaveInterval", ModelBackup.DEF_AUTOSAVE_PERIOD, NonSI.MINUTE);
	public static final TypedProp<Boolean> AUTOSAVE_ON_RUN_FDS = new TypedProp<Boolean>("AutosaveOnRunFDS", Boolean.FALSE);

    public static final TypedProp<Boolean> SKIP_UPDATE = new TypedProp<Boolean>("Update.skip", Boolean.FALSE);
    public static final TypedProp<String> SKIP_UPDATE_VERSION = new TypedProp<String>("Update.skipVersion", "");

	public static final TypedProp<Boolean> PREF_RECORD_PREVIEW = new TypedProp<Boolean>("EnableRecordPreview", Boolean.TRUE);
	public static final TypedProp<Integer> PREF_CLUSTER_NUMHOSTS = new TypedProp<Integer>("NumHosts", 0);

	//--Safemode props
	public static final TypedProp<Boolean> PREF_DRAWCOLORBUFFER = new SafeModeProp<Boolean>(
        "EnableColorBufferDrawing", false, false);
	/**
	 * Like PREF_DRAWCOLORBUFFER, this is a SafeModeProp, so getSafeModeProps picks it up through
	 * reflection; both its default and its safe value are false.
	 */
	public static final TypedProp<Boolean> PREF_DRAWDEPTHBUFFER = new SafeModeProp<Boolean>(
        "EnableDepthBufferDrawing", false, false);


	public static final TypedProp<Boolean> ShowGridProp = 				new TypedProp<Boolean>("3D.showGrid", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowBoundaryProp = 			new TypedProp<Boolean>("3D.showBoundary", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowBoundaryLinesProp  = 	new TypedProp<Boolean>("3D.showBoundaryLines", Boolean.FALSE);
	public static final TypedProp<Boolean> UseSVNavProp = 	new TypedProp<Boolean>("3D.useSVNav", Boolean.FALSE);

	public static final TypedProp<Double> DefaultSnapSpacing =
		new TypedProp<Double>("FPE.snap.defaultSpacing", 1.0);

	public static final TypedProp<Boolean> ShowSystemMouseProp = 		new TypedProp<Boolean>("FPE.mouse.showSystem", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowGuidesProp = 			new TypedProp<Boolean>("FPE.mouse.showGuides", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowOriginProp =  			new TypedProp<Boolean>("FPE.showOrigin", Boolean.TRUE);

	public static final TypedProp<Boolean> ShowAppearancesProp2D = 		new TypedProp<Boolean>("FPE.showTextures", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowAppearancesProp3D = 		new TypedProp<Boolean>("3D.showTextures", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowOutlinesProp2D = 		new TypedProp<Boolean>("FPE.showOutlines", Boolean.TRUE);
	public static final TypedProp<Boolean> ShowOutlinesProp3D = 		new TypedProp<Boolean>("3D.showOutlines", Boolean.TRUE);
	public static final TypedProp<Boolean> DrawWireframeProp2D = 		new TypedProp<Boolean>("FPE.drawWireframe", Boolean.FALSE);
	public static final TypedProp<Boolean> DrawWireframeProp3D = 		new TypedProp<Boolean>("3D.drawWireframe", Boolean.FALSE);

	public static final TypedProp<Boolean> UseSmoothLightingProp2D = 	new TypedProp<Boolean>("FPE.useSmoothLighting", Boolean.FALSE);
	public static final TypedProp<Boolean> UseSmoothLightingProp3D = 	new TypedProp<Boolean>("3D.useSmoothLighting", Boolean.TRUE);

	public static final TypedProp<Float> RECORD_VIEW_FONTSIZE =
		new TypedProp<Float>("RecordViewFontsize", (float)12.0);
	
	public static final TypedProp<Boolean> SYNTAX_HIGHLIGHT_ENABLE =
	    new TypedProp<Boolean>("SyntaxHighlightEnable", true);
	
	public static final TypedProp<Integer> SYNTAX_HIGHLIGHT_OBSTHOLELIMIT =
	    new TypedProp<Integer>("SyntaxHighlightObstHoleLimit", 4000);
	
	public static final TypedProp<Boolean> RESULTS_DISPLAYGE1 =
		new TypedProp<Boolean>("InitSmokeViewGE1", Boolean.FALSE);
	public static final TypedProp<Boolean> RESULTS_MESHBOUNDS =
		new TypedProp<Boolean>("WriteGE1Meshes", Boolean.TRUE);
	public static final TypedProp<Boolean> RESULTS_WRITEGE1 =
		new TypedProp<Boolean>("WriteGE1", Boolean.FALSE);
	public static final TypedProp<Boolean> RESULTS_WRITEPYROGEOM =
		new TypedProp<Boolean>("WritePyroGeom", Boolean.TRUE);
	public static final TypedProp<Boolean> RESULTS_WRITESMVINI =
		new TypedProp<Boolean>("WriteINI", Boolean.TRUE);
	public static final TypedProp<Boolean> RESULTS_WRITEVIEWS =
		new TypedProp<Boolean>("WriteViews", Boolean.TRUE);
	public static final TypedProp<Boolean> RESULTS_WRITEFLOORS =
		new TypedProp<Boolean>("WriteFloors", Boolean.TRUE);

	public static final TypedProp<Double> DISPLAY_EDGE_ERROR =
		new TypedProp<Double>("Display.edgeError", 0.01);
	public static final TypedProp<Double> DISPLAY_FACE_ERROR =
		new TypedProp<Double>("Display.faceError", 0.1);

	// Last dialog size properties
	public static final TypedProp<Integer> LastSlcfDlgSizeX = new TypedProp<Integer>("Dialog.size.x.slcf", -1);
	public static final TypedProp<Integer> LastSlcfDlgSizeY = new TypedProp<Integer>("Dialog.size.y.slcf", -1);
	public static final TypedProp<Integer> LastPl3dDlgSizeX = new TypedProp<Integer>("Dialog.size.x.pl3d", -1);
	public static final TypedProp<Integer> LastPl3dDlgSizeY = new TypedProp<Integer>("Dialog.size.y.pl3d", -1);
	public static final TypedProp<Integer> LastBndfDlgSizeX = new TypedProp<Integer>("Dialog.size.x.bndf", -1);
	public static final TypedProp<Integer> LastBndfDlgSizeY = new TypedProp<Integer>("Dialog.size.y.bndf", -1);
	public static final TypedProp<Integer> LastIsofDlgSizeX = new TypedProp<Integer>("Dialog.size.x.isof", -1);
	public static final TypedProp<Integer> LastIsofDlgSizeY = new TypedProp<Integer>("Dialog.size.y.isof", -1);
	public static final TypedProp<Integer> LastRampDlgSizeX = new TypedProp<Integer>("Dialog.size.x.ramp", -1);
	public static final TypedProp<Integer> LastRampDlgSizeY = new TypedProp<Integer>("Dialog.size.y.ramp", -1);
	public static final TypedProp<Integer> LastManageFloorsDlgSizeX = new TypedProp<Integer>("Dialog.size.x.manageFloors", -1);
	public static final TypedProp<Integer> LastManageFloorsDlgSizeY = new TypedProp<Integer>("Dialog.size.y.manageFloors", -1);
	public static final TypedProp<Integer> LastHotkeyDlgSizeX =
		new TypedProp<Integer>("", -1);
	public static final TypedProp<Integer> LastHotkeyDlgSizeY =
		new TypedProp<Integer>("", -1);

	// FDS number output formats
	public static final int FDSFORMAT_SCIENTIFIC = 0;
	public static final int FDSFORMAT_ALIGNED = 1;
	public static final int FDSFORMAT_GENERAL = 2;

	/**
	 * Holds one of the FDSFORMAT_* codes above; the default 2 selects the general format.
	 */
	public static final TypedProp<Integer> FDSFormatProp = new TypedProp<Integer>("FDS.format",
		FDSFORMAT_GENERAL);
	/**
	 * Used with the general format code, while the two aligned settings below belong to the
	 * aligned code.
	 */
	public static final TypedProp<Integer> FDSFormatGenPrecision =
		new TypedProp<Integer>("FDS.format.general.precision", 6);
	public static final TypedProp<Integer> FDSFormatAlignedDec =
		new TypedProp<Integer>("FDS.format.aligned.numDecimals", 2);
	public static final TypedProp<Integer> FDSFormatAlignedWidth =
		new TypedProp<Integer>("FDS.format.aligned.width", 10);

	/**
	 * The default is the name reported by the SIUS singleton, so that singleton is created during
	 * this class's initialization.
	 */
	public static final TypedProp<String> UnitSystemProp =
		new TypedProp<String>("EltaBex.UnitSystem", SIUS.getInstance().getSystemName());

	/**
	 * This property specifies the folder that contains EltaBex License Files (.lic) by default
	 */
	public static final TypedProp<String> LicenseDirProp = new TypedProp<String>("EltaBex.licenseDir", defLicenseDir());

	/**
	 * This property specifies the host information for floating EltaBex Licenses
	 */
	public static final TypedProp<String> LicenseServerProp = new TypedProp<String>("EltaBex.licenseServer", "");

	/**
	 * Default is the "fds" folder directly under the install directory.
	 */
	public static final TypedProp<String> LastFDSDatabaseDirProp =
		new TypedProp<String>("File.lastDir.FDSDatabase",
		Application.getApp().getInstallDir() + File.separator + "fds");

	public static final TypedProp<Integer> LastScreenShotWidth =
	new TypedProp<Integer>("File.screenShot.width", 1024); // df val

	public static final TypedProp<Integer> LastScreenShotHeight =
	new TypedProp<Integer>("File.screenShot.height", 768); // df val
	
	public static final TypedProp<Boolean> LastScreenShotPyroButton =
	new TypedProp<Boolean>("File.screenShot.pyroButton", true);

	public static final TypedProp<Boolean> POVScreenShotAntiAlias =
	    new TypedProp<Boolean>("File.screenShot.AntiAlias", true);
    public static final TypedProp<Boolean> POVScreenShotShadows =
        new TypedProp<Boolean>("File.screenShot.Shadows", true);
    public static final TypedProp<Boolean> POVScreenShotPOVFile =
        new TypedProp<Boolean>("File.screenShot.POVFile", false);

    public static final TypedProp<String> FDSFEA_ApiKey = new TypedProp<String>("FDS.FEA.apiKey", "");
	
	// --- FDS LOCATION PROPS ---
	public static final String FDS_SINGLE = "location";
	/**
	 * These location names are the suffixes that fdsKey appends to build full preference keys.
	 * Only names that have an entry in s_fdsLocPrefs get a default path.
	 */
	public static final String FDS_OPENMP = "openMPLocation";
	public static final String FDS_RUNFDS = "runFDSLocation";
	public static final String FDS_MPIEXEC = "mpiExecLocation";

	public static final String FDS_SMOKEVIEW = "sv.location";
	public static final String FDS_SMPDPORT = "SMPDPort";
	public static final String FDS_CLUSTERPORT = "clusterPort";
	
	public static final TypedProp<Boolean> RESULTS_OPEN_THROUGH_SOCKET =
		new TypedProp<Boolean>("Results.openThroughSocket", Boolean.TRUE);

	/**
	 * Maps full location keys, as built by fdsKey, to absolute default paths. It is filled once in
	 * the static block and only read afterwards. FDS_OPENMP, FDS_SMPDPORT and FDS_CLUSTERPORT have
	 * no entry, so getFDSLoc gives no default for them.
	 */
	private static final Map<String, String> s_fdsLocPrefs;
	static {
		s_fdsLocPrefs = new HashMap<String, String>();
		// The 32- and 64-bit keys differ only in their bitness segment but map to the same default
		// path, so either bitness falls back to the same file.
		s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, false), installRootPath("fds", "fds.exe"));
		s_fdsLocPrefs.put(fdsKey(FDS_SINGLE, true), installRootPath("fds", "fds.exe"));
		s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, false), installRootPath("fds", "runfds.exe"));
		s_fdsLocPrefs.put(fdsKey(FDS_RUNFDS, true), installRootPath("fds", "runfds.exe"));
		// The subfolder is nested one level, giving a path of the form
		// installDir/fds/mpi/mpiexec.exe.
		s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, false), installRootPath("fds/mpi", "mpiexec.exe"));
		s_fdsLocPrefs.put(fdsKey(FDS_MPIEXEC, true), installRootPath("fds/mpi", "mpiexec.exe"));

		s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, false), installRootPath("fds", "smokeview.exe"));
		s_fdsLocPrefs.put(fdsKey(FDS_SMOKEVIEW, true), installRootPath("fds", "smokeview.exe"));
	}

	/**
	 * Returns a path constructed from file name and a parent pathname build
	 * relative to EltaBex installation root. See File.File(File, String).
	 */
	private static String installRootPath(String subFolder, String name) {
		// File's two-argument constructor treats a null parent like no parent, so a null install
		// directory leaves only the subfolder and name, which getAbsolutePath then resolves
		// against the working directory.
		File parent = new File(Application.getApp().getInstallDir(), subFolder);
		return new File(parent, name).getAbsolutePath();
	}

	/**
	 * returns the fully qualified default property library filename.
	 * replaces the forward slashes with the File.separator!
	 */
	private static String defDatabase() {
		String defDatabaseFilename = "property_library.fds";
		String installDir = Application.getApp().getInstallDir();
		StringBuffer sb = new StringBuffer(installDir);
		sb.append(File.separator);
		sb.append(defDatabaseFilename);
		// quoteReplacement is needed because a backslash separator would otherwise be read as an
		// escape in the replacement text. For example, "C:/App" + "\" + "property_library.fds"
		// becomes "C:\App\property_library.fds".
		return sb.toString().replaceAll("/", Matcher.quoteReplacement(File.separator));
	}

	private static String defLicenseDir() {
		String dirSep = File.separator;
		String programData = System.getenv("ALLUSERSPROFILE");
		return programData + dirSep + "Application Data" + dirSep + "EltaBex" + dirSep + "license";
	}

	/**
	 * Each static getter below delegates here, so they all read the live preference store of the
	 * current EltaBex application.
	 */
	public static TeciProps instance() {
		return EltaBex.getApp().getPrefs();
	}
	public static double getDouble(TypedProp<Double> prop) {
		return instance().getDouble(prop);
	}

	/**
	 * Wraps the raw stored double in the property's store unit. For example, an AutosaveInterval
	 * stored as 5.0 comes back as 5.0 minutes.
	 */
	public static UnitDouble getUnitDouble(UDProp prop) {
		return new UnitDouble(instance().getDouble(prop), prop.d_storeUnit);
	}

	public static float getFloat(TypedProp<Float> prop) {
		return instance().getFloat(prop);
	}

	public static String getString(TypedProp<String> prop) {
		return instance().getString(prop);
	}

	public static int getInt(TypedProp<Integer> prop) {
		return instance().getInt(prop);
	}

	public static boolean getBoolean(TypedProp<Boolean> prop) {
		return instance().getBoolean(prop);
	}

	/**
	 * The value changes only in memory unless saveOnComplete is true. Callers setting several
	 * properties can pass false for all but the last, so the preferences are written out once.
	 */
	public static <T> void set(TypedProp<T> prop, T val, boolean saveOnComplete) {
		EltaBex psm = EltaBex.getApp();
		psm.getPrefs().set(prop, val);
		if (saveOnComplete) psm.superSavePreferences();
	}

	/**
	 * Converts to the store unit before storing; for example, 300 seconds for AutosaveInterval is
	 * stored as 5.0.
	 */
	public static void set(UDProp prop, UnitDouble val, boolean saveOnComplete) {
		set(prop, val.getValue(prop.d_storeUnit), saveOnComplete);
	}

	/**
	 * Scans the public fields of this class with reflection. Every public field here is static, so
	 * get(null) works on each of them. Any reflection error is printed, and the props collected up
	 * to that point are returned.
	 */
	public static List<SafeModeProp> getSafeModeProps() {
		List<SafeModeProp> props = new ArrayList<SafeModeProp>();
		try {
			for(Field field : PyroPrefs.class.getFields()) {
				Object val = field.get(null);
				if(val instanceof SafeModeProp) props.add((SafeModeProp)val);
			}
		} catch (Exception e) { e.printStackTrace(); }
		return props;
	}

	// --- Nested Types

	public static class SafeModeProp<T> extends TypedProp<T> {
		/**
		 * The value to use for this property when running in safe mode, kept apart from the normal
		 * default.
		 */
		public final T safeVal;
		public SafeModeProp(String key, T defVal, T safeVal) {
			super(key, defVal);
			this.safeVal = safeVal;
		}
	}

	public static class UDProp extends TypedProp<Double> {
		/**
		 * The unit in which the raw double is stored and in which the default was converted.
		 */
		public final Unit d_storeUnit;
		public UDProp(String key, UnitDouble defVal, Unit storeUnit) {
			// The conversion happens once, when the descriptor is built, so the base TypedProp
			// only ever sees a plain double.
			super(key, defVal.getValue(storeUnit));
			this.d_storeUnit = storeUnit;
		}
	}

	// ---

	public static String getLastVersion() {
		// The key carries the bitness, so 32- and 64-bit installs keep separate records. When
		// nothing is stored yet, the fixed revision string is returned.
		String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
		return PyroPrefs.instance().getString(key, "2020.3.0826");
	}

	public static void updateLastVersion() {
		String key = EltaBex.is64Bit() ? "LastVersion.64" : "LastVersion.32";
		// Writes the same fixed revision string that getLastVersion uses as its default, under the
		// key for the current bitness.
		PyroPrefs.instance().set(key, "2020.3.0826");
	}

	private static String getToolPref(TypedProp<String> key32, TypedProp<String> key64) {
		TypedProp<String> key = getToolPrefKey(key32, key64);
		return PyroPrefs.getString(key);
	}

	/**
	 * Chooses between the two descriptors by the bitness of the running process.
	 */
	private static <T> TypedProp<T> getToolPrefKey(TypedProp<T> key32, TypedProp<T> key64) {
		return EltaBex.is64Bit() ? key64 : key32;
	}

	public static String getFDSLocation() {
		// The literal names in these four getters match FDS_SINGLE, FDS_RUNFDS, FDS_MPIEXEC and
		// FDS_SMOKEVIEW. With true, each falls back to its s_fdsLocPrefs default.
		return PyroPrefs.getFDSLoc("location", true);
	}

	public static String getRunFDSLocation() {
		return PyroPrefs.getFDSLoc("runFDSLocation", true);
	}

	public static String getMPIExecLocation() {
		return PyroPrefs.getFDSLoc("mpiExecLocation", true);
	}

	public static String getSmokeviewLocation() {
		return PyroPrefs.getFDSLoc("sv.location", true);
	}

	/**
	 * Looks in the install directory, when there is one, for each candidate name in order. It
	 * returns the absolute path of the first file that exists, or null when none is found.
	 */
	public static String getResultsLocation() {
	    String installDir = Application.getApp().getInstallDir();
	    
	    String resultsLoc = "";
	    if ( installDir != null )
	        resultsLoc = installDir;
	    
	    // We look for the various versions of the EltaBexResults executables
	    // and choose the first one that exists
	    List<String> resultsNames = new ArrayList<String>();
	    // In debug mode the debug build name is tried first, so it wins over the release
	    // executables when both are present.
	    boolean debug = Application.isDebug();
	    if ( debug )
	        resultsNames.add("EltaBexResults64_d.exe");
	    resultsNames.add("EltaBexResults64.exe");
	    resultsNames.add("EltaBexResults.exe");
	    
	    for ( String behemothName : resultsNames )
	    {
	        File f = new File(resultsLoc, behemothName);
	        if ( f.exists() ) {
	            System.out.println("Results Loc: " + f.getAbsolutePath());
	            return f.getAbsolutePath();
	        }
	    }
	    
	    assert(false); // If our releases are correct, we should never get here
	    return null;
	}

	/**
	 * Uses the fixed revision string, so only locations stored under that revision are seen.
	 */
	public static String getFDSLoc(String locKey, boolean getDefaultIfUnset) {
		return getFDSLoc("2020.3.0826", locKey, getDefaultIfUnset);
	}

	/**
	 * A stored user value always wins. The default is looked up only when nothing is stored and
	 * the caller asks for it, and it is null for names without an entry in s_fdsLocPrefs.
	 */
	public static String getFDSLoc(String pyroRevision, String locKey, boolean getDefaultIfUnset) {
		String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
		String value = PyroPrefs.instance().getString(key, null);
		if(value == null && getDefaultIfUnset) {
			value = s_fdsLocPrefs.get(key);
			assert(value != null);
		}
		return value;
	}

	public static void setFDSLoc(String locKey, String value) {
		setFDSLoc("2020.3.0826", locKey, value);
	}

	/**
	 * Storing null, or a value equal to the default, removes the key instead of saving it. The
	 * lookup then falls back to the default, which follows the current install directory.
	 */
	public static void setFDSLoc(String pyroRevision, String locKey, String value) {
		String key = fdsKey(pyroRevision, locKey, EltaBex.is64Bit());
		if (value == null || value.equals(s_fdsLocPrefs.get(key))) {
			PyroPrefs.instance().remove(key);
		} else {
			PyroPrefs.instance().set(key, value);
		}
	}

	/**
	 * Pins the revision to the same fixed string used by the public getFDSLoc and setFDSLoc
	 * overloads, so the defaults map and the lookups build matching keys.
	 */
	private static String fdsKey(String key, boolean is64Bit) {
		return fdsKey("2020.3.0826", key, is64Bit);
	}

	/**
	 * The key is "EltaBex_" + revision + ".FDS." + bitness + "." + name. For example, revision
	 * "2020.3.0826", 64-bit and "location" give "EltaBex_2020.3.0826.FDS.64.location". Changing
	 * this format orphans every stored location.
	 */
	private static String fdsKey(String pyroRevision, String fdsKey, boolean is64Bit) {
		String bit = is64Bit ? "64" : "32";
		String key = "EltaBex_" + pyroRevision + ".FDS." + bit + "."  + fdsKey;
		return key;
	}
}
