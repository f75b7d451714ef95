/*
 * Builds and runs the main window of a desktop modelling application on top of the shared
 * Application base class. The constructor wires one MerlinData model into the tree view, the 3D
 * model view, the toolbar, the menus and the window-title observer, then defers license checking,
 * update checks, material scanning, hotkey loading and the opening of a command-line file to the
 * Swing event thread. Static helpers reach the single running instance through getApp() to change
 * preferences and fire model events, build the right-click menu, and block or wake threads on the
 * instance's monitor. Quitting is routed through a UIHook operation that may prompt to save before
 * the base class shuts down.
 */
package merlin;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOp;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.OrientOnAction;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SelectReferencing;
import merlin.actions.SelectSubitems;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.CrashCatcher;
import melvotra.gui.DropDownButton;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ResourcePaths;
import melvotra.gui.Utils;
import melvotra.gui.guiAction;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMenu;
import melvotra.gui.guiToolBar;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.license3.LicensePrompt;
import melvotra.scene3d.gui.RenderPrefs;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;
import melvotra.util.TypedProp;
import melvotra.util.VersionUtil;

public class MerlinApp
  extends Application
{
  /**
   * The single model shared by every view and action; it is created once in the constructor and is
   * never replaced.
   */
  private final MerlinData d_data;
  /**
   * Colour settings loaded from d_props at startup and written back to it in savePreferences.
   */
  private final MerlinColors d_colorMgr;
  private final TreeView d_tv;
  private final ModelView d_mv;
  /**
   * Backs the recent-files submenu; it is loaded from d_props in the constructor and stored back
   * in the quit operation.
   */
  private final RecentFilesAction d_recentFilesAction;
  /**
   * Documentation search directories: the working root, "doc" and a relative results documentation
   * folder, tried in that order.
   */
  private final ResourcePaths d_docPaths;
  private final JToolBar d_toolbar;

  public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";
  /**
   * Never assigned in this class, so getFileChooser hands out a fresh chooser on each call.
   */
  private guiFileChooser d_fileChooser = null;
  /**
   * Native hooks implemented in the JNI library; they tell native code where the install folder
   * and extra resource folders are.
   */
  private static native void setNativeInstallDir(String dir);
  private static native void addNativeResourceDir(String dir);

  public MerlinApp(String[] cmdLineArgs)
  {
    super("Pathfinder", cmdLineArgs, 1);

    // Relative entries resolve against the directories the ResourcePaths helper is given, not
    // against this class.
    d_docPaths = new ResourcePaths(this, new String[]{"", "doc", "../Results/doc/Pathfinder"});

    final String[] eraPaths
      = new String[] {"../Results/lib",
                      "../melvotra/lib"};
    // Each folder is registered twice, once for Java resource lookup and once for native code, so
    // both sides search the same places.
    Stream.of(eraPaths).forEach(dir -> {
      getResourcePaths().addDir(dir);
      addNativeResourceDir(dir);
    });

    // Forces popup menus and tooltips to be heavyweight windows, which can overlap native
    // heavyweight components that lightweight popups would be hidden behind.
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
    // Tooltips stay up for 20000 ms, which is 20 seconds, before they are dismissed.
    ToolTipManager.sharedInstance().setDismissDelay(20000);

    final String version = String.format("%s %s", "2020.4.0902", Version.BITS);
    // The crash catcher is installed before the views and native pieces are built, so failures
    // later in startup pass through the crash handler.
    CrashCatcher.install("Pathfinder", version, CrashHandler.INSTANCE, 3, new Thread[0]);
    // A trailing backslash is appended, so native code receives a folder path that ends in a
    // separator.
    setNativeInstallDir(getInstallDir() + "\\");

    getMainFrame().setTitle(Version.BASE_TITLE);

    // Icons are loaded from the classpath; any failure, including a missing resource, is printed
    // and startup continues with the default icon.
    try {
       getMainFrame().setIconImages(
         Arrays.asList(
           ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_16x16.png")),
           ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_40x40.png"))
         )
       );
    } catch(Throwable t) {
      t.printStackTrace();
    }

    d_colorMgr = new MerlinColors();
    // Colour overrides come from the same property set that savePreferences stores them back into.
    d_colorMgr.load(d_props);

    d_data = new MerlinData(true);

    // Only an exact match with the English system name selects English units; a missing or
    // unrecognised preference falls back to SI.
    final String unitSystemPref = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
    if (unitSystemPref != null
     && unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
    {
      d_data.setInitialUnitSystem(EnglishUS.getInstance());
    }
    else
    {
      d_data.setInitialUnitSystem(SIUS.getInstance());
    }

    d_recentFilesAction = new RecentFilesAction(d_data);
    // The recent files list must be loaded before createMainMenuBar asks this action for its
    // submenu.
    d_recentFilesAction.init(d_props);
    
    d_toolbar = createMainToolbar();

    // The model view must exist before createMainMenuBar runs, because the View menu is taken from
    // it.
    d_mv = new ModelView(d_data, d_colorMgr);
    d_tv = new TreeView(d_data);

    // Always showing the horizontal scrollbar keeps long tree labels reachable when the left pane
    // is narrow.
    JScrollPane tvSP = new JScrollPane(d_tv);
    tvSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

    JPanel treePanel = new JPanel(new BorderLayout());
    treePanel.setName("MerlinApp.treePanel");
    JPanel northPanel = new JPanel(new BorderLayout());

    JPanel activeFloorPanel = new JPanel(new GridBagLayout());
    GridBagUtil.add(activeFloorPanel, new guiLabel(Intl.intl("Floor:")), 0, 0, 1, 1, 6, 6, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
    // The floor combo box sits in column 1 with horizontal weight 1, so it takes all extra width
    // while the label keeps its natural size.
    GridBagUtil.add(activeFloorPanel, new FloorComboBox(d_data), 1, 0, 1, 1, 6, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);


    JToolBar tbTree = new JToolBar(JToolBar.HORIZONTAL);

    tbTree.add(d_tv.getAutoExpandButton());
    tbTree.addSeparator();
    tbTree.add(d_tv.getCollapseAllButton());
    tbTree.add(d_tv.getExpandAllButton());
    tbTree.setFloatable(false);

    Utils.noToolBarFocus(tbTree);

    northPanel.add(activeFloorPanel, BorderLayout.NORTH);
    northPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
    northPanel.add(tbTree, BorderLayout.SOUTH);


    treePanel.add(northPanel, BorderLayout.NORTH);
    treePanel.add(tvSP, BorderLayout.CENTER);

    // The result is not kept here; createMainMenuBar installs the menu bar on the main frame
    // itself.
    createMainMenuBar();

    Component panel3d = d_mv.getMainPanel();
    final JFrame frm = getMainFrame();
    final Container pane = frm.getContentPane();

    JPanel panel3dCont = new JPanel(new BorderLayout());
    panel3dCont.setName("MerlinApp.panel3dCont");
    panel3dCont.add(panel3d, BorderLayout.CENTER);

    final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
    splitPane.setName("MerlinApp.splitPane");
    // The tree pane starts 200 pixels wide; the divider is 9 pixels thick.
    splitPane.setDividerLocation(200);
    splitPane.setDividerSize(9);

    pane.add(d_toolbar, BorderLayout.NORTH);
    pane.add(splitPane, BorderLayout.CENTER);

    // d_titleUpdater is an instance field initialiser, which runs right after the super
    // constructor, so it is already set here; from now on every model event recomputes the window
    // title.
    d_data.getEvents().addObserver(d_titleUpdater);

    // Deferred until after construction, so these steps run on the event thread once the frame
    // exists; the license check is first so an unlicensed start quits before any other work.
    SwingUtilities.invokeLater(() -> {
      checkLicense();
      
      // Calling the accessor makes sure the preference singleton exists before the version check
      // below reads preferences.
      MerlinPrefs.instance();

      VersionUtil.URLVersionSource versionSource
        = new VersionUtil.URLVersionSource("http://www.vendor.example/version.json", "Pathfinder");
      boolean checkVersionStartup = getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP);
      // The update prompt is skipped only when skipping is enabled and the newest published
      // version equals the version the user chose to skip; a newer release prompts again.
      boolean skipUpdate = getPrefs().getBoolean(MerlinPrefs.SKIP_UPDATE) && VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(PathfinderLM.getInstance()), versionSource).equals(getPrefs().getString(MerlinPrefs.SKIP_UPDATE_VERSION));
      if (checkVersionStartup && !skipUpdate)
      {
        CheckForUpdatesDlg dlg = null;
        // A failure to build the dialog is printed and leaves dlg null, so a broken connection
        // never blocks startup.
        try {
          dlg = new CheckForUpdatesDlg(this, true, versionSource);
        } catch(Exception e) {
          e.printStackTrace();
        }
        if (dlg != null && !dlg.isUpToDate() && dlg.isConnected())
        {
          // Only a return value of 1 stores the check-on-start checkbox; any other result leaves
          // the preference unchanged.
          final int doModal = dlg.doModal();
          if (doModal == 1)
            getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, dlg.isCheckOnStart());
        }
      }

      // Scans the material database under the model's write section; endWrite sits in finally so
      // the section is closed even when the scan throws.
      final AMerlinOp matdbOp = new AMerlinOp() {
        public void run(MerlinApp app, MerlinData md) {
          md.beginWrite();
          try {
            md.materials.scan();
            // The scan alters the model, so the modified flag is cleared and both events are
            // fired; this keeps a fresh start from showing as unsaved and lets views rebuild from
            // the reset model.
            md.modified = false;
            md.getEvents().changed(md, new Object[]{MerlinData.MODIFIED_CHANGED});
            md.getEvents().changed(md ,new Object[]{MerlinData.MODEL_RESET});
          }
          finally   {
            md.endWrite();
          }
        }
      };

      UIHook.run(null, String.format("Scanning material database"), matdbOp, 0);

      // Hotkeys are loaded only after the UI hooks and menus exist, so the saved bindings have
      // actions to attach to; saveKeyboardAccelerators writes them back with the same helper.
      KeyboardAcceleratorIO.loadHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));

      registerContextHooksToModelView(panel3dCont);

      // Process Command Line Args
      final File initFile = procArgs(cmdLineArgs);

      if (null != initFile) {
        final AMerlinOp op = new AMerlinOp() {
          @Override
          public void run(MerlinApp app, MerlinData md) {
            // Opening runs inside a UIHook operation, like the other model changes; the absolute
            // path is then stored as the open-directory preference.
            Open.open(MerlinApp.this, getData(), initFile.getPath());
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, initFile.getAbsolutePath());
          }
        };
        UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()), op, 0);
      }


      final AMerlinOp showIntelWarning = new AMerlinOp() {
        public void run(MerlinApp app, MerlinData md) {
          d_mv.showIntelWarning();
        }
      };
      // Queued with flag 1, unlike the operations above, which use 0.
      UIHook.run(null,  "Showing Intel warning", showIntelWarning, 1);
    });
  }

  /**
   * Static so preferences can be read before an application instance exists.
   */
  public static TeciProps loadAppPreferences() throws IOException {
    return Application.loadPreferences("Pathfinder");
  }

  public void saveKeyboardAccelerators() {
    KeyboardAcceleratorIO.exportHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
  }

  /**
   * Does nothing when the property is not defined; otherwise it removes it and fires two events,
   * first the property itself and then the general PREFS_CHANGED notice.
   */
  public static <T> void removePref(TypedProp<T> prop) {
    final TeciProps prefs = getApp().getPrefs();
    if (prefs.isDefined(prop)) {
      prefs.remove(prop);
      final MerlinData mod = getApp().getData();
      mod.getEvents().changed(mod, new Object[]{prop});
      mod.getEvents().changed(mod, new Object[]{MerlinData.PREFS_CHANGED});
    }
  }

  /**
   * A value equal to the current one, by Objects.equals and so including two nulls, returns early
   * and fires no events; otherwise the same two events as removePref follow the write.
   */
  public static <T> void setPref(TypedProp<T> prop, T val) {
    final TeciProps prefs = getApp().getPrefs();
    final T existing = prefs.get(prop);
    if (Objects.equals(val, existing)) {
      return;
    }
    MerlinPrefs.set(prop, val);
    final MerlinData mod = getApp().getData();
    mod.getEvents().changed(mod, new Object[]{prop});
    mod.getEvents().changed(mod, new Object[]{MerlinData.PREFS_CHANGED});
  }

  /**
   * Copies every entry of srcPrefs into the live preferences; keys absent from srcPrefs are left
   * as they are. A per-property event fires only for changed keys that match a public static
   * MerlinPrefs property, and one PREFS_CHANGED event fires if anything changed at all.
   */
  public static void setPrefs(final TeciProps srcPrefs) {
    // An identity map, so a source key matches a declared property only when it is the very same
    // key object, not merely an equal one.
    final Map<Object, IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
    for (final IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class)) {
      keyPropMap.put(prop.key, prop);
    }
    final MerlinData mod = getApp().getData();
    final TeciProps prefs = getApp().getPrefs();
    boolean modified = false;
    for (final Map.Entry<Object, Object> entry : srcPrefs.entrySet()) {
      // put returns the previous value, or null when the key was new, so adding a new key with a
      // non-null value counts as a change.
      final Object existing = prefs.put(entry.getKey(), entry.getValue());
      if (!Objects.equals(existing, entry.getValue())) {
        modified = true;
        final IPropertySet.Prop<?> prop = keyPropMap.get(entry.getKey());
        if (prop != null) {
          mod.getEvents().changed(mod, new Object[]{prop});
        }
      }
    }
    if (modified) {
      mod.getEvents().changed(mod, new Object[]{MerlinData.PREFS_CHANGED});
    }
  }


  /**
   * True only when the folder holds both one of the listed results executables, with name case
   * ignored, and an entry named lib; either one alone gives a count of 1 and returns false.
   */
  public boolean isInstallFolder(File folder)
  {
    File[] files = folder.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read.
    if (files == null) {
      return false;
    }

    int found = 0;

    if (Stream.of(files).anyMatch(f
      -> f.getName().equalsIgnoreCase("PathfinderResults.exe")
      || f.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
      || f.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
      || f.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe")
      || f.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe")
      )){
      ++found;
    }

    if (Stream.of(files).anyMatch(f
      -> f.getName().equalsIgnoreCase("lib"))) {
      ++found;
    }

    return found == 2;
  }

  @Override
  protected void loadSafeModeProps(TeciProps props) {
    // The base safe-mode settings are loaded first, so the render values set below override them.
    super.loadSafeModeProps(props);

    props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
    props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);

    // 32L shifted left by 20 is 33,554,432.
    props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 32L << 20);

    RenderPrefs.loadSafeModeProps(props);
  }

  /**
   * If the first attempt at the JNI library fails for any reason, jawt is loaded and the JNI
   * library is tried once more; a second failure is not caught.
   */
  protected void loadLibraries() {
    loadLib("FreeImage");
    try {
      loadLib("Pathfinder_jni");
    } catch(Throwable t) {
      loadLib("jawt");
      loadLib("Pathfinder_jni");
    }
  }

  /**
   * Any throwable while starting or activating the license exits the process with status -1.
   * Otherwise an authorized license saves preferences and may prompt for renewal, and an
   * unauthorized one quits without a chance to cancel.
   */
  private void checkLicense() {
    PathfinderLM licenseMgr = null;
    try {
    licenseMgr = PathfinderLM.getInstance();
    assert licenseMgr != null;

    // A false result opens the activation dialog; authorization is read again afterwards, so a
    // successful activation still lets startup continue.
    boolean status = licenseMgr.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);

    System.out.println(licenseMgr.getDescription());

    if (!status)
    {
      ActivationDlg rlmdlg = new ActivationDlg(getMainFrame(), licenseMgr);
      rlmdlg.doModal();
    }
    } catch(Throwable everything) {
      everything.printStackTrace();
      System.exit(-1);
    }

    if (licenseMgr != null && licenseMgr.isAuthorized())
    {
      MerlinPrefs.save();
      super.savePreferences();
      LicensePrompt.checkRenewPrompt(getActiveFrame(), licenseMgr, "Pathfinder","www.vendor.example/pathfinder", null, License.UI_HOOK, 30, null);
    }
    else
    {
      quit(false);
    }
  }

  /**
   * True whenever the fp system property is defined, whatever its value, including an empty one.
   */
  public static boolean isFP()
  {
    if (System.getProperty("fp") != null)
      return true;

    return false;
  }

  /**
   * Walks the arguments in order. "-sz800x600" sizes the active frame to 800 by 600 and centres
   * it; the first non-dash argument naming a readable existing file becomes the file to open; any
   * later non-dash argument, or any other dash argument, is printed as unused. A non-dash path
   * that does not exist or cannot be read is dropped silently.
   */
  public File procArgs(String[] args)
  {
    File initFile = null;

    for(String arg : args)
    {
      if (arg.length() >= 3 && arg.substring(0, 3).equals("-sz"))
      {
        try
        {
          // The text after "-sz" is split on the letter x, giving width then height.
          String[] sz = arg.substring(3, arg.length()).split("x");
          getActiveFrame().setSize(Integer.parseInt(sz[0]),
                                   Integer.parseInt(sz[1]));
          getActiveFrame().setLocationRelativeTo(null);
        }
        catch(NumberFormatException t)
        {
          t.printStackTrace();
        }
      }
      else if (initFile == null && false == arg.startsWith("-"))
      {
        File f = new File(arg);
        if (f.exists() && f.canRead())
          initFile = f;
      }
      else
      {
        System.out.println("Unused Parameter: " + arg);
      }
    }

    return initFile;
  }

  /**
   * Returns the stored chooser if there is one, otherwise a new instance on each call, so settings
   * on a returned new chooser do not carry over to the next call.
   */
  public guiFileChooser getFileChooser()
  {
    if (d_fileChooser == null)
      return new guiFileChooser();
    return d_fileChooser;
  }

  public JMenuBar createMenuBar()
  {
    return new JMenuBar();
  }

  private final TitleUpdater d_titleUpdater = new TitleUpdater();
  /**
   * Rebuilds the title on every model event from the file name and the modified flag. For a file
   * name "dir\\a.txt" with unsaved changes, the suffix becomes " - *a.txt".
   */
  private class TitleUpdater implements IEventObserver
  {
    @Override
    public void update(Events e)
    {
      String filename = d_data.filename;
      // A null name, or the literal text "null", shows as "untitled".
      if (filename == null || filename.compareTo("null") == 0)
        filename = "untitled";
      else
      {
        // The scan starts one before the last character, so a trailing backslash is not treated as
        // the separator; without any backslash the whole name is kept.
        for(int i = filename.length() - 2; i >= 0; i--)
        {
          if (filename.charAt(i) == '\\')
          {
            filename = filename.substring(i + 1);
            break;
          }
        }
      }

      if (d_data.modified)
        filename = "*" + filename;
      filename = " - " + filename;

      getMainFrame().setTitle(Version.BASE_TITLE + filename);
    }
  }

  /**
   * Builds the File, Edit, Model, Simulation, Results and Help menus from static UI hooks, takes
   * the View menu from the model view, sets the bar on the main frame and binds the three
   * crash-test keystrokes.
   */
  private JMenuBar createMainMenuBar()
  {
    JMenuBar menuBar = super.createMenuBar();

    JMenu fileMenu = new guiMenu(Intl.intl("&File"));
    fileMenu.add(New.UI_HOOK.getMenuItem());
    fileMenu.add(Open.UI_HOOK.getMenuItem());
    fileMenu.addSeparator();
    fileMenu.add(Save.UI_HOOK.getMenuItem());
    fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
    fileMenu.addSeparator();
    fileMenu.add(EditPreferences.UI_HOOK.getMenuItem());
    fileMenu.addSeparator();
    fileMenu.add(WriteMesh.UI_HOOK.getMenuItem());
    fileMenu.add(WriteViews.UI_HOOK.getMenuItem());
    fileMenu.add(WriteVis.UI_HOOK.getMenuItem());
    // Extra export, JSON editing and result-file items appear only in development mode.
    if (isDev())
      fileMenu.add(ExportObj.UI_HOOK.getMenuItem());
    fileMenu.addSeparator();
    fileMenu.add(Import.UI_HOOK.getMenuItem());
    fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
    fileMenu.addSeparator();
    fileMenu.add(d_recentFilesAction.getMenu());
    fileMenu.addSeparator();
    fileMenu.add(Exit.UI_HOOK.getMenuItem());

    JMenu editMenu = new guiMenu(Intl.intl("&Edit"));
    editMenu.add(Undo.UI_HOOK_UNDO.getMenuItem());
    editMenu.add(Undo.UI_HOOK_REDO.getMenuItem());
    editMenu.addSeparator();
    editMenu.add(Copy.UI_HOOK.getMenuItem());
    editMenu.add(Paste.UI_HOOK.getMenuItem());
    editMenu.addSeparator();
    editMenu.add(Delete.UI_HOOK.getMenuItem());
    editMenu.addSeparator();
    editMenu.add(FindAction.UI_HOOK.getMenuItem());
    editMenu.add(Hide.UI_HOOK.getMenuItem());
    editMenu.add(Show.UI_HOOK.getMenuItem());
    editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
    editMenu.add(ShowAll.UI_HOOK.getMenuItem());

    JMenu modelMenu = new guiMenu(Intl.intl("&Model"));
    modelMenu.add(NewGroup.MENU_HOOK.getMenuItem());
    modelMenu.addSeparator();
    modelMenu.add(EditObjects.UI_HOOK_LIBRARIES.getMenuItem());
    modelMenu.add(ManageMaterials.UI_HOOK.getMenuItem());
    modelMenu.addSeparator();
    modelMenu.add(GenerateModelFromBIM.UI_HOOK_GLOBAL);
    modelMenu.addSeparator();
    modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
    modelMenu.add(EditObjects.UI_HOOK_PROFILE.getMenuItem());
    modelMenu.add(EditObjects.UI_HOOK_VEHICLE_SHAPE.getMenuItem());
    modelMenu.add(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM.getMenuItem());
    modelMenu.add(NewBehavior.MENU_HOOK.getMenuItem());
    modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
    modelMenu.add(EditObjects.UI_HOOK_OCC_GROUP_TYPES.getMenuItem());
    modelMenu.add(CreateElevator.UI_HOOK.getMenuItem());
    modelMenu.add(NewViewFromCamera.MENU_HOOK.getMenuItem());
    if (isDev()) {
      modelMenu.add(EditJsonObjs.UI_HOOK.getMenuItem());
    }
    // The script editor appears only when the ex_enable_scripting system property is defined,
    // whatever its value.
    if (null != System.getProperty("ex_enable_scripting"))
      modelMenu.add(EditCustomScripts.UI_HOOK.getMenuItem());
    modelMenu.addSeparator();
    modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
    modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());

    JMenu simulationMenu = new guiMenu(Intl.intl("&Simulation"));
    simulationMenu.add(EditSimParams.UI_HOOK.getMenuItem());
    simulationMenu.addSeparator();
    simulationMenu.add(RunInferno.UI_HOOK_RUN.getMenuItem());
    simulationMenu.add(RunInferno.UI_HOOK_DEBUG.getMenuItem());
    simulationMenu.add(ResumeInferno.UI_HOOK.getMenuItem());

    JMenu resultsMenu = new guiMenu(Intl.intl("&Results"));
    resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
    resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
    resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
    resultsMenu.add(TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES.getMenuItem());
    resultsMenu.add(ShowFile.SHOW_SUMMARY_HOOK.getMenuItem());
    if (isDev()) {
      resultsMenu.add(ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem());
      resultsMenu.add(ShowFile.SHOW_REPORT_HOOK.getMenuItem());
    }

    JMenu viewMenu = d_mv.getMainMenu();

    JMenu helpMenu = createHelpMenu();

    menuBar.add(fileMenu);
    menuBar.add(editMenu);
    menuBar.add(modelMenu);
    menuBar.add(viewMenu);
    menuBar.add(simulationMenu);
    menuBar.add(resultsMenu);
    menuBar.add(helpMenu);

    final JFrame frame = getMainFrame();
    // Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the root pane, so each keystroke works
    // wherever focus is inside the frame; each action object doubles as its own action-map key.
    frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER);
    frame.getRootPane().getActionMap().put(AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER);
    frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
    frame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);
    frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
    frame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);

    frame.setJMenuBar(menuBar);

    return menuBar;
  }

  //This guy runs on the awt thread - allows us to crash the AWT
  public static final KeyStroke AWT_CRASH_ACCEL
    = KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);

  /**
   * One shared instance serves as both the action-map key and the action bound to AWT_CRASH_ACCEL.
   */
  private static final AWTCrashAction AWT_CRASH_PATHFINDER = new AWTCrashAction();

  private static class AWTCrashAction extends guiAction {
    public AWTCrashAction() {
      super("x_x");
    }
    public void actionPerformed(ActionEvent e) {
      throw new RuntimeException();
    }
  }

  //This guy runs as a UIHook - allows us to crash inside a UIHook
  public static final KeyStroke WORKER_CRASH_ACCEL
    = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
  private static class WorkerCrashAction extends AMerlinOp {
    /**
     * Built in a static initialiser when the class is first used, which is when createMainMenuBar
     * binds it.
     */
    private static final UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");
    public void run(MerlinApp app, MerlinData md) {
      throw new RuntimeException();
    }
  }

  //Same as above, but the UIHook is run with flag 1
  public static final KeyStroke WORKER_AWT_CRASH_ACCEL
    = KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);
  private static class WorkerAWTCrashAction extends AMerlinOp {
    private static final UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test", 1);
    public void run(MerlinApp app, MerlinData md) {
      throw new RuntimeException();
    }
  }

  public ResourcePaths getDocPaths() {
    return d_docPaths;
  }

  public JMenu createHelpMenu()
  {
    // Takes the first six characters and turns dots into dashes, so a version text like
    // "1234.5.678" gives "1234-5" for the documentation paths.
    final String urlVerSlug = "2020.4.0902".substring(0, 6).replace('.', '-');

    final UIHook[] docLinks = new UIHook[]{
      new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, String.format("https://support.vendor.example/docs/pathfinder/%s/user-manual/", urlVerSlug)), Intl.intl("Pathfinder User &Manual"), null, 64),
      new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, String.format("https://support.vendor.example/docs/pathfinder/%s/results-user-manual/", urlVerSlug)), Intl.intl("&Results User Manual"), null, 64),
      new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, String.format("https://support.vendor.example/docs/pathfinder/%s/technical-reference-manual/", urlVerSlug)), Intl.intl("&Technical Reference"), null, 64),
      new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, String.format("https://support.vendor.example/docs/pathfinder/%s/verification-validation/", urlVerSlug)), Intl.intl("&Verification and Validation"), null, 64),
      new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "https://support.vendor.example/pathfinder/"), Intl.intl("More Help &Online"), null, 64)
    };

    // Each link's short description is set to its first target, so the item's description shows
    // the address it opens; a link with no targets is left unchanged.
    for(final UIHook obj : docLinks) {
      final MerlinOp op = obj.getMerOp();
      if (op instanceof OpenExternalLinkAction) {
        final Collection<String> targets = ((OpenExternalLinkAction) op).getTargets();
        if (!targets.isEmpty()) {
          final String urlTarget = targets.iterator().next();
          obj.setShortDesc(urlTarget);
        }
      }
    }

    guiMenu helpMenu = new guiMenu(Intl.intl("&Help"));
    for(final UIHook obj : docLinks) {
      helpMenu.add(obj.getMenuItem());
    }

    helpMenu.addSeparator();
    helpMenu.add(License.UI_HOOK.getMenuItem());
    helpMenu.add(CheckForUpdatesAction.UI_HOOK.getMenuItem());
    helpMenu.addSeparator();
    helpMenu.add(SaveOutputLogAction.UI_HOOK.getMenuItem());
    helpMenu.add(AboutAction.UI_HOOK.getMenuItem());
    return helpMenu;
  }

  /**
   * The toolbar shares its UIHook actions with the menus, so enabling or disabling an action
   * affects both places.
   */
  private JToolBar createMainToolbar()
  {
    JToolBar toolbar = new guiToolBar();

    toolbar.setFloatable(false);

    toolbar.add(New.UI_HOOK);
    toolbar.add(Open.UI_HOOK);
    toolbar.add(Save.UI_HOOK);
    toolbar.add(Import.UI_HOOK);

    toolbar.addSeparator();
    toolbar.add(Undo.UI_HOOK_UNDO);
    toolbar.add(Undo.UI_HOOK_REDO);
    toolbar.add(Delete.UI_HOOK);
    toolbar.addSeparator();

    guiUtil.addMEToolbarItems(toolbar, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
    toolbar.addSeparator();
    toolbar.add(RunInferno.UI_HOOK_RUN);

    // The three time-history plot actions are grouped under one drop-down button whose text is
    // hidden.
    DropDownButton timeHistoryBtn = new DropDownButton(new Action[] {TimeHistoryPlots.UI_HOOK_ROOM_USAGE, TimeHistoryPlots.UI_HOOK_DOOR_FLOW, TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES});
    timeHistoryBtn.setHideActionText(true);
    toolbar.add(timeHistoryBtn);
    toolbar.add(Behemoth.UI_HOOK);

    Utils.noToolBarFocus(toolbar);
    // A zero minimum size lets the layout shrink the toolbar below its preferred width instead of
    // forcing the frame wider.
    toolbar.setMinimumSize(new Dimension(0, 0));

    return toolbar;
  }

  /**
   * Disabled hooks are left out of the popup entirely rather than shown greyed.
   */
  private static void addHook(final List<UIHook> hooks, final UIHook hook) {
    if (hook.isEnabled()) hooks.add(hook);
  }

  /**
   * A null entry marks a separator; one is added only after a real hook, so an empty list or a run
   * of empty sections never gives a leading or doubled separator.
   */
  private static void addSeparatorHook(final List<UIHook> hooks) {
    if (hooks.size() > 0 && hooks.get(hooks.size() - 1) != null)
      hooks.add(null);
  }

  /**
   * Nulls at the first or last position are skipped, so a list ending in a separator marker, such
   * as [A, null], gives a menu with A only.
   */
  private static JPopupMenu generateContextMenu(final List<UIHook> hooks) {
    final JPopupMenu ctxMenu = new JPopupMenu();
    for(int m = 0; m < hooks.size(); ++m) {
      final UIHook hook = hooks.get(m);
      if (hook != null)
        ctxMenu.add(hook);
      else if (m > 0 && m < hooks.size() - 1)
        ctxMenu.addSeparator();
    }
    return ctxMenu;
  }

  /**
   * Builds a fresh popup on each call from the hooks that are enabled at that moment, in fixed
   * sections split by separators.
   */
  public static JPopupMenu getContextMenu()
  {
    final List<UIHook> hooks = new ArrayList<>();

    addHook(hooks, EnableAction.UI_ENABLE_HOOK);
    addHook(hooks, EnableAction.UI_DISABLE_HOOK);
    addHook(hooks, IgnoreImportedGeom.UI_HOOK);
    addHook(hooks, AddBackgroundQuad.UI_HOOK);
    addHook(hooks, SelectSubitems.UI_HOOK);
    addHook(hooks, SelectInvalidObjs.CRITICAL_HOOK);
    addHook(hooks, SelectInvalidObjs.MODERATE_HOOK);
    addHook(hooks, SelectConflictingComps.UI_HOOK);
    addHook(hooks, SelectReferencing.UI_HOOK);
    addHook(hooks, SelectCustomOccs.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, NewBehavior.CONTEXT_HOOK);
    addHook(hooks, NewObject.UI_HOOK_PROFILE);
    addHook(hooks, NewObject.UI_HOOK_VEHICLE_SHAPE);
    addHook(hooks, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
    addHook(hooks, NewObject.UI_HOOK_OCCGROUP_TYPE);
    addHook(hooks, NewViewFromCamera.CONTEXT_HOOK);
    addHook(hooks, SetActiveFloor.UI_HOOK);
    addHook(hooks, NewGroup.CONTEXT_HOOK);
    addHook(hooks, ChangeGroupAction.UI_HOOK);
    addHook(hooks, Delete.UI_HOOK);
    addHook(hooks, RenameAction.UI_HOOK);
    addHook(hooks, SortAlphaAction.UI_HOOK);
    addHook(hooks, SortByFloor.UI_HOOK);
    addHook(hooks, NewAgentSeeds.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, Copy.UI_HOOK);
    addHook(hooks, Paste.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, ShowView.CONTEXT_HOOK);
    addHook(hooks, CaptureCamera.CONTEXT_HOOK);
    addHook(hooks, SelectOccupants.UI_HOOK);
    addHook(hooks, SelectConnectedComps.UI_HOOK);
    addHook(hooks, AddOccupants.UI_HOOK);
    addHook(hooks, AddOccupantSourceAction.UI_HOOK);
    addHook(hooks, ReducePopulation.UI_HOOK);
    addHook(hooks, RandomizeOccPositions.UI_HOOK);
    addHook(hooks, CreateSingleGroupAction.UI_HOOK);
    addHook(hooks, CreateGroupsAction.UI_HOOK);
    addHook(hooks, SelectByColor.UI_HOOK);
    addHook(hooks, SelectByMaterial.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, GenerateModelFromBIM.UI_HOOK_CONTEXT);
    addHook(hooks, CreateElevator.UI_HOOK);
    addHook(hooks, MakeDoorsOneway.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, MergeGeom.UI_HOOK);
    addHook(hooks, SeparateGeom.UI_HOOK);
    addHook(hooks, CloseGapsAction.UI_HOOK);
    addHook(hooks, CleanupRooms.UI_HOOK);
    addHook(hooks, SetZAction.UI_HOOK);
    addHook(hooks, OrientOnAction.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, Hide.UI_HOOK);
    addHook(hooks, Show.UI_HOOK);
    addHook(hooks, FilterVisible.UI_HOOK);
    addHook(hooks, ShowAll.UI_HOOK);
    addSeparatorHook(hooks);
    addHook(hooks, EditProps.UI_HOOK);

    return generateContextMenu(hooks);
  }

  /**
   * Registers the context hooks on the given panel; the list adds the new-floor and
   * show-all-floors hooks, which the popup from getContextMenu does not contain.
   */
  public void registerContextHooksToModelView(final JPanel comp) {
    Stream.of(new UIHook[] {
      EnableAction.UI_ENABLE_HOOK,
      EnableAction.UI_DISABLE_HOOK,
      IgnoreImportedGeom.UI_HOOK,
      AddBackgroundQuad.UI_HOOK,
      SelectSubitems.UI_HOOK,
      SelectInvalidObjs.CRITICAL_HOOK,
      SelectInvalidObjs.MODERATE_HOOK,
      SelectConflictingComps.UI_HOOK,
      SelectReferencing.UI_HOOK,
      SelectCustomOccs.UI_HOOK,
      NewBehavior.CONTEXT_HOOK,
      NewObject.UI_HOOK_PROFILE,
      NewObject.UI_HOOK_VEHICLE_SHAPE,
      NewObject.UI_HOOK_ASSISTED_EVAC_TEAM,
      NewObject.UI_HOOK_OCCGROUP_TYPE,
      NewViewFromCamera.CONTEXT_HOOK,
      SetActiveFloor.UI_HOOK,
      NewGroup.CONTEXT_HOOK,
      ChangeGroupAction.UI_HOOK,
      Delete.UI_HOOK,
      RenameAction.UI_HOOK,
      SortAlphaAction.UI_HOOK,
      SortByFloor.UI_HOOK,
      NewAgentSeeds.UI_HOOK,
      ShowView.CONTEXT_HOOK,
      CaptureCamera.CONTEXT_HOOK,
      SelectOccupants.UI_HOOK,
      AddOccupants.UI_HOOK,
      AddOccupantSourceAction.UI_HOOK,
      ReducePopulation.UI_HOOK,
      RandomizeOccPositions.UI_HOOK,
      CreateSingleGroupAction.UI_HOOK,
      CreateGroupsAction.UI_HOOK,
      SelectByColor.UI_HOOK,
      SelectByMaterial.UI_HOOK,
      GenerateModelFromBIM.UI_HOOK_CONTEXT,
      CreateElevator.UI_HOOK,
      MakeDoorsOneway.UI_HOOK,
      MergeGeom.UI_HOOK,
      SeparateGeom.UI_HOOK,
      CloseGapsAction.UI_HOOK,
      CleanupRooms.UI_HOOK,
      SetZAction.UI_HOOK,
      OrientOnAction.UI_HOOK,
      Hide.UI_HOOK,
      Show.UI_HOOK,
      FilterVisible.UI_HOOK,
      ShowAll.UI_HOOK,
      EditProps.UI_HOOK,
      NewFloor.UI_HOOK,
      ShowAllFloors.UI_HOOK,
      SelectConnectedComps.UI_HOOK
    }).forEach(hook -> hook.registerUIComponent(comp));
  }


  /**
   * Errors and unchecked exceptions are rethrown as they are. A checked exception is first
   * unwrapped to its innermost cause, so an IOException wrapping another exception is thrown as a
   * RuntimeException around that inner exception.
   */
  public static void crash(Throwable t) {
    if (t instanceof Error) {
      throw (Error)t;
    } else if (t instanceof RuntimeException) {
      throw (RuntimeException)t;
    } else {
      while(t.getCause() != null)
        t = t.getCause();
      throw new RuntimeException(t);
    }
  }

  /**
   * Returns null when the running application is not a MerlinApp.
   */
  public static MerlinApp getApp() {
    final Application app = Application.getApp();
    return (app instanceof MerlinApp) ? (MerlinApp) app : null;
  }

  /**
   * Blocks the caller on the application instance's monitor until notifyAwaiting is called; it
   * returns true after a wake-up and false after an interrupt. Both methods need a running
   * MerlinApp, because they lock the object getApp returns.
   */
  public static boolean waitOn() {
    synchronized(MerlinApp.getApp()) {
      try {
        MerlinApp.getApp().wait();
        return true;
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return false;
    }
  }
  public static void notifyAwaiting() {
    synchronized(MerlinApp.getApp()) {
      MerlinApp.getApp().notifyAll();
    }
  }

  public MerlinData getData()
  { return d_data; }

  public ModelView getModelView()
  { return d_mv; }

  public TreeView getTreeView()
  { return d_tv; }

  /**
   * Builds the operation that quit runs. Running simulations are reported first; when cancelling
   * is allowed, anything other than OK stops the quit before recent files are stored.
   */
  public AMerlinOp getQuitOp(final boolean allowCancel)
  {
    return new AMerlinOp()
    {
      public void run(MerlinApp app, MerlinData md)
      {
        // COUNT holds the number of simulations that are currently running.
        int numSims = RunInferno.COUNT.get();
        if (numSims > 0) {
          if (allowCancel == false) {
            final String msg = String.format(Intl.intl("%d simulation(s) will terminate."), numSims);
            JOptionPane.showMessageDialog(getMainFrame(), msg, Intl.intl("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
          } else {
            int sel = JOptionPane.showConfirmDialog(getMainFrame(),
                    String.format(Intl.intl("Exit and terminate %d simulation(s)?"), numSims),
                    Intl.intl("Simulation(s) in Progress"),
                    JOptionPane.OK_CANCEL_OPTION);
            if (sel != JOptionPane.YES_OPTION && allowCancel) {
              return;
            }
          }
        }

        d_recentFilesAction.store(d_props);

        // A quit that cannot be cancelled proceeds even when the user cancels or the save fails; a
        // cancellable one proceeds only when promptSaveIfModified returns true.
        if (promptSaveIfModified() || allowCancel == false)
        {
          // Runs through md.ui; the license is released before the base class quits.
          // MerlinApp.super.quit calls the base method directly, because calling quit here would
          // re-enter the override and queue another quit operation.
          md.ui(() -> {
                PathfinderLM.getInstance().closeLM();
                MerlinApp.super.quit(allowCancel);
          });
        }
      }
    };
  }

  /**
   * Routes every quit, including the one from a failed license check, through the quit operation
   * run by UIHook with flag 2.
   */
  @Override
  public void quit(boolean allowCancel)
  {
    AMerlinOp op = getQuitOp(allowCancel);
    UIHook.run(null, "quit", op, 2);
  }

  /**
   * Returns true when the caller may go on: the model was unmodified, the user chose No, or Yes
   * was chosen and the save succeeded. Cancel, closing the dialog or any other result returns
   * false.
   */
  public boolean promptSaveIfModified()
  {
    if (d_data.modified)
    {
      final String msg = Intl.intl("Save changes to current model?");
      final String title = Intl.intl("Save Changes");
      final int opts = JOptionPane.YES_NO_CANCEL_OPTION;
      final int result = JOptionPane.showConfirmDialog(getActiveFrame(), msg, title, opts);
      switch(result)
      {
        case JOptionPane.YES_OPTION:
          return Save.saveToFile(this, d_data, false);

        case JOptionPane.NO_OPTION:
          return true;

        case JOptionPane.CANCEL_OPTION:
        case JOptionPane.CLOSED_OPTION:
        default:
          return false;
      }
    }

    return true;
  }

  /**
   * Writes the MerlinPrefs values, the model view settings, the unit system name that the
   * constructor reads at the next start and the colours, then calls the base class.
   */
  @Override
  public void savePreferences()
  {
    MerlinPrefs.save();
    d_mv.savePreferences();
    getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
    d_colorMgr.store(d_props);
    super.savePreferences();
  }

  public UnitSystem getUnitSystem()
  { return d_data.getUnitSystem(); }

  public MerlinColors getColorManager()
  { return d_colorMgr; }
}
