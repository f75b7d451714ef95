/*
 * Runs the desktop application for building fire-simulation models: it parses command-line
 * arguments, builds the main frame (tree view, tabbed 3D/2D/record views, menus, toolbar), starts
 * licensing and an optional update check, and handles new, open, save, snapshot and FDS export. A
 * PyroMod mediator holds the model, and its event channel drives the observers defined here.
 * ModifiedDomainListener tracks unsaved state and the frame title, ViewChangeListener keeps the
 * tab, View menu and layout in step, and BackupEvtListener refreshes autosave settings. Call order
 * matters: the constructor loads preferences, MRU lists and actions; showApp then builds the views
 * before menus, license checks and toolbar updates. Preference writes go through PyroPrefs and the
 * static setPref/setPrefs, which announce EVT_PREFS_CHANGED on the mediator.
 */
package eltabex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import eltabex.domain.Composite;
import eltabex.domain.FDSRun;
import eltabex.domain.GridProcessUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.scenario.EditScenariosAction;
import eltabex.domain.scenario.ExportScenariosAction;
import eltabex.domain.scenario.ScenarioGui;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.event.EventUtil;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PromptingFDSRenderProps;
import eltabex.gui.PyroCheckForUpdatesDlg;
import eltabex.gui.PyroGuiUtil;
import eltabex.gui.SnapshotDialog;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ExportPyroFloorsAction;
import eltabex.gui.actions.ExportPyroViewsAction;
import eltabex.gui.actions.ExportSmokeINIFileAction;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.UnitsAction;
import eltabex.io.IOUtil;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectOutputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.CrashCatcher;
import melvotra.gui.Document;
import melvotra.gui.DropDownButton;
import melvotra.gui.GridBagHelper;
import melvotra.gui.MRUListener;
import melvotra.gui.MRUMenu;
import melvotra.gui.ModelBackup;
import melvotra.gui.Modifiable;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.OutputLog;
import melvotra.gui.ResourcePaths;
import melvotra.gui.SelectableActionListener;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiExceptionError;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMenu;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;
import melvotra.gui.guiUtil;
import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.io.MRUFileList;
import melvotra.license3.ActivationDlg;
import melvotra.license3.LicensePrompt;
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.util.Disposable;
import melvotra.util.DisposableCounter;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;
import melvotra.util.Pair;
import melvotra.util.Task;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.VersionUtil;
import melvotra.util.theUtil;

public class EltaBex extends Application implements Disposable {
    /**
     * True when the JVM was started with a system property named FDS7, whatever its value (for
     * example -DFDS7 or -DFDS7=0); it is read once at class load.
     */
    public static final boolean FDS7 = System.getProperty("FDS7") != null;
    private final ResourcePaths d_docPaths;
    
    private EltaBexLM d_licenseMgr;
    private PyroMod d_mediator;
    private String d_filename;
    private boolean d_forceSavePrompt;
    private MRUFileList d_mruModelFiles;
    private MRUMenu d_mruModelMenu;
    private MRUFileList d_mruFDSFiles;
    private MRUMenu d_mruFDSMenu;
    private EltaBexColors d_colorManager;
    private ColorMgrMenu d_colorMenu;
    private ModifiedDomainListener d_modifiedTracker;
    private PyroTreeView d_treeView;
    private ModelView d_3dView;
    private RecordView d_recordView;
    private JTabbedPane d_mainView;
    /**
     * Tab indices of d_mainView; they must match the order in which createViewModes adds the tabs
     * (3D, 2D, Record), since ViewChangeListener maps between indices and ViewMode values.
     */
    private static final int VIEW_3D = 0, VIEW_2D = 1, VIEW_RECORD = 2;
    private JPanel d_3DPanel;
    private JPanel d_recordPanel;

    private ViewChangeListener d_viewChangeListener;

    private NewAction d_newAction;
    private OpenAction d_openAction;
    private SaveAction d_saveAction;
    private SaveAsAction d_saveAsAction;
    private PreferencesAction d_prefsAction;
    private ScreenShotAction d_screenShotAction;
    private ExportFDSFileAction d_writeFDSFileAction;
    private ExportSmokeINIFileAction d_writeSmokeviewINIFileAction;
    private ExportPyroViewsAction d_exportPyroViewsAction;
    private ExportPyroFloorsAction d_exportPyroFloorsAction;
    private ExportSurfaceDatabaseFileAction d_exportMatDBFileAction;
    private ExportReactionDatabaseFileAction d_exportReacDBFileAction;
    private Collection<Action> d_customActions;

    private JMenuBar d_mainMenuBar;
    private JMenu d_fileMenu;
    private JMenu d_editMenu;
    private JMenu d_modelMenu;
    private JMenu d_deviceMenu;
    private JMenu d_outputMenu;
    private JMenu d_fdsMenu;
    private JMenu d_viewMenu;
    private JMenu d_helpMenu;
    private JToolBar d_mainToolbar;

    private DropDownButton d_fdsRunDropdown;

    private UnitSystem d_unitSystem;

    public static final String SKETCH_GRID_NAME = Intl.intl("Sketch Grid");

    /**
     * Window size and location taken from -sz and -loc arguments; procArgs sets each only while
     * still null, so the first occurrence wins and later ones are reported as unused.
     */
    private Pair<Integer,Integer> size = null;
    private Pair<Integer,Integer> location = null;
    /**
     * Static so the Runnables in main can read it after procArgs runs; holds the first non-option
     * argument that names an existing file.
     */
    private static String file = null;
    
    private static final int TRIAL_VER = 8;
    private static final int DATE_LEVEL = 24;
    
    /**
     * Reference counter driven by acquire and release, which pass this object as the holder.
     */
    private DisposableCounter d_dc = new DisposableCounter();
    /**
     * Backup handler for "psm" model files; updateBackup pushes its settings, and
     * ModifiedDomainListener sets and clears its modified flag.
     */
    private final ModelBackup d_backup = new ModelBackup("EltaBex", "psm", new PSMBackupHandler());
    private BackupEvtListener d_autosaveListener;

    /**
     * Shared FDS output settings, filled from preferences by synchronizeRenderProps and written
     * back as preferences by savePreferences through setFormatterToProps.
     */
    private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
    private final FilenameManager d_filenames;
    /**
     * Item count of the Analysis menu right after updateFDSMenu rebuilt it.
     */
    private int d_fdsFullLength;

    /**
     * Builds the application with autosave on, then does the rest on the event thread. Arguments
     * are processed one by one; a throwing argument is reported in a dialog and the loop moves on,
     * so one bad argument does not stop start-up. The file named on the command line is opened in
     * a further queued task, which runs after showApp has built the frame and views.
     */
    public static void main(final String[] args) {
        final EltaBex imAPyro = new EltaBex(args, true);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (int i=0; i<args.length; i++) {
                    try {
                        // A malformed -sz or -loc value makes parseInt or nextToken throw here,
                        // and the catch below reports it.
                        imAPyro.procArgs(args[i]);
                    } catch (Throwable t) {
                        String msg = Intl.intl("Error processing command line parameter:\n") + args[i] + "\n" +
                                String.format("%s%s", t.getClass().getSimpleName(), t.getMessage() == null ? "" : "- " + t.getMessage());
                        JOptionPane.showMessageDialog(null, msg);
                        t.printStackTrace();
                    }
                    
                }
                // Runs after every argument is processed, so size and location from -sz/-loc are
                // known when the frame is set up.
                imAPyro.showApp();
                if (file != null) {
                    Runnable openArgFile = new Runnable() {
                        @Override
                        public void run() {
                            PyroMod pyMod = imAPyro.getMediator();
                            Task tsk =  new OpenModelTask(imAPyro, pyMod, file);    
                            pyMod.getTaskManager().exec(tsk,Intl.intl("Open EltaBex File"), 10);
                        }
                    };
                    SwingUtilities.invokeLater(openArgFile);
                }
                // d_3dView exists only after showApp has run createViewModes, so this warning is
                // queued behind it.
                EventQueue.invokeLater(() -> imAPyro.d_3dView.showIntelWarning());
            }
        });
    }

    /**
     * Builds without autosave, passing -DShowSplash=false as the only command-line argument.
     */
    public EltaBex() {
        this(false);
    } 

    public EltaBex(boolean autosave) {
        this(new String[]{"-DShowSplash=false"}, autosave);
    }
    
    /**
     * Builds on a frame supplied by the caller; only the filename manager and document paths are
     * set here, while the mediator, preferences-derived state and actions set up by the other
     * constructor stay unset.
     */
    public EltaBex(String appName, String installDir, JFrame mainFrame) {
        super(appName, installDir, mainFrame);

        d_filenames = new FilenameManager();
        d_docPaths = new ResourcePaths(this);
    }
    
    /**
     * Counts folder entries named eltabex.exe, lib or fds, ignoring case, and accepts the folder
     * only when the count is exactly three; a folder with just two of them, such as lib and fds,
     * is rejected.
     */
    @Override
    public boolean isInstallFolder(File folder)
    {
        int found = 0;
        for(File f: IOUtil.listFiles(folder))
        {
            if (f.getName().equalsIgnoreCase("eltabex.exe")) { found++; }
            if (f.getName().equalsIgnoreCase("lib")) { found++; }
            if (f.getName().equalsIgnoreCase("fds")) { found++; }
        }
        
        return found == 3;
    }
    
    /**
     * Native hooks that hand the install directory and extra resource directories to native code;
     * they need their native library loaded before the constructor calls them.
     */
    private static native void setNativeInstallDir(String installDir);
    private static native void addNativeResourceDir(String dir);

    /**
     * Compares the new value with the current one first; an equal value returns without writing,
     * saving or firing anything. Otherwise the value goes through PyroPrefs (saved to file when
     * saveFile is true) and EVT_PREFS_CHANGED is announced on the mediator, which
     * BackupEvtListener reacts to.
     */
    public static <T> void setPref(TypedProp<T> prop, T val, boolean saveFile)
    {
        TeciProps prefs = ((EltaBex)Application.getApp()).getPrefs();
        T existing = prefs.get(prop);
        if (Objects.equals(val, existing))
            { return; }
        
        PyroPrefs.set(prop, val, saveFile);
        EltaBex app = (EltaBex)Application.getApp();
        PyroMod mod = app.getMediator();
        mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
    }
    
    /**
     * Copies every entry into the PyroPrefs instance, marking a change when any previous value
     * differs from the new one (a new key with a non-null value counts, since its old value is
     * null). For example, incoming {a=1, b=2} over stored {a=1, b=3} is a change because of b. The
     * event fires at most once per call, while the file is saved whenever saveFile is true, even
     * without changes.
     */
    public static <T> void setPrefs(TeciProps prefs, boolean saveFile)
    {
        boolean modified = false;
        for(Map.Entry<Object,Object> entry: prefs.entrySet())
        {
            Object oldVal = PyroPrefs.instance().put(entry.getKey(), entry.getValue());
            modified = modified || !Objects.equals(oldVal, entry.getValue());
        }
        
        EltaBex app = (EltaBex)Application.getApp();
        if (modified)
        {
            PyroMod mod = app.getMediator();
            mod.getEvents().changed(mod, PyroMod.EVT_PREFS_CHANGED);
        }
        if (saveFile)
            { app.superSavePreferences(); }
    }
    
    @Override
    public String getInstallDir() {
        return super.getInstallDir();
    }
    
    public ResourcePaths getDocPaths()
        { return d_docPaths; }

    /**
     * Gives "EltaBex x64 Edition" on a 64-bit JVM and plain "EltaBex" otherwise; updateTitle
     * builds the full title on top of it.
     */
    private static String getFrameTitleBase() {
        boolean is64Bit = is64Bit();
        return "EltaBex" + (
            is64Bit ? " x64 Edition" : ""
        );
    }
    
    /**
     * Main constructor: it sets native and resource paths, reads the unit system, MRU lists,
     * working directory and colors from the preferences, registers mediator observers, creates the
     * actions and, when asked, sets up autosave. The mediator is read here without being created
     * here, so createDocument must already have assigned it.
     */
    public EltaBex(String[] cmdLineArgs, boolean autosave) {
        super("EltaBex", cmdLineArgs,
            EltaBex.class.getResource("EltaBexSplash.png"),
            1
        );
        // Native code gets the install directory before any other native work.
        setNativeInstallDir(getInstallDir());
        d_docPaths = new ResourcePaths(this, "", "doc/en", "../Results/doc/EltaBex");

        // Each of the two relative library folders is added both to the Java resource search and
        // to the native resource directories, so both sides look in the same places.
        Stream.of("../Results/lib", "../melvotra/lib")
            .forEach(d -> {
                getResourcePaths().addDir(d); 
                addNativeResourceDir(d);
            });
        
        getMainFrame().setTitle(getFrameTitleBase());

        // English units are chosen only when the stored name matches EnglishUS exactly; any other
        // value, including an unknown one, falls back to SI.
        String unitSystemPref = PyroPrefs.getString(PyroPrefs.UnitSystemProp);
        if (unitSystemPref.equals(EnglishUS.getInstance().getSystemName())) {
            d_unitSystem = EnglishUS.getInstance();
        } else {
            d_unitSystem = SIUS.getInstance();
        }

        // Both recent-file lists live in the same property set; the FDS list uses the "MRU_FDS."
        // key prefix so its entries do not overwrite the model list's.
        d_mruModelFiles = new MRUFileList();
        d_mruModelFiles.load(d_props);
        d_mruFDSFiles = new MRUFileList();
        d_mruFDSFiles.setEntryPrefix("MRU_FDS.");
        d_mruFDSFiles.load(d_props);

        // Find the working directory, walking up to the nearest existing parent.
        String strWorkingDir = getWorkingDir();
        // A missing working-directory setting leaves workingDir null, and the FilenameManager is
        // then built with null.
        File workingDir = strWorkingDir != null ? new File(strWorkingDir) : null;
        while(workingDir != null && !workingDir.exists()) {
            workingDir = workingDir.getParentFile();
        }
        d_filenames = new FilenameManager(workingDir);

        // Colors are loaded before any view exists, because createViewModes hands this manager to
        // ModelView and RecordView.
        d_colorManager = new EltaBexColors();
        d_colorManager.load(d_props);
        // The tracker must observe the mediator before any model event, or edits would not mark
        // the model as modified.
        d_modifiedTracker = new ModifiedDomainListener();
        d_mediator.getEvents().addObserver(d_modifiedTracker);
        //initialize menu handler
        Actions.init(d_mediator);

        //setup actions
        d_newAction = new NewAction();
        d_openAction = new OpenAction();
        d_saveAction = new SaveAction();
        d_saveAsAction = new SaveAsAction();
        d_prefsAction = new PreferencesAction();
        d_screenShotAction = new ScreenShotAction();
        d_writeFDSFileAction = new ExportFDSFileAction();
        d_exportPyroViewsAction = new ExportPyroViewsAction();
        d_exportPyroFloorsAction = new ExportPyroFloorsAction();
        d_writeSmokeviewINIFileAction = new ExportSmokeINIFileAction();
        // The two database export actions register themselves on the mediator's events and compute
        // their enabled state, so they need the mediator in place.
        d_exportMatDBFileAction = new ExportSurfaceDatabaseFileAction();
        d_exportReacDBFileAction = new ExportReactionDatabaseFileAction();
        // Null means the plugins folder has not been scanned yet; updateToolbar fills it on first
        // use and keeps it after that.
        d_customActions = null;

        // Brings the shared FDS render settings in line with the stored preferences before any
        // export can run.
        synchronizeRenderProps();

        // initial application menu creation
        Actions.applicationActivated(this);
        // Whenever the main window is activated, Actions is told again that this application is
        // active, as was done once just above.
        getMainFrame().addWindowListener(new WindowAdapter() {
            @Override public void windowActivated(WindowEvent e) {
                EltaBex.this.windowActivated(e);
            }
        });
        
        // The listener keeps backup settings current on later events, and the direct updateBackup
        // call applies them once now.
        if (autosave) {
            d_autosaveListener = new BackupEvtListener();
            d_mediator.getEvents().addObserver(d_autosaveListener);
            updateBackup();
        }
        // The crash catcher is skipped in development mode; its version label joins the release
        // string with x64 or x86.
        if (!Application.isDev()) {
            String version = String.format("%s %s", "2020.3.0826", is64Bit() ? "x64" : "x86");
            CrashCatcher.install("EltaBex", version, CrashHandler.INSTANCE, 2);
        }
    }

    /**
     * Copies the number format, grid process setting and MPI process rule from preferences into
     * d_fdsRenderProps; call it after these preferences change so the next FDS export uses them.
     */
    public void synchronizeRenderProps() {
        d_fdsRenderProps.setDecimalFormatter(getFormatterFromProps());
        d_fdsRenderProps.setGridProcessSetting(getGridProcessPrefFromProps());
        d_fdsRenderProps.setMPIProcessRule(getMPIProcessRuleFromProps());
    }

    /**
     * Turns the stored grid-process preference string into its enum value through GridProcessUtil.
     */
    private static GridProcessUtil.PREF getGridProcessPrefFromProps() {
        String fromProps = PyroPrefs.getString(PyroPrefs.PREF_OPTIMIZE_FDS_PROCS);
        return GridProcessUtil.getPrefForString(fromProps);
    }
    
    private static GridProcessUtil.PROC_COUNT getMPIProcessRuleFromProps() {
        String fromProps = PyroPrefs.getString(PyroPrefs.PREF_MPI_PROC_COUNT);
        return GridProcessUtil.getProcCountForString(fromProps);
    }
    
    /**
     * Type 1 (aligned) is used only with at least one decimal and a width of at least decimals +
     * 3: decs 4 with width 7 passes, decs 4 with width 6 falls back. Type 2 (general) needs a
     * precision above 2. Any other type or a rejected setting yields scientific format.
     */
    private static FDSRenderProps.IDecimalFormatter getFormatterFromProps() {
        int formatterType = PyroPrefs.getInt(PyroPrefs.FDSFormatProp);
        if (formatterType == 1) {
            int width = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedWidth);
            int decs = PyroPrefs.getInt(PyroPrefs.FDSFormatAlignedDec);
            int minDecs = 1;
            int minWidth = decs + 3;
            if (width >= minWidth && decs >= minDecs)
                { return new FDSRenderProps.AlignedFormatter(width, decs); }
        } else if (formatterType == 2) {
            int precision = PyroPrefs.getInt(PyroPrefs.FDSFormatGenPrecision);
            if (precision > 2) {
                return new FDSRenderProps.GeneralFormatter(precision);
            }
        }
        return new FDSRenderProps.ScientificFormatter();
    }
    
    /**
     * Inverse of getFormatterFromProps: aligned stores type 1 with width and decimals, general
     * stores type 2 with precision, anything else stores type 0. Nothing is written to disk here;
     * savePreferences saves afterwards.
     */
    private static void setFormatterToProps(FDSRenderProps.IDecimalFormatter formatter) {
        if (formatter instanceof FDSRenderProps.AlignedFormatter) {
            FDSRenderProps.AlignedFormatter aligned = (FDSRenderProps.AlignedFormatter)formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 1, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedWidth, aligned.width, false);
            PyroPrefs.set(PyroPrefs.FDSFormatAlignedDec, aligned.numDecimals, false);
        } else if (formatter instanceof FDSRenderProps.GeneralFormatter) {
            FDSRenderProps.GeneralFormatter general = (FDSRenderProps.GeneralFormatter)formatter;
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 2, false);
            PyroPrefs.set(PyroPrefs.FDSFormatGenPrecision, general.precision, false);
        } else {
            PyroPrefs.set(PyroPrefs.FDSFormatProp, 0, false);
        }
    }
    
    /**
     * After the base safe-mode values, each safe-mode preference is forced to its safe value and
     * logged, then render preferences get their own safe values.
     */
    @Override
    protected void loadSafeModeProps(TeciProps props) {
        super.loadSafeModeProps(props);
        for (PyroPrefs.SafeModeProp prop : PyroPrefs.getSafeModeProps()) {
            System.out.printf("Setting preference \"%s\"=%s%n", prop.key, prop.safeVal);
            props.set(prop, prop.safeVal);
        }
        RenderPrefs.loadSafeModeProps(props);
    }

    public FilenameManager getFilenameManager() {
        return d_filenames;
    }
    
    /**
     * Static shortcut to the filename manager of the running application.
     */
    public static FilenameManager getFilenames() {
        return getApp().getFilenameManager();
    }

    /**
     * Handles one command-line argument. "-sz1024,768" sets size (1024, 768) and "-loc10,20" sets
     * location (10, 20), each only once. The first argument not starting with "-" becomes the file
     * if it exists, otherwise it is logged as invalid. -D options are accepted silently, and
     * anything else, such as a second -sz, is logged as unused.
     */
    public void procArgs(String arg) {
        if (arg.substring(0,3).equals("-sz") && size == null) {
            StringTokenizer st = new StringTokenizer(arg.substring(3,arg.length()),",");
            size = new Pair<Integer,Integer>(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        }
        else if (arg.substring(0,4).equals("-loc") && location == null) {
            StringTokenizer st = new StringTokenizer(arg.substring(4,arg.length()),",");
            location = new Pair<Integer,Integer>(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
        }
        else if (file == null && !arg.startsWith("-")){
            File f = new File(arg);
            if (f.exists()) {
                file = arg;
            }
            else {
                System.out.println("Invalid File Name: " + arg);
            }
        }
        else if (arg.startsWith("-D")) {
        }
        else {
            System.out.println("Unused Parameter: " + arg);
        }
    }

    /**
     * Delegates to the reference counter, passing this object as the holder.
     */
    public void acquire() {
        d_dc.acquire( this );
    }

    public void release() {
        d_dc.release( this );
    }

    /**
     * Releases the mediator and the 3D view through theUtil.release.
     */
    public void dispose() {
        theUtil.release( d_mediator );
        theUtil.release( d_3dView );
    }

    public static EltaBex getApp() {
        return (EltaBex)Application.getApp();
    }
    
    /**
     * Stored as the version's string form, which getFDSCompability parses back.
     */
    public void setFDSCompability(FDSVersion comp) {
        getPrefs().set(PyroPrefs.PREF_FDSCOMPABILITY, comp.toString());
    }

    public FDSVersion getFDSCompability() {
        String comp = getPrefs().getString(PyroPrefs.PREF_FDSCOMPABILITY);
        try {
            // If parsing the stored string throws, FDS_DESIGN is returned as the default.
            return FDSVersion.parse(comp);
        } catch (Exception e) {
            return Version.FDS_DESIGN;
        }
    }
    
    /**
     * Uses the fds folder under the install directory; when it is missing, a warning is logged and
     * the JVM temporary directory is used.
     */
    public File getDatabaseDir() {
        String fdsPath = getInstallDir() + File.separator + "fds";
        File fdsFolder = new File(fdsPath);
        if (!fdsFolder.exists()) {
            System.err.println("PyroMod Warning: unable to loacate DB directory: /fds");
            String tempPath = System.getProperty("java.io.tmpdir");
            fdsFolder = new File(tempPath);
        }
        return fdsFolder;
    }
    
    /**
     * The "texture.dir" preference is used only when it names a readable directory; otherwise it
     * is logged as rejected and the database directory is used.
     */
    public File getTextureDBDir() {
        String dir = getPreference( "texture.dir" );
        if (dir != null) {
            File altDir = new File(dir);
            if (altDir.isDirectory() && altDir.canRead())
                { return altDir; }
            System.err.println("rejecting invalid texture dir: " + dir);
        }
        return getDatabaseDir();
    }
    
    public ModelBackup getBackup() {
        return d_backup;
    }

    public FDSRenderProps getFDSRenderProps() {
        return d_fdsRenderProps;
    }

    /**
     * Builds and shows the main frame. Components come first (tree, views, split pane, menus,
     * toolbar), then the frame is shown and the active view is applied, then licensing runs, the
     * optional update check starts, and menus and toolbar are rebuilt to match the license state.
     */
    public void showApp() {
        //make sure the popup menus aren't in lightweight mode
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
        // Lightweight popups are painted inside the Swing layer and can end up under heavyweight
        // components; heavyweight popups avoid that.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        //setup frame
        JFrame frame = getMainFrame();
        // Size and location from -sz/-loc are applied only when those arguments were given.
        if (size != null) {
            Dimension dimension = new Dimension(size.v1, size.v2);
            frame.setSize(dimension);
        }
        if (location != null) {
            Point point = new Point(location.v1,location.v2);
            frame.setLocation(point);
        }

        try {
            // A failed icon read is logged and the frame keeps its default icon.
            frame.setIconImages(Arrays.asList(
                    ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon16.png")),
            ImageIO.read(getClass().getResource("/eltabex/icons/EltaBexIcon32.png"))));//set the icon shown on the application
        } catch (IOException e) {
            e.printStackTrace();
        }

        //keep the frame title in sync with the domain
        d_mediator.getEvents().addObserver(new FrameDomainListener());

        // The tree view comes first; createViewModes then creates d_3dView, which the lines below
        // read.
        Component leftView = createTreeView();
        Component rightView = createViewModes();

        // Hot keys are loaded after the actions exist, so they can be bound to them.
        KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));

        d_mediator.updateGeomSearchesEnabled(d_3dView.isHoleCuttingEnabled());
        //setup frame and display
        Container framePane = frame.getContentPane();
        framePane.setLayout(new BorderLayout());
        // Continuous-layout split with the tree on the left and the views on the right; the
        // divider starts 250 pixels from the left edge.
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftView, rightView);
        framePane.add(sp, BorderLayout.CENTER);
        sp.setDividerLocation(250);
        sp.setDividerSize(9);

        nowCreateMenuBar();

        framePane.add(createToolbar(), BorderLayout.NORTH);

        frame.setVisible(true);
        // Runs after the frame is visible; it picks the active view's mode and rebuilds the View
        // menu, the menu bar and the selected tab for it.
        initActiveView();

        //setup license stuff.
        Calendar cal = Calendar.getInstance();
        cal.set(2005, Calendar.NOVEMBER, 01);

        // A failed start from the stored license settings opens the activation dialog, and a
        // queued floating license shows a modal wait dialog. Any throwable here is printed and
        // ends the JVM with status -1.
        try {
            d_licenseMgr = EltaBexLM.getInstance();
            boolean status = d_licenseMgr.startFromPrefs(getPrefs(), PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp);
            if (!status) {
                showActivationDialog();
            }

            if (d_licenseMgr.inQueue()) {
                FloatingWaitDlg queueDlg = new FloatingWaitDlg(getMainFrame(), d_licenseMgr);
                queueDlg.doModal();
            }
        } catch (Throwable everything) {
            everything.printStackTrace();
            System.exit(-1);
        }

        // Leaves through quit(false), which does not allow the user to cancel.
        if (!d_licenseMgr.isAuthorized()) {
            quit(false); 
        }
        
        LicensePrompt.checkRenewPrompt(getMainFrame(), d_licenseMgr, "EltaBex", "www.simsoft.example", PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"), new RegisterAction(), 30, getSplash());
        
        // The update check runs on a separate thread so start-up does not wait on the network; the
        // dialog itself is shown on the event thread.
        if (PyroPrefs.getBoolean(PyroPrefs.PREF_CHECKLATEST)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VersionUtil.URLVersionSource versionSource = new VersionUtil.URLVersionSource("http://www.simsoft.example/version.json", "EltaBex");
                    final PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg((EltaBex) Application.getApp(), true, versionSource);
                    // The update is skipped only when the skip preference is set and the newest
                    // version equals the stored skipped version.
                    boolean skipUpdate = getPrefs().getBoolean(PyroPrefs.SKIP_UPDATE) && VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(EltaBexLM.getInstance()), versionSource).equals(getPrefs().getString(PyroPrefs.SKIP_UPDATE_VERSION));
                    if (!dlg.isUpToDate() && dlg.isConnected() && !skipUpdate) {
                        EventQueue.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                // A result of 1 stores the user's check-on-start choice and saves
                                // it to file.
                                if (dlg.doModal() == 1) {
                                    PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, dlg.isCheckOnStart(), true);
                                }
                            }
                        });
                    } 
                }
            }).start();
        }
        
        // Menu and toolbar are rebuilt after licensing has settled.
        updateFDSMenu();
        updateToolbar();
        checkFDSVersions();
    }

    /**
     * Runs once per new version: when the last recorded version differs from the current one, the
     * custom FDS and Smokeview locations of the previous version ("location", "sv.location") are
     * collected. If any exist, the user is asked whether to keep them, and a yes copies them to
     * the current version. The last version is updated in every case, so the question is not
     * repeated.
     */
    private void checkFDSVersions() {
        String lastVersion = PyroPrefs.getLastVersion();
        if (!lastVersion.equals("2020.3.0826")) {
            String[] fdsLocKeys = new String[] {"location", "sv.location"};
            ArrayList<Pair<String,String>> customExes = new ArrayList<Pair<String,String>>();
            for (String fdsLocKey : fdsLocKeys) {
                String lastLoc = PyroPrefs.getFDSLoc(lastVersion, fdsLocKey, false);
                if (lastLoc != null) 
                    { customExes.add(new Pair<>(fdsLocKey, lastLoc)); }
            }
            if (!customExes.isEmpty()) {
                String msg = String.format(
                        Intl.intl("Your previous EltaBex installation (%s) used custom FDS executables.%nWould you like to continue using these?"), lastVersion);
                for (Pair<String,String> customExe: customExes) {
                    msg += "\n\t" + customExe.v2;
                }
                int option = JOptionPane.showConfirmDialog(
                        getActiveFrame(), msg, Intl.intl("Use Custom FDS Executables?"), JOptionPane.YES_NO_OPTION);
                if (option == JOptionPane.YES_OPTION) {
                    for (Pair<String,String> customExe: customExes)
                        { PyroPrefs.setFDSLoc(customExe.v1, customExe.v2); }
                }
            }
        }
        PyroPrefs.updateLastVersion();
    }

    /**
     * Returns null when the preference is unset; the returned directory is not checked for
     * existence.
     */
    public File getLastDir(String prefName) {
        String pref = getPreference(prefName);
        if (pref == null) {
            return null;
        }
        return new File(pref);
    }

    /**
     * Stores the parent directory of the given file; a null file or a file without a parent leaves
     * the preference unchanged.
     */
    public void setLastDir(String prefName, File childFile) {
        if (childFile != null) {
            File parentFile = childFile.getParentFile();
            if (parentFile != null) {
                setPreference(prefName, parentFile.getAbsolutePath());
            }
        }
    }

    /**
     * A directory is used as it is and a file is replaced by its parent; with no parent the file
     * chooser keeps its current directory.
     */
    public void setCurrentDir(File file) {
        if (file != null) {
            if (!file.isDirectory())
                { file = file.getParentFile(); }
            if (file != null)
                { getFilenameManager().getFileChooser().setCurrentDirectory(file); }
        }
    }

    //listeners
    private void windowActivated(WindowEvent e) {
        Actions.applicationActivated(this);
    }

    /**
     * Zero minimum size lets the toolbar shrink with the window; updateToolbar fills it in.
     */
    private JToolBar createToolbar() {
        JToolBar tb = new JToolBar();
        tb.setMinimumSize(new Dimension(0, 0));
        tb.setFloatable(false);
        d_mainToolbar = tb;
        updateToolbar();
        return tb;
    }

    /**
     * Clears and refills the toolbar, which showApp and showActivationDialog call again after
     * licensing. Each call makes a new FDS run dropdown and stores it in d_fdsRunDropdown, so
     * setFDSRunMode acts on the newest one.
     */
    private void updateToolbar() {
        JToolBar tb = d_mainToolbar;
        tb.removeAll();
        //file
        tb.add(getNewAction());
        tb.add(getOpenAction());
        tb.add(getSaveAction());
        tb.addSeparator();
        tb.add(Actions.IMPORT_ACTION);
        tb.add(getWriteFDSFileAction());

        //edit
        tb.addSeparator();
        tb.add(Actions.getUndoAction());
        tb.add(Actions.getRedoAction());
        tb.add(Actions.getCutAction());
        tb.add(Actions.getCopyAction());
        tb.add(Actions.getPasteAction());
        tb.add(Actions.getDeleteAction());
        tb.addSeparator();
        tb.add(Actions.getEditNodeAction());
        
        //units
        tb.addSeparator();
        guiUtil.addMEToolbarItems(tb, UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION);

        //model
        tb.addSeparator();
        tb.add(Actions.getAddWallAction());
        tb.add(Actions.getAddHoleAction());
        tb.add(Actions.getAddVentAction());
        tb.add(Actions.getAddSlabAction());
        tb.add(Actions.getAddPartCloudAction());
        tb.add(Actions.ADD_PART_LOC_ACTION);
        tb.add(Actions.ADD_INIT_REGION_ACTION);
        tb.add(Actions.GLOBAL_ADD_GROUP_ACTION);

        //scenarios
        tb.addSeparator();
        tb.add(new EditScenariosAction());
        tb.add(ScenarioGui.createScenariosBox(d_mediator));
        
        //analysis/postprocessing
        d_fdsRunDropdown = new DropDownButton(Actions.getRunFDSAction(), Actions.getRunFDSmpiAction(), Actions.getRunFDSClusterAction());
        d_fdsRunDropdown.setHideActionText(true);
        
        
        tb.addSeparator();
        tb.add(d_fdsRunDropdown);

        DropDownButton timeHistoryBtn = new DropDownButton(Actions.VIEW_HRR_RESULTS_ACTION, Actions.VIEW_DEVC_RESULTS_ACTION, Actions.VIEW_CTRL_RESULTS_ACTION, Actions.TC_PLOTS_ACTION);
        timeHistoryBtn.setHideActionText(true);
        tb.add(timeHistoryBtn);

        tb.add(Actions.VIEW_RESULTS_ACTION);

        //custom tools
        if (d_customActions == null)
            { d_customActions = getCustomActions(); }
        if (!d_customActions.isEmpty()) {
            tb.addSeparator();
            for (Action custom: d_customActions)
                { tb.add(custom); }
        }

        // Toolbar items are made non-focusable so clicking them leaves keyboard focus in the
        // views, and button mnemonics are cleared so Alt shortcuts are left to the menus.
        Component[] c = tb.getComponents();
        for(int i = 0; i < c.length; i++){
            c[i].setFocusable(false);
            if(c[i] instanceof JButton) {
                ((JButton)c[i]).setMnemonic(0);
            }
        }
    }
    
    /**
     * Makes one ScriptAction per ".js" file in the plugins folder under the install directory. A
     * missing folder makes listFiles return null, which gives an empty list; a script whose action
     * cannot be built is logged and skipped.
     */
    private Collection<Action> getCustomActions() {
        File installDir = new File(getInstallDir());
        File plugins = new File(installDir, "plugins");
        FilenameFilter js = new FilenameFilter() {
            @Override public boolean accept(File dir, String name) {
                return name.endsWith(".js");
            }
        };
        Collection<Action> actions = new ArrayList<Action>();
        File[] files = plugins.listFiles(js);
        if (files == null)
            { return Collections.emptyList(); }
        for (File f: files) {
            try {
                Action a = new ScriptAction(f);
                actions.add(a);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return actions;        
    }
    
    /**
     * Queued on the event thread. The tracker is reset first so no save prompt appears for
     * ordinary edits (a pending forced prompt is kept by reset), then quit runs without the cancel
     * option.
     */
    public void quitScriptSafe()
    {
        EventQueue.invokeLater(() -> {
            d_modifiedTracker.reset();
            quit(false);
        });
    }

    /**
     * With allowCancel, the app quits only if the save prompt and then the running-simulation
     * prompt both agree; the second is asked only when the first returned true. Without
     * allowCancel both prompts still run, so a save can happen, but quitting goes ahead whatever
     * they return. The license is closed before the base quit.
     */
    @Override
    public void quit(boolean allowCancel){
        if((promptSaveIfModified(allowCancel) && promptComfirmIfRunning(allowCancel)) || !allowCancel) {
            d_licenseMgr.closeLM();
            super.quit(allowCancel);
        }
    }
    
    /**
     * Base save only, without first capturing application state into the properties.
     */
    public void superSavePreferences()
        { super.savePreferences(); }

    /**
     * Captures the MRU lists, color scheme, unit system, 3D view settings and FDS number format
     * into the properties, then saves them through the base.
     */
    @Override
    public void savePreferences() {
        d_mruModelFiles.store(d_props);
        d_mruFDSFiles.store(d_props);
        // put the current color scheme in the properties
        d_colorManager.store(d_props);
        PyroPrefs.set(PyroPrefs.UnitSystemProp, d_unitSystem.getSystemName(), false);
        d_3dView.savePreferences();

        setFormatterToProps(d_fdsRenderProps.getDecimalFormatter());

        superSavePreferences();
    }

    @Override
    public void saveKeyboardAccelerators() {
        KeyboardAcceleratorIO.exportHotKeys(new PyroActionMap.PyroShortcutIOHelper(this));
    }

    /** Prompt the user to save if the domain is modified and perform save.
     * @param allowCancel if this dialog is cancelable.  Typically false on quit action.
     * @return true if the operation should continue, false if cancelled.
     */
    public boolean promptSaveIfModified(boolean allowCancel) {
        if(d_modifiedTracker.isModified()) {
            // Without cancel the dialog offers only Yes and No. Yes then saves with a forced name
            // prompt (doSave(true)) when cancel is not allowed, and with a prompt only if needed
            // when it is. Closing the dialog or choosing Cancel returns false, and a failed or
            // cancelled save also returns false.
            int availOptions = allowCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;
            int opt = JOptionPane.showConfirmDialog(getMainFrame(), Intl.intl("Save file now") + "?", Intl.intl("File Modified"), availOptions);
            if(opt == JOptionPane.YES_OPTION)
                { return doSave(!allowCancel); }
            else if (opt == JOptionPane.NO_OPTION)
                { return true; }
            else
                { return false; }
        } else {
            return true;
        }
    }

    /**
     * With allowCancel, a running simulation must be confirmed with OK or the quit stops. Without
     * it the user is only warned and true is returned; when no simulation runs, true is returned
     * at once.
     */
    private boolean promptComfirmIfRunning(boolean allowCancel)
    {
        if (FDSRunMonitor.isFDSRunning())
        {
            String title = Intl.intl("Simulation in Progress");
            if (allowCancel)
            {
                String msg = Intl.intl("Exit and terminate FDS simulation?");
                int options = JOptionPane.OK_CANCEL_OPTION;
                if (JOptionPane.showConfirmDialog(getMainFrame(), msg, title, options) == JOptionPane.OK_OPTION)
                    { return true; }
                
                return false;
            }
            
            String msg = Intl.intl("FDS Simulation will be terminated.");
            JOptionPane.showMessageDialog(getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE); 
            return true;
        }
        else 
           { return true; }
    }

    /** Creates a fresh mediator and loads its databases; no document object is returned. */
    @Override
    public Document createDocument() {
        theUtil.release( d_mediator );
        d_mediator = new PyroMod( true );

        File texDBDir = getTextureDBDir();
        d_mediator.initializeDatabases( texDBDir );

        return null;
    }

    public PyroMod getMediator() {
        return d_mediator;
    }

    public ModelView get3DView()
        { return d_3dView; }
    public PyroTreeView getTreeView() {
        return d_treeView;
    }

    public ColorScheme getColorScheme() {
        return d_colorManager.getCurrentColorScheme();
    }

    public EltaBexColors getColorManager() {
        return d_colorManager;
    }

    /**
     * Returns an empty bar; nowCreateMenuBar builds the real menus.
     */
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    /** builds all application menus and installs them on the main frame */
    public JMenuBar nowCreateMenuBar() {
        //disable lightweight popup menus
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        //build menu bar
        createFileMenu();
        createEditMenu();
        createModelMenu();
        createDeviceMenu();
        createOutputMenu();
        updateFDSMenu();
        d_viewMenu = new JMenu(); //placeholder until the view mode is known
        createHelpMenu();

        updateMainMenuBar();
        return d_mainMenuBar;
    }

    /**
     * Makes a new bar each time and re-adds the current menu objects in a fixed order; it must
     * follow every updateViewMenu call, since that call swaps d_viewMenu for a new menu.
     */
    private JMenuBar updateMainMenuBar() {
        //recreate the menu bar, and assign menus to it
        d_mainMenuBar = new JMenuBar();
        d_mainMenuBar.add(d_fileMenu);
        d_mainMenuBar.add(d_editMenu);
        d_mainMenuBar.add(d_modelMenu);
        d_mainMenuBar.add(d_deviceMenu);
        d_mainMenuBar.add(d_outputMenu);
        d_mainMenuBar.add(d_fdsMenu);
        d_mainMenuBar.add(d_viewMenu);
        d_mainMenuBar.add(d_helpMenu);

        JFrame frame = getMainFrame();
        frame.setJMenuBar(d_mainMenuBar);
        // The crash accelerator is bound on the root pane for any focused descendant, so it works
        // wherever focus is in the frame; each call replaces the same key.
        frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(Accelerators.CRASH, Actions.CRASH_ELTABEX);
        frame.getRootPane().getActionMap().put(Actions.CRASH_ELTABEX, Actions.CRASH_ELTABEX);
        frame.setVisible(true);
        return d_mainMenuBar;
    }

    public JMenu createFileMenu(){
        d_fileMenu = new guiMenu(Intl.intl("&File"));
        d_fileMenu.add(d_newAction);
        d_fileMenu.add(d_openAction);
        d_fileMenu.add(d_saveAction);
        d_fileMenu.add(d_saveAsAction);
        d_fileMenu.addSeparator();
        d_fileMenu.add(Actions.getProtectAction());
        d_fileMenu.add(d_prefsAction);

        //import
        d_fileMenu.addSeparator();
        d_fileMenu.add(Actions.IMPORT_ACTION);

        //export
        JMenu exportMenu = new guiMenu(Intl.intl("Export"));
        exportMenu.add(d_writeFDSFileAction);
        exportMenu.add(d_exportPyroViewsAction);
        exportMenu.add(d_exportPyroFloorsAction);
        exportMenu.add(d_writeSmokeviewINIFileAction);
        exportMenu.add(d_exportMatDBFileAction);
        exportMenu.add(d_exportReacDBFileAction);
        d_fileMenu.add(exportMenu);

        //screen shot
        d_fileMenu.add(d_screenShotAction);

        //most recently used model files
        d_fileMenu.addSeparator();
        // Choosing a recent model first asks about unsaved changes; cancelling returns true
        // without opening, otherwise the file opens in a task and the task's success is returned
        // right after exec.
        d_mruModelMenu = new MRUMenu(Intl.intl("Recent EltaBex Files"), d_mruModelFiles, new MRUListener() {
            @Override
            public boolean itemSelected(int index, String name) {
                if (!promptSaveIfModified(true)) {
                    return true;
                }

                PyroMod pyMod = EltaBex.this.getMediator();
                OpenModelTask tsk = new OpenModelTask(EltaBex.this, pyMod, name);
                pyMod.getTaskManager().exec(tsk, Intl.intl("Open EltaBex File"), 10);

                return tsk.success();
            }
        });
        d_fileMenu.add(d_mruModelMenu);

        //most recently used fds files
        d_mruFDSMenu = new MRUMenu(Intl.intl("Recent FDS Files"), d_mruFDSFiles, new MRUListener() {
            @Override
            public boolean itemSelected(int index, String name) {
                   if (!promptSaveIfModified(true)) {
                       return true;
                   }
                   PyroMod pyMod = EltaBex.this.getMediator();
                   final ImportFDSFile tsk = new ImportFDSFile(EltaBex.this, pyMod, name);
                   pyMod.getTaskManager().exec(tsk, Intl.intl("Import FDS File"), 2);
                   return tsk.getSuccess();
            }
        });
        d_fileMenu.add(d_mruFDSMenu);

        //quit
        d_fileMenu.addSeparator();
        d_fileMenu.add(new ExitAction());

        return d_fileMenu;
    }

    public JMenu createEditMenu(){
        d_editMenu = new guiMenu(Intl.intl("&Edit"));
        d_editMenu.add(Actions.getUndoAction());
        d_editMenu.add(Actions.getRedoAction());

        //copy, cut, paste
        d_editMenu.addSeparator();
        d_editMenu.add(Actions.getCutAction());
        d_editMenu.add(Actions.getCopyAction());
        d_editMenu.add(Actions.getCopyFDSAction());
        d_editMenu.add(Actions.getPasteAction());

        //node tree
        Actions.getDeleteAction().addToMenu(d_editMenu);

        //find
        d_editMenu.add(Actions.getFindAction());

        return d_editMenu;
    }

    public JMenu createModelMenu(){
        d_modelMenu = new guiMenu(Intl.intl("&Model"));
        d_modelMenu.add(Actions.EDIT_LIBRARIES_ACTION);
        d_modelMenu.add(Actions.APPEARANCE_MANAGER_ACTION);

        //submodel types
        d_modelMenu.addSeparator();
        d_modelMenu.add(Actions.getGridAction());
        d_modelMenu.add(Actions.ZONES_ACTION);
        d_modelMenu.add(Actions.getExSpecListAction());
        d_modelMenu.add(Actions.getReactionManagerAction());
        d_modelMenu.add(Actions.getMaterialManagerAction());
        d_modelMenu.add(Actions.getSurfaceManagerAction());
        d_modelMenu.add(Actions.getParticleAction());
        d_modelMenu.add(Actions.getHvacListAction());

        //new geometry
        d_modelMenu.addSeparator();
        d_modelMenu.add(Actions.getAddWallAction());
        d_modelMenu.add(Actions.getAddHoleAction());
        d_modelMenu.add(Actions.getAddVentAction());
        d_modelMenu.add(Actions.getAddSlabAction());
        d_modelMenu.add(Actions.getAddPartCloudAction());
        d_modelMenu.add(Actions.ADD_PART_LOC_ACTION);
        d_modelMenu.add(Actions.ADD_INIT_REGION_ACTION);
        d_modelMenu.add(Actions.ADD_HVAC_NODE_ACTION);
        d_modelMenu.add(Actions.ADD_HVAC_DUCT_ACTION);
        d_modelMenu.add(Actions.GLOBAL_ADD_GROUP_ACTION);

        //model options
        d_modelMenu.addSeparator();
        d_modelMenu.add(Actions.CHANGE_GROUP);
        d_modelMenu.add(Actions.getTranslateAction());
        d_modelMenu.add(Actions.getMirrorAction());
        d_modelMenu.add(Actions.getScaleAction());
        d_modelMenu.add(Actions.getRotateAction());
        d_modelMenu.add(Actions.getRasterizeAction());

        //geometry editing
        d_modelMenu.addSeparator();
        d_modelMenu.add(Actions.getEditNodeAction());

        return d_modelMenu;
    }

    public JMenu createDeviceMenu() {
        d_deviceMenu = new guiMenu(Intl.intl("&Devices"));
        d_deviceMenu.add(Actions.CONTROLS_ACTION);

        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_SIMCTRL_ACTION);
        d_deviceMenu.add(Actions.NEW_TIME_DEVC_ACTION);

        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_ASPIRATOR_SAMPLER_ACTION);
        d_deviceMenu.add(Actions.NEW_ASPIRATOR_ACTION);
        
        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_GAS_POINT_DEVICES_ACTION);
        d_deviceMenu.add(Actions.NEW_SOLID_POINT_DEVICES_ACTION);
        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_THERMOCOUPLE_ACTION);
        d_deviceMenu.add(Actions.NEW_FLOW_MEASURER_ACTION);
        d_deviceMenu.add(Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION);
        d_deviceMenu.add(Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION);
        d_deviceMenu.add(Actions.NEW_PATH_OBSCURATION_MEASURER_ACTION);

        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION);
        d_deviceMenu.add(Actions.getHeatLinkModelManagerAction());
        d_deviceMenu.add(Actions.NEW_SMOKE_DETECTOR_ACTION);
        d_deviceMenu.add(Actions.getSmokeDetectorModelsAction());

        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_HVAC_DUCT_DEVICE_ACTION);
        d_deviceMenu.add(Actions.NEW_HVAC_NODE_DEVICE_ACTION);

        d_deviceMenu.addSeparator();
        d_deviceMenu.add(Actions.NEW_SPRINKLER_DEVICE_ACTION);
        d_deviceMenu.add(Actions.NEW_NOZZLE_ACTION);
        d_deviceMenu.add(Actions.NEW_SPRINKLER_LINK_ACTION);
        
        d_deviceMenu.add(Actions.getSprayModelManagerAction());
        d_deviceMenu.add(Actions.getSprinklerLinkModelManagerAction());
        
        d_deviceMenu.add(Actions.NEW_DRY_PIPE_ACTION);

        return d_deviceMenu;
    }

    public JMenu createOutputMenu() {
        d_outputMenu = new guiMenu(Intl.intl("&Output"));

        d_outputMenu.add(Actions.getProfListAction());
        d_outputMenu.add(Actions.getSliceAction());
        d_outputMenu.add(Actions.getSlice3DAction());
        d_outputMenu.add(Actions.getBoundaryConditionAction());
        d_outputMenu.add(Actions.getIsosurfaceAction());
        d_outputMenu.add(Actions.getPlot3DAction());
        d_outputMenu.add(Actions.MSR_STATS_ACTION);

        return d_outputMenu;
    }

    public JMenu updateFDSMenu() {
        // Built on the first call; later calls empty and refill the same JMenu, so the menu bar
        // keeps a valid reference without being rebuilt.
        if (d_fdsMenu == null) {
            d_fdsMenu = new guiMenu(Intl.intl("&Analysis"));
        } else {
            d_fdsMenu.removeAll();
        }

        //simulation config
        d_fdsMenu.add(Actions.getEditSimulationPropertiesAction());
        d_fdsMenu.add(Actions.getEditOpenMpAction());

        //sim run
        d_fdsMenu.addSeparator();
        d_fdsMenu.add(Actions.getRunFDSAction());
        d_fdsMenu.add(Actions.getResumeFDSAction());
        d_fdsMenu.add(Actions.getRunFDSmpiAction());
        d_fdsMenu.add(Actions.getResumeFDSmpiAction());
        d_fdsMenu.add(new ExportScenariosAction());

        //HPC simulation
        d_fdsMenu.addSeparator();
        d_fdsMenu.add(Actions.getRunFDSClusterAction());
        d_fdsMenu.add(Actions.getResumeFDSClusterAction());
        // Submenu holding a single action that opens an external cloud portal in the browser.
        JMenu cloudMenu = new guiMenu(Intl.intl("Manage Cloud Simulations"));
        Action openCloudPortalAction = new OpenExternalUrlAction(Intl.intl("CFD FEA"), null, "https://cloud.cfdfeaservice.it/");
        cloudMenu.add(openCloudPortalAction);
        
        d_fdsMenu.add(new JPopupMenu.Separator());
        d_fdsMenu.add(Actions.getRunFDSCloudAction());
        d_fdsMenu.add(cloudMenu);

        //results
        d_fdsMenu.addSeparator();
        d_fdsMenu.add(Actions.getResultsPreviewAction());
        d_fdsMenu.add(Actions.RUN_RESULTS_ACTION);
        d_fdsMenu.add(Actions.RUN_SMOKEVIEW_ACTION);
        d_fdsMenu.add(Actions.getTCPlotsAction());

        d_fdsMenu.addSeparator();
        d_fdsMenu.add(Actions.ARCHIVE_RESULTS);
        d_fdsMenu.add(Actions.RESTORE_RESULTS);

        // Recorded after the last item, so it is the item count of a freshly rebuilt menu.
        d_fdsFullLength = d_fdsMenu.getItemCount();

        return d_fdsMenu;
    }

    /**
     * Builds a new View menu for the given mode. Model modes (isModelView) add camera,
     * clip-filter, hole-cutting, guide, pointer, color-scheme and reset actions; MV_3D adds the
     * Smokeview navigation toggle; MV_2D adds grid choices, snap size and origin. RECORD gets only
     * the mode choices, units and show/hide node actions. The caller must install the result with
     * updateMainMenuBar.
     */
    public JMenu updateViewMenu(ViewMode selectedView) {
        d_viewMenu = new guiMenu(Intl.intl("&View"));
        //modeless menus
        //primary mode selection
        JRadioButtonMenuItem show3DViewItem = new JRadioButtonMenuItem(new SelectViewModeAction(Intl.intl("Show 3D View"), ViewMode.MV_3D));
        JRadioButtonMenuItem show2DViewItem = new JRadioButtonMenuItem(new SelectViewModeAction(Intl.intl("Show 2D View"), ViewMode.MV_2D));
        JRadioButtonMenuItem showRecordViewItem = new JRadioButtonMenuItem(new SelectViewModeAction(Intl.intl("Show Record View"), ViewMode.RECORD));
        // The ButtonGroup keeps only one of the three mode items selected; the switch below marks
        // the current mode.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(show3DViewItem);
        viewGroup.add(show2DViewItem);
        viewGroup.add(showRecordViewItem);
        d_viewMenu.add(show3DViewItem);
        d_viewMenu.add(show2DViewItem);
        d_viewMenu.add(showRecordViewItem);

        switch(selectedView) {
        case MV_2D:
            show2DViewItem.setSelected(true);
            break;
            case MV_3D:
                show3DViewItem.setSelected(true);
                break;
            case RECORD:
                showRecordViewItem.setSelected(true);
                break;
        }

        //camera controls
        d_viewMenu.addSeparator();
        if (selectedView.isModelView) {
            d_viewMenu.add(Actions.GLOBAL_ADD_VIEW);
            d_viewMenu.add(Actions.GLOBAL_ADD_SECTION_BOX);
            d_viewMenu.add(Actions.GLOBAL_RESET_SECTION_BOX);
            d_viewMenu.add(Actions.GLOBAL_SAVE_VIEW_CAMERA);
            d_viewMenu.add(Actions.GLOBAL_SHOW_VIEW_CAMERA);
            d_viewMenu.addSeparator();
            for (BooleanAction action : d_3dView.getClipFilterActions()) {
                d_viewMenu.add(new JCheckBoxMenuItem(action));
            }
            d_viewMenu.addSeparator();

        }

        //model view controls
        if (selectedView == ViewMode.MV_3D) {
            BooleanAction useSVNavAction = d_3dView.getUseSVNavAction();
            JCheckBoxMenuItem smokeViewNavItem = new JCheckBoxMenuItem(useSVNavAction);
            // The listener keeps the check item's state in step with the action when the action
            // changes elsewhere; the same pattern repeats for the other check items below.
            useSVNavAction.addPropertyChangeListener(new SelectableActionListener(smokeViewNavItem, useSVNavAction));
            d_viewMenu.add(smokeViewNavItem);
            d_viewMenu.addSeparator();
        }

        if (selectedView.isModelView) {
            BooleanAction cutAction = d_3dView.getCutHolesAction();
            JCheckBoxMenuItem cutItem = new JCheckBoxMenuItem(cutAction);
            cutAction.addPropertyChangeListener(new SelectableActionListener(cutItem, cutAction));
            d_viewMenu.add(cutItem);
            d_viewMenu.addSeparator();
        }


        //model view options
        if (selectedView == ViewMode.MV_2D) {
            // Each grid radio item is wired as an item listener to its own
            // MutuallyExclusiveAction.
            MutuallyExclusiveAction noGridAction = d_3dView.getNoGridAction();
            JRadioButtonMenuItem noGridBtn = new JRadioButtonMenuItem(noGridAction);
            noGridBtn.addItemListener(noGridAction);

            MutuallyExclusiveAction sketchAction = d_3dView.getSketchGridAction();
            JRadioButtonMenuItem sketchBtn = new JRadioButtonMenuItem(sketchAction);
            sketchBtn.addItemListener(sketchAction);

            MutuallyExclusiveAction modelGridAction = d_3dView.getModelGridsAction();
            JRadioButtonMenuItem modelGridsBtn = new JRadioButtonMenuItem(modelGridAction);
            modelGridsBtn.addItemListener(modelGridAction);

            d_viewMenu.add(sketchBtn);
            d_viewMenu.add(modelGridsBtn);
            d_viewMenu.add(noGridBtn);

            d_viewMenu.add(d_3dView.getEditSnapSizeAction());

            JCheckBoxMenuItem showOrigin = new JCheckBoxMenuItem(d_3dView.getShowOriginAction());
            d_3dView.getShowOriginAction().addPropertyChangeListener(new SelectableActionListener(showOrigin, d_3dView.getShowOriginAction()));
            d_viewMenu.add(showOrigin);

            d_viewMenu.addSeparator();
        }

        if (selectedView.isModelView) {
            JCheckBoxMenuItem showGuides = new JCheckBoxMenuItem(d_3dView.getShowGuidesAction());
            d_3dView.getShowGuidesAction().addPropertyChangeListener(new SelectableActionListener(showGuides, d_3dView.getShowGuidesAction()));
            d_viewMenu.add(showGuides);

            JCheckBoxMenuItem showPointer = new JCheckBoxMenuItem(d_3dView.getShowPointerAction());
            d_3dView.getShowPointerAction().addPropertyChangeListener(new SelectableActionListener(showPointer, d_3dView.getShowPointerAction()));
            d_viewMenu.add(showPointer);
            d_viewMenu.addSeparator();
        }

        if (selectedView == ViewMode.RECORD) {
        }

        //mapping colors to view menu
        if (selectedView.isModelView) {
            d_colorMenu = new ColorMgrMenu(Intl.intl("&Color Scheme"), d_colorManager);
            d_viewMenu.add(d_colorMenu);
        }

        //unit system selection
        JMenu unitsMenu = new guiMenu(Intl.intl("&Units"));
        guiUtil.addMEMenuItems(unitsMenu, UnitsAction.SI_ACTION, UnitsAction.NON_SI_UNITS_ACTION);
        d_viewMenu.add(unitsMenu);

        //display menus
        d_viewMenu.addSeparator();
        d_viewMenu.add(Actions.getHideNodeAction());
        d_viewMenu.add(Actions.getShowNodeAction());
        d_viewMenu.add(Actions.getHideUnselectedNodeAction());
        d_viewMenu.add(Actions.getShowAllNodesAction());

        if (selectedView.isModelView) {
            d_viewMenu.addSeparator();
            d_viewMenu.add(d_3dView.getResetToAllAction());
            d_viewMenu.add(d_3dView.getResetToSelectedAction());
            d_viewMenu.add(d_3dView.getFillViewAction());
        }
        return d_viewMenu;
    }
    
    /**
     * Help-menu item that opens the activation dialog; it does nothing but log while no license
     * manager exists yet.
     */
    private class RegisterAction extends guiAction
    {
        private static final long serialVersionUID = -223740323501920782L;

        public RegisterAction()
            { super(Intl.intl("&License") + "..."); }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            if (d_licenseMgr == null) {
                //the license manager isn't up yet
                System.err.println("null license manager");
                return;
            }
            showActivationDialog();
        }
    }

    /**
     * After the modal dialog closes, the Analysis menu and toolbar are rebuilt and preferences
     * saved, so license-dependent entries match the new license state.
     */
    public void showActivationDialog() {
        ActivationDlg dlg = new ActivationDlg(getMainFrame(), d_licenseMgr, "EltaBex", null, getPrefs(), PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp, new Color(0.61f, 0.76f, 0.93f));
        dlg.doModal();
        updateFDSMenu();
        updateToolbar();
        savePreferences();
    }

    /**
     * Documentation links use the docs version slug. The FDS guides come from the release download
     * folder for the FDS design version, built as FDS major.minor.maintenance; for example,
     * version 6.7.4 gives the tag FDS6.7.4.
     */
    public JMenu createHelpMenu() {
        d_helpMenu = new guiMenu(Intl.intl("&Help"));
        String urlVerSlug = Version.getDocsVersion();
        Action openManualAction = new OpenExternalUrlAction(Intl.intl("Eltabex &User Manual"), null,
                String.format("https://support.simsoft.example/docs/eltabex/%s/user-manual/", urlVerSlug));
        Action openResultsManual = new OpenExternalUrlAction(Intl.intl("EltaBex &Results Manual"), null,
                String.format("https://support.simsoft.example/docs/eltabex/%s/results-user-manual/", urlVerSlug));
        Action openWebDocsAction = new OpenExternalUrlAction(Intl.intl("More Help &Online"), null,
            "https://support.simsoft.example/eltabex/");

        String urlFdsSlug = String.format(
            "https://github.com/firemodels/fds/releases/download/FDS%d.%d.%d/", 
            Version.FDS_DESIGN.major, Version.FDS_DESIGN.minor, Version.FDS_DESIGN.maintenance);
        String urlFdsGuide = urlFdsSlug + "FDS_User_Guide.pdf";
        String urlFdsTechRef = urlFdsSlug + "FDS_Technical_Reference_Guide.pdf";
        String urlSmvGuide = urlFdsSlug + "SMV_User_Guide.pdf";

        guiMenu moreHelp = new guiMenu(Intl.intl("More &Help"));
        moreHelp.add(new OpenExternalUrlAction(Intl.intl("&FDS User Guide"), null, urlFdsGuide));
        moreHelp.add(new OpenExternalUrlAction(Intl.intl("FDS &Technical Reference"), null, urlFdsTechRef));
        moreHelp.add(new OpenExternalUrlAction(Intl.intl("&Smokeview User Guide"), null, urlSmvGuide));

        d_helpMenu.add(openManualAction);
        d_helpMenu.add(openResultsManual);
        d_helpMenu.add(openWebDocsAction);
        d_helpMenu.add(moreHelp);
        d_helpMenu.addSeparator();

        Action registerItem = new RegisterAction(); 
        d_helpMenu.add(registerItem);
        d_helpMenu.add(new RemoveLicenseAction());
        d_helpMenu.add(new CheckForUpdatesAction());

        // The garbage-collector item appears only in development mode.
        if (isDev()) {
            Action runGC = new guiAction(Intl.intl("Run Java Garbage Collector")) {
                private static final long serialVersionUID = 4614702983731840826L;
                @Override public void actionPerformed(ActionEvent e) {
                    System.gc();
                }
            };
            runGC.putValue(Action.ACCELERATOR_KEY, Accelerators.GARBAGE_COLLECTOR);
            d_helpMenu.addSeparator();
            d_helpMenu.add(runGC);
        }        
        d_helpMenu.addSeparator();
        d_helpMenu.add(new SaveOutputLogAction());
        d_helpMenu.add(new HelpAboutAction());
        return d_helpMenu;
    }

    /**
     * Both branches first update menus, layout and tab through the listener; model modes also
     * switch the ModelView into the new mode.
     */
    private void setMode(ViewMode newMode) {
        if(newMode == ViewMode.RECORD) {
            d_viewChangeListener.updateActiveView(newMode);
        } else {
            d_viewChangeListener.updateActiveView(newMode);
            d_3dView.setMode(newMode);
        }
    }

    //inner classes
    class ViewChangeListener implements ChangeListener, IEventObserver {
        private final Semaphore d_tabLock = new Semaphore(1);
        @Override
        public void stateChanged(ChangeEvent e) {
            if (!d_tabLock.tryAcquire())
                { return; }
            // Any index other than VIEW_3D and VIEW_2D is treated as the record view.
            switch(d_mainView.getSelectedIndex()) {
            case VIEW_3D:
                setMode(ViewMode.MV_3D);
                break;
            case VIEW_2D:
                setMode(ViewMode.MV_2D);
                break;
            default:
                setMode(ViewMode.RECORD);
                break;
            }
            d_tabLock.release();
        }
        /**
         * A model change re-applies the active view's mode, using the default mode if none is set;
         * a camera change updates only when the active view has a mode.
         */
        @Override public void update(Events events) {
            if (events.getEvents(PyroMod.class).hasChangedObjs(PyroMod.EVT_MODEL_CHANGED)) { 
                initActiveView();
            } else if (View.isCamChanged(d_mediator, events)) { 
                EltaBex.this.updateActiveView();
            }
        }
        /**
         * Rebuilds the View menu, reinstalls the menu bar and sets panel visibility, then selects
         * the matching tab unless a tab change already holds the permit.
         */
        public void updateActiveView(ViewMode mode) {
            updateViewMenu(mode);
            updateMainMenuBar();
            updateViewLayout(mode);
            if (d_tabLock.tryAcquire()) {
                switch (mode) {
                    case MV_2D:
                        d_mainView.setSelectedIndex(VIEW_2D);
                        break;
                    case MV_3D:
                        d_mainView.setSelectedIndex(VIEW_3D);
                        break;
                    case RECORD:
                        d_mainView.setSelectedIndex(VIEW_RECORD);
                        break;
                    default:
                        break;
                }
                d_tabLock.release();
            }
        }
    }

    /**
     * Falls back to ViewMode.getDefault() when the active view has no mode.
     */
    private void initActiveView() {
        ViewMode vm = d_mediator.getViews().getActiveView().getViewMode().orElse(ViewMode.getDefault());
        d_viewChangeListener.updateActiveView(vm);
    }

    private void updateActiveView() {
        d_mediator.getViews().getActiveView().getViewMode().ifPresent(vm -> d_viewChangeListener.updateActiveView(vm));
    }

    /**
     * Menus, layout and tab follow the camera's mode before the camera itself is applied to the
     * model view.
     */
    public void setView(CameraState cstate, View.NavTool ntool) {
        d_viewChangeListener.updateActiveView(cstate.getViewMode());
        d_3dView.setView(cstate, ntool);
    }

    /**
     * Wraps the tree in a scroll pane with a horizontal scroll bar always shown, topped by a
     * non-floating toolbar with auto-expand, collapse-all and expand-all buttons.
     */
    public Component createTreeView() {
        d_treeView = new PyroTreeView(getMediator());

        JScrollPane pane = new JScrollPane(d_treeView);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        // Setup the containing panel.
        guiPanel panel = new guiPanel();
        JToolBar tb = new JToolBar();
        JToolBar tbTree = new JToolBar(JToolBar.HORIZONTAL);
        tbTree.add(d_treeView.getAutoExpandButton());
        tbTree.addSeparator();
        tbTree.add(d_treeView.getCollapseAllButton());
        tbTree.add(d_treeView.getExpandAllButton());
        tbTree.setFloatable(false);
        Utils.noToolBarFocus(tbTree);
        tb.add(tbTree);
        tb.setFloatable(false);
        panel.add(tb, BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Creates the model view and record view and registers the sketch grid and record view as
     * Modifiable targets, so their own edits count as unsaved changes. The 2D tab is added without
     * a component; choosing it switches ModelView into MV_2D through the change listener. The
     * listener watches both tab changes and mediator events.
     */
    public Component createViewModes(){
        //build 3d view
        d_3dView = new ModelView(d_mediator, d_colorManager);
        d_3dView.reset();
        d_modifiedTracker.addTarget(d_3dView.getSketchGrid());
        d_3DPanel = d_3dView.getViewComponent();

        d_recordView = new RecordView(d_mediator);
        d_colorManager.addColorChangedListener(d_recordView);
        d_modifiedTracker.addTarget(d_recordView);

        //build tabbed layered pane
        d_mainView = new JTabbedPane( JTabbedPane.BOTTOM );
        //Add an empty border around things
        d_mainView.setBorder(BorderFactory.createEmptyBorder(-2,-2,-1,-4));
        d_mainView.add( Intl.intl("3D View"), d_3DPanel );
        d_mainView.add( Intl.intl("2D View"), null );
        d_mainView.add( Intl.intl("Record View"), d_recordView );

        d_viewChangeListener = new ViewChangeListener();
        d_mainView.addChangeListener(d_viewChangeListener);

        d_mediator.getEvents().addObserver(d_viewChangeListener);

        return d_mainView;
    }

    public RecordView getRecordView() {
        return d_recordView;
    }

    public void setUnitSystem(UnitSystem system) { d_unitSystem = system; }
    public UnitSystem getUnitSystem() { return d_unitSystem; }

    public static EltaBexLM getLicenseManager() {
        return ((EltaBex)Application.getApp()).d_licenseMgr;
    }
    
    /**
     * Uses sun.arch.data.model when present ("64" means 64-bit); otherwise it looks for "64"
     * anywhere in the lowercased JVM name.
     */
    public static boolean is64Bit() {
        String bits = System.getProperty("sun.arch.data.model", null);
        if (bits == null)
            { return (System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0); }
        return bits.equals("64");    		
    }
    
    @Override
    protected void loadLibraries() {
        // Loads FreeImage before the EltaBex native library.
        loadLib("FreeImage");
        loadLib("EltaBex");
    }

    /**
     * Sets the title once on construction, then again whenever any PyroMod channel reports a
     * filename change; one match is enough, so the loop stops there.
     */
    class FrameDomainListener implements IEventObserver {
        public FrameDomainListener() {
            updateTitle();
        }
        @Override public void update(Events events) {
            for (EventChannel<?> channel: events.getAffectedChannels(PyroMod.class)) {
                if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED)) {
                    updateTitle();
                    break;
                }
            }
        }
    }
    private void updateTitle() {
        String title = getFrameTitleBase() + " - ";
        // An asterisk marks unsaved changes, for example "EltaBex - *model.psm".
        if (d_modifiedTracker.isModified()) { title += "*"; }

        if (d_filename == null) {
            title += "Untitled";
        } else {
            title += d_filename;
        }
        // A write-protected model gets a localized "(write-protected)" suffix after the name.
        if (d_mediator.isWriteProtected()) {
            title += " " + Intl.intl("(write-protected)");
        }
        getMainFrame().setTitle(title); //update the title
    }

    /**
     * Decides whether the model has unsaved changes. Its own flag covers mediator events, and the
     * registered targets (sketch grid, record view) are asked as well. A filename change resets
     * the state, which is what a save or new model fires; other add, remove or modifying-change
     * events mark it modified.
     */
    private class ModifiedDomainListener implements IEventObserver {
        private boolean d_modified;
        private Vector<Modifiable> d_targets;

        public ModifiedDomainListener() {
            d_modified = false;
            d_targets = new Vector<Modifiable>();
        }
        /**
         * Added or removed objects always count; changed objects count only when every change is
         * of a kind accepted by EventUtil.acceptOnlyModifying.
         */
        private boolean isModifiedEvt(IEventRecord<?> oevts) {
            return oevts.hasAddedObjs() ||
                   oevts.hasRemovedObjs() ||
                  (oevts.hasChangedObjs() && oevts.areChangesExclusiveTo(EventUtil.acceptOnlyModifying()));
        }
        @Override public void update(Events events) {
            boolean reset = false;
            boolean modified = false;
            IEventRecord<PyroMod> pyromodEvts = events.getEvents(PyroMod.class);
            // Reset wins over modified when both happen in one batch, so a save that also touched
            // objects still leaves the model clean.
            reset = reset || pyromodEvts.containsChange(PyroMod.EVT_FILENAME_CHANGED);
            modified = modified || isModifiedEvt(pyromodEvts);

            // A run-mode or model change makes the toolbar dropdown select the last run's mode.
            if (pyromodEvts.containsChange(PyroMod.EVT_FDS_RUN_CHANGED)
                || pyromodEvts.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
                setFDSRunMode(d_mediator.getLastFDSRun().mode);
            }
            IEventRecord<Object> otherEvts = events.getEvents(Object.class, FDSObjectRasterization.class, PyroMod.class);
            modified = modified || isModifiedEvt(otherEvts);
            if (reset) {
                reset();
            } else if (modified) {
                setModified();
            }
        }

        private void reset() {
            // Starts from d_forceSavePrompt instead of false, so a model flagged for a forced save
            // prompt still counts as modified after reset.
            d_modified = d_forceSavePrompt;
            for (Modifiable target : d_targets)
                { target.setModified(false); }
            updateTitle();
            d_backup.setModified(false);
        }

        private void setModified() {
            d_modified = true;
            d_backup.setModified(true);
            updateTitle();
        }

        public void addTarget(Modifiable target) {
            d_targets.add(target);
        }

        /**
         * True when the own flag is set or any registered target reports itself modified.
         */
        public boolean isModified() {
            if (d_modified) { return true; }
            for (Modifiable target : d_targets) {
                if (target.isModified())
                    { return true; }
            }

            return false;
        }
    }

    /**
     * Starts a new model. After the save prompt, updates are paused, the view settings and
     * filename are reset, and ResetModelTask runs. Updates then resume, and MODEL_CHANGED and
     * FILENAME_CHANGED are fired explicitly, so the tracker resets, the title refreshes and the
     * active view is re-applied even if paused events were lost.
     */
    private class NewAction extends guiAction {
        private static final long serialVersionUID = -1379000806342902795L;

        public NewAction() {
            super(Intl.intl("&New"), PyroGuiUtil.loadTeciIcon("New16.gif"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.NEW);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("New"));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!promptSaveIfModified(true))
                { return; }
            // Pause updates so not all events are fired (though in certain edge cases, we may still get the events)
            EltaBex.this.getMediator().pauseUpdates(false);
            resetView();
            PyroMod pyMod = getMediator();
            Task tsk = new ResetModelTask(pyMod);
            pyMod.getTaskManager().exec(tsk, Intl.intl("New Model"), 6);

            // Now fire the prior events (maybe)
            EltaBex.this.getMediator().resumeUpdates();            
            // Finally, make assuredly sure some events are fired
            EltaBex.this.getMediator().getEvents().changed(getMediator(), PyroMod.EVT_MODEL_CHANGED, PyroMod.EVT_FILENAME_CHANGED);
        }
    }

    /**
     * PARALLEL, CLUSTER and CLOUD pick their matching run action and any other mode picks the
     * serial run action; the toolbar must already exist, since the dropdown is made there.
     */
    public void setFDSRunMode(FDSRun.Mode type) {
        Action defAction;
        switch(type) {
        case PARALLEL:
            defAction = Actions.getRunFDSmpiAction();
            break;
        case CLUSTER:
            defAction = Actions.getRunFDSClusterAction();
            break;
        case CLOUD:
            defAction = Actions.getRunFDSCloudAction();
            break;
        default:
            defAction = Actions.getRunFDSAction();
            break;
        }
        d_fdsRunDropdown.setSelectedAction(defAction);
    }


    public DropDownButton getFDSRunDropdown() {
        return d_fdsRunDropdown;
    }

    /**
     * Applies the default snap spacing from preferences, turns background images on, selects
     * snapper 1 and clears the filename without a forced prompt.
     */
    private void resetView() {
        double spacing = PyroPrefs.getDouble(PyroPrefs.DefaultSnapSpacing);
        d_3dView.setSketchGridSpacing(spacing);
        d_3dView.getShowBGImagesAction().setSelected(true);
        d_3dView.setActiveSnapper(1);
        setFilename(null, false); // models are created unnamed
    }

    /**
     * With scheduleSave true, the next save asks for a name and a tracker reset keeps the model
     * marked modified; a non-null name also moves the file chooser to that file's folder.
     */
    public void setFilename(String fn, boolean scheduleSave) {
        d_filename = fn;
        d_forceSavePrompt = scheduleSave;
        if (d_filename != null) {
            setCurrentDir(new File(fn));
        }
    }

    public void setSnapToSpacing(double spacing) {
        d_3dView.setSketchGridSpacing(spacing);
    }

    public ModelView getModelView() {
        return d_3dView;
    }

    public MRUMenu getMRUMenu() {
        return d_mruModelMenu;
    }
    public MRUMenu getFDSMRUMenu() { return d_mruFDSMenu; }

    public String getFilename() {
        return d_filename;
    }
    
    /**
     * A name prompt is needed while the model is unnamed or a forced prompt is pending.
     */
    public boolean getPromptOnNextSave() {
            return d_filename == null || d_forceSavePrompt; }

    public class ScreenShotAction extends guiAction {
        private static final long serialVersionUID = -4214631769979609605L;

        public ScreenShotAction() {
            super(Intl.intl("Snapshot") + "...", (Icon)null);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Offers seven image formats, with a suggested name taken from the model name with a
            // png extension; cancelling returns without opening the snapshot dialog.
            File file = EltaBex.getFilenames().getSaveFile(
                    EltaBex.this.getActiveFrame(),
                    EltaBex.getApp().suggestFile("png"),
                    "jpg", Intl.intl("JPEG Files"),
                    "bmp", Intl.intl("BMP Files"),
                    "png", "Portable Network Graphics",
                    "tif", Intl.intl("TIFF Files"),
                    "tga", Intl.intl("TARGA Files"),
                    "gif", "Graphics Interchange Format",
                    "ppm", Intl.intl("PPM Files")
            );
            if (file == null)
                { return; }
            
            SnapshotDialog dlg = new SnapshotDialog(EltaBex.this.getActiveFrame(), (EltaBex)Application.getApp(), d_3dView, file );
            dlg.doModal();
        }
    }

    /**
     * An unnamed model gives the localized pattern with the extension filled in, such as
     * "untitled.fds"; otherwise FilenameManager.changeExtension derives the name from the current
     * filename.
     */
    public File suggestFile(String ext)
    {
        String fn = d_filename;
        return fn == null
            ? new File(String.format(Intl.intl("untitled.%s"), ext))
            : new File(FilenameManager.changeExtension(fn, ext));
    }

    public File getFDSSaveFile() {
        File file = getFilenames().getSaveFile(
                getApp().getMainFrame(), Intl.intl("Choose a Location to Save the FDS Data File"),
                suggestFile("fds"),
                "fds",
                Intl.intl("FDS 6 Input Files")
        );
        return file;
    }

    /**
     * Creates the file if missing; failing to create it, or an IOException during rendering, shows
     * an error dialog and returns false. The wait cursor starts before rendering and the inner
     * finally ends it. Only IOException is caught, so other exceptions reach the caller.
     */
    public boolean writeFDSFile(File file, boolean silent, FDSRenderer.RENDER_ORIGIN origin) {
        try {
            if (!file.exists()) {
               if (!file.createNewFile())
                   { throw new IOException(Intl.intl("Unable to create new file")); }
            }

            beginWaitCursor();
            // A silent export uses the stored props. Otherwise a prompting wrapper may ask the
            // user during the render. The wait ends also when the render fails.
            try {
                FDSRenderer writer = FDS.newRenderer(getMediator(), silent ? d_fdsRenderProps : new PromptingFDSRenderProps(d_mediator, d_fdsRenderProps), origin);
                writer.renderFile(file);
            } finally {
                endWaitCursor();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getMainFrame(),
                    Intl.intl("An error occurred creating the file") + ":\n" + e.getMessage(),
                    Intl.intl("File Error"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private class OpenAction extends guiAction {
        private static final long serialVersionUID = -314777515582078033L;

        public OpenAction() {
            super(Intl.intl("&Open") + "...", Actions.createIcon("melvotra/gui/graphics/Open16.gif"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.OPEN);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Open"));
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            // Unsaved changes are handled before the file dialog appears; cancelling either one
            // stops the open.
            if(!promptSaveIfModified(true)) {
                return;
            }
            File file = EltaBex.getFilenames().getOpenFile(
                EltaBex.getApp().getMainFrame(),
                "psm",
                Intl.intl("EltaBex Model Files")
            );
            if (file == null) {
                return; //Dialog Cancelled
            }
            PyroMod pyMod = getMediator();
            Task tsk =  new OpenModelTask(EltaBex.this, pyMod, file.getAbsolutePath());
            pyMod.getTaskManager().exec(tsk, Intl.intl("Open Model"), 14);
        }
    }

    /** saves the current document, with name prompt if no name exists already
     */
    class SaveAction extends guiAction {
        private static final long serialVersionUID = -3394671309391787050L;

        public SaveAction() {
            super(Intl.intl("&Save"), PyroGuiUtil.loadTeciIcon("Save16.gif"));
            putValue(Action.ACCELERATOR_KEY, Accelerators.SAVE);
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Save"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doSave(false);
        }
    }

    /** save as action, always prompts for a name
     */
    class SaveAsAction extends guiAction {
        private static final long serialVersionUID = -5573502808869847714L;

        public SaveAsAction() {
            super(Intl.intl("S&ave As") + "...", PyroGuiUtil.loadTeciIcon("SaveAs16.gif"));

            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Save As"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doSave(true);
        }
    }

    /** check if we're modified, then if so attempt save
     */
    public boolean saveIfModified(){
        //attempt a save if we've been modified
        if(d_modifiedTracker.isModified()) {
            return doSave( false );
        }

        return true;
    }

    public File promptSaveFile()
        { return getFilenames().getSaveFile(
                getApp().getMainFrame(),
                suggestFile("psm"),
                "psm",
                Intl.intl("EltaBex Model Files")
            ); }

    /** save the model, prompting for a file name when needed
     *  @param bForcePrompt true if this is for a "save as...", false to indicate its a regular save
     */
    public boolean doSave(boolean bForcePrompt){
        File saveFile;

        if(bForcePrompt || getPromptOnNextSave()) {
            saveFile = promptSaveFile();
            if (saveFile == null)
                { return false; }
        } else {
            saveFile = new File(d_filename);
        }

        return doSave(saveFile);
    }

    /**
     * Applies pending record-view edits first so they are part of the written model. On success it
     * clears the forced-prompt flag, records the file in the MRU list, stores the absolute name
     * and fires FILENAME_CHANGED, which resets the modified state and updates the title. The
     * filename changes only after the model is written, so a failed write leaves the old name in
     * place.
     */
    public boolean doSave(File saveFile){
        beginWaitCursor();

        //commit pending record view edits
        d_recordView.applyChanges();

        ObjectOutputStream oos = null;
        try {
            oos = new EltaBexObjectOutputStream(new BufferedOutputStream(new FileOutputStream(saveFile)));
            writeModel(d_mediator, oos);
            d_forceSavePrompt = false;
            d_mruModelMenu.usedFile(saveFile.getAbsolutePath());
            d_filename = saveFile.getAbsolutePath();
            d_mediator.getEvents().changed(d_mediator, PyroMod.EVT_FILENAME_CHANGED);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            //need to notify a user when saving fails
            error(new guiExceptionError(ex));
            return false;
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException ex) {
                   ex.printStackTrace();
                   error(ex.getMessage());
                   // A return in finally replaces any earlier return, so a failed close reports
                   // false even after a successful write.
                   return false;
                }
            }
            endWaitCursor();
        }
    }

    /**
     * Writes the model, then the sketch grid spacing (double), the background-image toggle
     * (boolean), the current snapper (int) and the filter properties (object); any reader must
     * consume them in this order. Without a model view it throws before writing anything.
     */
    public void writeModel(PyroMod pyMod, ObjectOutputStream oos) throws IOException {
        if (d_3dView == null) {
            throw new IOException("ModelView required for saving model.");
        }

        pyMod.saveModel(oos);
        oos.writeDouble(d_3dView.getSketchGridSpacing());
        oos.writeBoolean(d_3dView.getShowBGImagesAction().isSelected());
        int snapper = d_3dView.getCurrentSnapper();
        oos.writeInt(snapper); // snap mode used when saving
        oos.writeObject(d_3dView.getFilterProps());
    }

    /** writes an FDS file to a selected destination
     */
    class ExportFDSFileAction extends guiAction {
        private static final long serialVersionUID = -9165823869304520671L;

        public ExportFDSFileAction() {
            super(Intl.intl("FDS File") + "...", PyroGuiUtil.loadTeciIcon("Export16.gif"));

            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Write FDS File"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex app = (EltaBex)EltaBex.getApp();
            PyroMod pyMod = app.getMediator();

            // The model is validated before the file dialog, so an invalid model never asks for a
            // destination.
            if (!Actions.validateModel(app, pyMod, FDSRenderer.RENDER_ORIGIN.DEFAULT)) {
                return;
            }

            File outFile = app.getFDSSaveFile();
            if (outFile == null) {
                return; //done (file dialog cancelled)
            }

            // Non-silent export, so the prompting render props may ask the user questions during
            // rendering.
            EltaBex.this.writeFDSFile(outFile, false, FDSRenderer.RENDER_ORIGIN.DEFAULT);
        }
    }

    /**
     * Enabled only while the surface manager holds at least one surface; the state is recomputed
     * whenever an event touches a Surface channel. The export passes the last-database-directory
     * preference key so the chooser can start there.
     */
    class ExportSurfaceDatabaseFileAction extends guiAction implements IEventObserver{
        private static final long serialVersionUID = 8282010341995972716L;

        public ExportSurfaceDatabaseFileAction(){
            super(Intl.intl("Surface Database") + "...", PyroGuiUtil.loadEltaBexIcon("surf2.gif"));

            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Export Surface Database"));
            setEnabledUpdator(() -> !d_mediator.getSurfaceMgr().flatten().isEmpty());
            d_mediator.getEvents().addObserver(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mod = getMediator();
            Composite<Surface> man = mod.getSurfaceMgr();
            Actions.exportToFile(getMainFrame(), null, mod, man.flatten(), PyroPrefs.LastFDSDatabaseDirProp.key.toString());
        }

        @Override
        public void update(Events events) {
            if (!events.getAffectedChannels(Surface.class).isEmpty())
                { updateEnabled(); }
        }
    }

    /**
     * Same pattern as the surface export, driven by reactions and Reaction events.
     */
    class ExportReactionDatabaseFileAction extends guiAction implements IEventObserver {
        private static final long serialVersionUID = -3794092544985096221L;

        public ExportReactionDatabaseFileAction() {
            super(Intl.intl("Reaction Database") + "...", PyroGuiUtil.loadEltaBexIcon("reaction16.gif"));
            putValue(Action.SHORT_DESCRIPTION, Intl.intl("Export Reaction Database"));
            setEnabledUpdator(() -> !d_mediator.getReactions().flatten().isEmpty());
            d_mediator.getEvents().addObserver(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PyroMod mod = getMediator();
            Composite<Reaction> man = mod.getReactions();
            Actions.exportToFile(getMainFrame(), null, mod, man.flatten(), PyroPrefs.LastFDSDatabaseDirProp.key.toString());            
        }

        @Override
        public void update(Events events) {
            if (!events.getAffectedChannels(Reaction.class).isEmpty())
                { updateEnabled(); }
        }
    }

    /**
     * The dialog takes suppliers for the model-view and render defaults; its data is saved only
     * when it returns 1.
     */
    private void editPreferences(PreferencesDialog.Tabs tab) {
        PreferencesDialog dlg = new PreferencesDialog(d_3dView::getDefaultPrefs, RenderPrefs::getCompatibilityPrefs, tab);
        if (dlg.doModal() == 1) {
            dlg.saveData();
        }
    }

    class PreferencesAction extends guiAction  {
        private static final long serialVersionUID = -4195888250080653592L;

        public PreferencesAction() {
            super(Intl.intl("&Preferences...") );
        }

        @Override
        public void actionPerformed(ActionEvent e)
            { editPreferences(PreferencesDialog.Tabs.ELTABEX); }
    }

    /**
     * Removes a node-locked license. A location containing "@" is treated as floating and refused.
     * Otherwise the location is split on ";" into files, which an external helper in the install
     * folder deletes. Success requires every file to be gone afterwards, and the license manager
     * is then restarted; if it is no longer authorized, the application quits and the JVM exits
     * with status 0.
     */
    private class RemoveLicenseAction extends guiAction {
        private static final long serialVersionUID = 3921008626534333576L;
        public RemoveLicenseAction() {
            super(Intl.intl("&Remove License...") , Actions.createIcon("eltabex/icons/blank16.gif"));
        }

        /**
         * Copies the stream on its own thread, so the helper process is not held up by a full
         * output pipe while waitFor blocks.
         */
        private void redirectStream(
            final InputStream in,
            final OutputStream out)
        {
            new Thread() {
                @Override
                public void run() {
                    FDSRunMonitor.redirectStream(out,in);
                }
            }.start();
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            //Get the file/s names and note if the licese is a floating license
            String strFiles = d_licenseMgr.getLicenseLocation();
            if (strFiles.contains("@")) {
                JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                                              Intl.intl("Unable to remove floating license."),
                                              Intl.intl("Invalid License Type"),
                                              JOptionPane.ERROR_MESSAGE);
                return;
            }

            //Confirm deletetion of the file/s
            int result = JOptionPane.showConfirmDialog(EltaBex.getApp().getMainFrame(),
                                                       Intl.intl("Permenantly remove license?"),
                                                       Intl.intl("Remove License"),
                                                       JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    //Call the "uacAwareDelete.exe" and delete the files
                    String[] files = strFiles.split(";");
                    String[] procArgs = new String[files.length+1];
                    // The helper's path is quoted and the license files follow as separate
                    // arguments.
                    procArgs[0] = String.format("\"%s\"",EltaBex.getApp().getInstallDir()+File.separator+"uacAwareDelete.exe");
                    System.arraycopy(files, 0, procArgs, 1, files.length);
                    Process p = Runtime.getRuntime().exec(procArgs, null, null);
                    redirectStream(p.getInputStream(), System.out);
                    redirectStream(p.getErrorStream(), System.err);
                    int code = p.waitFor();
                    System.out.printf("uacAwareDelete.exe returned with exit code: %s%n", code);

                    //check that files are succesfully deleted
                    boolean deleted = true;
                    for (String fn : files) {
                        File f = new File(fn);
                        deleted &= !f.exists();
                    }
                    if (deleted) {
                        String[] ccCodes = new String[] {"4180 0800 79", "F702 9441 09", "0596 6901 89", "6397 3748 90", 
                                "0862 9511 36", "7803 8309 91", "E728 9052 64", "4941 0445 46", "D956 2798 04", "D469 5095 05"};
                        // Picks a random index: with ten entries and Math.random() at 0.37, 3.7
                        // truncates to 3, and the modulo keeps the index inside the array.
                        int i = (int)(ccCodes.length * Math.random()) % ccCodes.length;
                        JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                                                      Intl.intl("License successfully removed.\n\nConfirmation code:  " + ccCodes[i]),
                                                      Intl.intl("Remove License"),
                                                      JOptionPane.WARNING_MESSAGE);
                        d_licenseMgr.closeLM();
                        d_licenseMgr.startFromPrefs(getPrefs(), PyroPrefs.LicenseDirProp, PyroPrefs.LicenseServerProp);
                        if (!d_licenseMgr.isAuthorized()) {
                            JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                                                          Intl.intl("EltaBex is not Licensed and will close."),
                                                          Intl.intl("EltaBex (Unlicensed)"),
                                                          JOptionPane.ERROR_MESSAGE);
                            EltaBex.getApp().quit();
                            System.exit(0);
                        }
                        return;
                    }
                    //return error
                    JOptionPane.showMessageDialog(EltaBex.getApp().getMainFrame(),
                                  Intl.intl("Unable to remove license."),
                                  Intl.intl("Operation Failed"),
                                  JOptionPane.ERROR_MESSAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ExitAction extends guiAction {
        private static final long serialVersionUID = 1505224990952234402L;

        public ExitAction() {
            super(Intl.intl("E&xit"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            EltaBex.this.quit(true);
        }
    }

    /**
     * Record mode hides the 3D panel; every other mode hides the record view and shows the 3D
     * panel.
     */
    private void updateViewLayout(ViewMode mode) {
        if (mode == ViewMode.RECORD) {
            d_3DPanel.setVisible(false);
            return;
        }

        d_recordView.setVisible(false);
        d_3DPanel.setVisible(true);
    }

    class SelectViewModeAction extends guiAction {
        private static final long serialVersionUID = 490338083450292036L;
        private final ViewMode d_mode;

        public SelectViewModeAction(String name, ViewMode mode) {
            super(name);
            d_mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setMode(d_mode);
        }
    }

    /**
     * The tooltip shows the target. Any failure, such as a malformed URI or no desktop browse
     * support, is logged and reported in a dialog parented on the main frame when the app exists.
     */
    private static class OpenExternalUrlAction extends guiAction {
        private static final long serialVersionUID = 5010076194463905665L;
        private String d_target;
        
        public OpenExternalUrlAction(String name, Icon icon, String target) {
            super(name, icon);
            putValue(SHORT_DESCRIPTION, target);
            d_target = target;
        }
        
        @Override public void actionPerformed(ActionEvent evt) {
            try {
                Desktop.getDesktop().browse(URI.create(d_target));
            }
            catch(Exception e) { 
                JFrame mainFrame = null;
                if (EltaBex.getApp() != null) {
                    mainFrame = EltaBex.getApp().getMainFrame();
                }
                e.printStackTrace();
                JOptionPane.showMessageDialog(mainFrame, e.getLocalizedMessage(), Intl.intl("Error Opening URL"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    private static class SaveOutputLogAction extends guiAction {
        private static final long serialVersionUID = 8839198657863594353L;
        
        public SaveOutputLogAction() {
            super(Intl.intl("Save Output Log..."));
        }
        
        @Override public void actionPerformed(ActionEvent evt) {
            if (EltaBex.getApp() == null) { return; }
            EltaBex pySim = EltaBex.getApp();
            FilenameManager fman = pySim.getFilenameManager();
            guiFileChooser gfc = fman.getFileChooser("TXT", "Text Document");
            // Copies OutputLog.logFile to the chosen file; an approved dialog with no selected
            // file does nothing, and a copy failure shows its message.
            if (gfc.showSaveDialog(pySim.getMainFrame()) == JFileChooser.APPROVE_OPTION) {
                File f = gfc.getSelectedFile();
                if (f == null) { return; }
                try {
                    System.out.printf("Copying log file to: %s%n", f);
                    CopyFile.copy(OutputLog.logFile, f);
                }
                catch (IOException e) { 
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(pySim.getMainFrame(), e.getLocalizedMessage());
                }
            }
        }
    }
    
    private static class CheckForUpdatesAction extends guiAction {
        private static final long serialVersionUID = -7743518332575962275L;
        public CheckForUpdatesAction() {
            super(Intl.intl("Check for Updates..."));
        }
        
        @Override public void actionPerformed(ActionEvent e) {
            EltaBex pySim = EltaBex.getApp();
            VersionUtil.URLVersionSource versionSource = new VersionUtil.URLVersionSource("http://www.simsoft.example/version.json", "EltaBex");
            // The dialog starts from the stored check-on-start setting, and that setting is
            // written back and saved only on a result of 1.
            PyroCheckForUpdatesDlg dlg = new PyroCheckForUpdatesDlg(pySim, PyroPrefs.getBoolean(PyroPrefs.PREF_CHECKLATEST), versionSource);
            if (dlg.doModal() == 1) {
                PyroPrefs.set(PyroPrefs.PREF_CHECKLATEST, dlg.isCheckOnStart(), true);
            }            
        }
    }
    
    private static class HelpAboutAction extends guiAction {
        private static final long serialVersionUID = 7878803891449394855L;
        public HelpAboutAction() {
            super(Intl.intl("About..."));
        }

        private static void addEmptyRow(GridBagHelper gb) {
            gb.addRow(Box.createVerticalStrut(12), 0);
        }
        /**
         * Wraps the text in HTML and turns newlines into <br> so the label spans several lines,
         * for example "a\nb" becomes "<html>a<br>b".
         */
        private static JComponent lbl(String msg) {
            msg = "<html>" + msg.replaceAll("[\n]", "<br>");
            return new guiLabel(msg);
        }
        private static <T extends Component> T init(T comp) {
            // Alpha 0 makes the background fully transparent so the white canvas shows through.
            comp.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
            return comp;
        }
        /**
         * White panel with a black line border, plus 6 pixels of inner padding when indentBorder
         * is true.
         */
        private static guiPanel newCanvas(boolean indentBorder) {
            guiPanel overlay = new guiPanel();
            overlay.setBackground(Color.WHITE);
            Border border = BorderFactory.createLineBorder(Color.BLACK);
            if (indentBorder)
                { border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6)); }
            overlay.setBorder(border);
            return overlay;
        }
        @Override public void actionPerformed(java.awt.event.ActionEvent e)
        {
            EltaBex pySim = EltaBex.getApp();

            final guiDialog dlg = new guiDialog(pySim.getMainFrame(), "EltaBex - Version 2020.3.0826", 1);
            guiPanel overlay = newCanvas(false);
            guiPanel contentPnl = new guiPanel();
            contentPnl.setBackground(new Color(0, 0, 0, 0));
            overlay.add(contentPnl);
            GridBagHelper gb = new GridBagHelper(contentPnl, true);
            gb.d_rowSpace = 0;

            gb.addRow(Intl.intl("Revision:  ") + "2020.3.0826", 0);
            addEmptyRow(gb);
            JLabel bgImage = new JLabel(PyroGuiUtil.loadEltaBexIcon("EltaBexLogo60.png"));
            gb.addRow(bgImage, 0);
            addEmptyRow(gb);

            gb.addRow(String.format(Intl.intl("EltaBex is a preprocessor for FDS %s and later."), Version.FDS_DESIGN), 0);
            addEmptyRow(gb);
            gb.addRow(Intl.intl("Developed by Thunderhead Engineering Consultants, Inc."), 0);
            gb.addRow(init(new guiURLLabel("http://www.simsoft.example")), 0);
            addEmptyRow(gb);
            String localizationCredit = Intl.intl("Localization Credit");
            // The credit row appears only when a translation replaces the key text.
            if (!localizationCredit.equals("Localization Credit")) {
                gb.addFilledRow(lbl(localizationCredit));
                addEmptyRow(gb);
            }
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            gb.addRow(String.format(Intl.intl("Copyright (c) 2002-%d All Rights Reserved."), thisYear), 0);
            gb.addFilledRow(lbl(EltaBex.getLicenseManager().getDescription()));
            addEmptyRow(gb);
            Runtime rt = Runtime.getRuntime();
            // Integer division by 1024 twice gives whole megabytes, for example 268435456 bytes
            // shows as 256; the "limit" line shows totalMemory and the "max" line maxMemory.
            String rtLbl = String.format(
                    Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit: %d MB\nJava Max Memory:   %d MB"),
                    rt.freeMemory() / 1024 / 1024, rt.totalMemory() / 1024 / 1024, rt.maxMemory() / 1024 / 1024
            );
            gb.addFilledRow(lbl(rtLbl));

            addEmptyRow(gb);
            gb.addTitle(Intl.intl("GPU Information"));
            addEmptyRow(gb);
            // The supplier asks the 3D view for OpenGL details only when the GPU panel needs them.
            Supplier<IRenderSurface.OpenGLInfo> getRenderInfo = () -> EltaBex.getApp().get3DView().getRenderComp().getOpenGLInfo();
            GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
            gb.addIdentRow(gpuPnl, 0, 1.0);
            addEmptyRow(gb);

            gb.addRow(new guiLabel(guiUtil.loadTeciIcon("teci_logo.png")), 0);
            
            dlg.getDialogPane().add(overlay, BorderLayout.CENTER);

            JButton ok = dlg.getButton(1);

            JButton legal = new JButton(Intl.intl("Disclaimer"));
            legal.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    String msg = "Simsoft makes no warranty, expressed or implied, to \nusers of EltaBex, and accepts no responsibility for its use. Users of EltaBex\nassume sole responsibility under Federal law for determining the appropriateness\nof its use in any particular application, for any conclusions drawn from the\nresults of its use, and for any actions taken or not taken as a result of\nanalyses performed using these tools.\n\nThe US Department of Commerce makes no warranty, expressed or \nimplied, to users of the Fire Dynamics Simulator (FDS), and accepts no \nresponsibility for its use. Users of FDS assume sole responsibility under\nFederal law for determining the appropriateness of its use in any \nparticular application; for any conclusions drawn from the results of \nits use; and for any actions taken or not taken as a result of analyses \nperformed using these tools.";
                    JOptionPane.showMessageDialog(
                        dlg,
                        msg,
                        Intl.intl("Disclaimer"),
                        JOptionPane.INFORMATION_MESSAGE
                    );
                }
            });
            JButton credits = new JButton(Intl.intl("Credits"));
            credits.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    String[] libs = new String[] {
                        "FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15", "JSON.simple v1.1.1"
                    };
                    
                    StringBuilder libStr = new StringBuilder(Intl.intl("EltaBex uses the following open source libraries:\n"));
                    for(String lib:libs)
                    {
                        libStr.append('\n');
                        libStr.append("        ");
                        libStr.append(lib);
                    }
                    
                    String msg = libStr.toString();
                    JOptionPane.showMessageDialog(
                        dlg, msg, Intl.intl("Credits"), JOptionPane.INFORMATION_MESSAGE
                    );
                }
            });

            // The buttons appear as Disclaimer, Credits, OK, and OK is made the default button for
            // Enter.
            dlg.setButtons(legal, credits, ok);

            //ok will be our default selection
            dlg.getRootPane().setDefaultButton(ok);
            dlg.pack(); //resize to match contents
            dlg.doModal();
        }
    }
    
    public NewAction getNewAction() {
        return d_newAction;
    }
    public OpenAction getOpenAction() {
        return d_openAction;
    }
    public SaveAction getSaveAction() {
        return d_saveAction;
    }
    public ScreenShotAction getScreenShotAction() {
        return d_screenShotAction;
    }
    public SaveAsAction getSaveAsAction() {
        return d_saveAsAction;
    }
    public ExportFDSFileAction getWriteFDSFileAction() {
        return d_writeFDSFileAction;
    }

    /**
     * Refreshes the backup settings when the model, the filename or the preferences change.
     */
    private class BackupEvtListener implements IEventObserver {
        @Override public void update(Events events) {
            if (events.getEvents(PyroMod.class)
                .hasChangedObjs(PyroMod.EVT_MODEL_CHANGED, PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_PREFS_CHANGED)) {
                EltaBex.this.updateBackup();
            }
        }
    }

    /**
     * Pushes the current filename (null for an unnamed model), the autosave switch and interval,
     * and the backup-on-open switch from preferences into the backup handler.
     */
    private void updateBackup() {
        TeciProps prefs = getPrefs();
        d_backup.setFilename(d_filename);
        d_backup.setAutosaveEnabled(prefs.getBoolean(PyroPrefs.PREF_USEAUTOSAVE));
        d_backup.setAutosavePeriod( PyroPrefs.getUnitDouble(PyroPrefs.PREF_AUTOSAVE_INTERVAL) );
        d_backup.setBackupEnabled(PyroPrefs.getBoolean(PyroPrefs.PREF_CREATE_BACKUP_ON_OPEN));
    }
}
