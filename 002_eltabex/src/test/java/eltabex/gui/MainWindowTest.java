/*
 * Builds the main window once for the whole class, on the Swing event thread: the tree view, view
 * modes, menu bar and toolbar, then the saved keyboard shortcuts. A JavaScript plugin file is
 * written into the install folder before the toolbar is made, and removed after all tests. The
 * application, its model, menu bar and toolbar sit in static fields that every test shares, so
 * objects added by one test stay in the model for later ones. Tests reach private import and
 * export methods by reflection. answeringDialogs runs a watcher thread that records dialog titles
 * and accepts or disposes each dialog, so modal calls return.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.View;
import eltabex.domain.view.ViewMode;
import eltabex.gui.actions.Actions;
import eltabex.gui.actions.ImportAction;
import eltabex.gui.actions.PyroActionMap;
import eltabex.gui.actions.UnitsAction;
import eltabex.io.ImportFDSFile;
import eltabex.io.fds.INIWriter;
import eltabex.treeview.PyroTreeModel;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;
import melvotra.geometry.AABox;
import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.io.KeyboardAcceleratorIO;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;

/**
 * The program's start behind its licence check (which showApp holds): the model tree, the
 * model view, the menus and the toolbar are built as showApp builds them; then the jobs run from
 * the program's own actions: delete and undo, STL, Smokeview .ini and CAD import, the units switch,
 * shortcuts, plugins, preferences, saving a viewpoint, views and floors export, libraries, find and
 * copy/paste between models.
 */
class MainWindowTest {

    static EltaBex app;
    static PyroMod mod;
    /**
     * Reassigned by saveViewpointKeepsTheCameraOfTheDefaultViewOutOfTheTree, because saving a
     * camera replaces the frame's menu bar; the other fields are set only in window().
     */
    static JMenuBar bar;
    static JToolBar toolbar;
    /**
     * Kept so removePlugin can delete the script and its folder after the last test.
     */
    static File plugin;

    @BeforeAll
    static void window() throws Exception {
        app = new EltaBex(false);
        mod = app.getMediator();
        // a plugin script in the install folder becomes a toolbar action
        plugin = new File(app.getInstallDir(), "plugins/test-plugin.js");
        // mkdirs makes the plugins folder if it is missing; removePlugin later deletes the file
        // first, because File.delete removes a directory only when it is empty.
        plugin.getParentFile().mkdirs();
        // The script writes the name of the model's obstruction group into a system property, so
        // pluginScriptIsAToolbarActionThatRuns can tell that it ran with the app's model bound as
        // "model".
        Files.writeString(plugin.toPath(), "var name = 'Test Plugin'; function run() { java.lang.System.setProperty('plugin.ran', model.getObstructions().getName()); }");
        // Found with getDeclaredMethod and made accessible so the test can build the toolbar the
        // same way the program does.
        Method tb = EltaBex.class.getDeclaredMethod("createToolbar");
        tb.setAccessible(true);
        // invokeAndWait blocks until the components exist, so every static field is set before any
        // test starts.
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            bar = app.nowCreateMenuBar();
            try {
                toolbar = (JToolBar) tb.invoke(app);
            } catch (ReflectiveOperationException e) {
                // The Runnable passed to invokeAndWait cannot throw checked exceptions, so a
                // reflection failure is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
        // Runs after the menus and toolbar exist, so the loaded shortcuts have actions to attach
        // to.
        KeyboardAcceleratorIO.loadHotKeys(new PyroActionMap.PyroShortcutIOHelper(app));
    }

    @AfterAll
    static void removePlugin() {
        plugin.delete();
        plugin.getParentFile().delete();
    }

    /** Runs job on this thread while the dialogs it opens are closed, those titled accept by their default button; gives their titles. */
    static List<String> answeringDialogs(String accept, Callable job) throws Exception {
        // With awaited null, every dialog is handled from the first poll on.
        return answeringDialogs(accept, null, job);
    }

    /** As above, but no dialog is closed before one titled awaited has shown. */
    static List<String> answeringDialogs(String accept, String awaited, Callable job) throws Exception {
        // Synchronized, because the watcher thread adds to these lists while the job runs on the
        // calling thread.
        List<String> titles = Collections.synchronizedList(new ArrayList<>());
        List<Window> seen = Collections.synchronizedList(new ArrayList<>());
        Thread answer = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // The watcher polls every 200 ms and looks only at JDialogs that are currently
                // showing.
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()) {
                        JDialog d = (JDialog) w;
                        // A dialog open across many polls counts as "first" only once, so its
                        // title is recorded once and it is clicked at most once.
                        boolean first = !seen.contains(d);
                        if (first) {
                            seen.add(d);
                            titles.add(d.getTitle());
                        }
                        // Until a dialog titled awaited has shown, nothing is touched; for example
                        // cadImport waits for "File Error" before closing anything.
                        if (awaited != null && !titles.contains(awaited))
                            continue;
                        JButton ok = d.getRootPane().getDefaultButton();
                        // The dialog is accepted only on first sight, only if its title equals
                        // accept, and only if it has a default button. Any other title is disposed
                        // on every poll. A dialog titled accept that has no default button is left
                        // open. With accept "", every titled dialog is disposed.
                        boolean click = first && d.getTitle().equals(accept) && ok != null;
                        // The click or dispose is posted to the event thread, since the watcher is
                        // not allowed to touch Swing directly.
                        SwingUtilities.invokeLater(() -> { if (click) ok.doClick(); else if (!d.getTitle().equals(accept)) d.dispose(); });
                    }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the interrupt below is never reached.
        answer.setDaemon(true);
        answer.start();
        try {
            // The job runs on this thread; a modal dialog it opens blocks it until the watcher
            // closes that dialog.
            job.call();
            // The pause lets dialogs that open just after the job still be seen. The empty
            // invokeAndWait then waits for the posted clicks and disposes to finish before the
            // titles are returned.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            // Interrupting ends the watcher either at its loop check or through the
            // InterruptedException from its sleep.
            answer.interrupt();
        }
        return titles;
    }

    /**
     * Depth-first search by item text. A JMenu's items live in its popup, so getMenuComponents is
     * used instead of getComponents. Submenus are searched before the item's own text is compared.
     * Because a JMenu is also an AbstractButton, a submenu whose own text matches is returned when
     * none of its items match. Returns null if nothing matches.
     */
    static AbstractButton menuItem(java.awt.Container menu, String text) {
        java.awt.Component[] items = menu instanceof javax.swing.JMenu ? ((javax.swing.JMenu) menu).getMenuComponents() : menu.getComponents();
        for (java.awt.Component c : items) {
            if (c instanceof javax.swing.JMenu && menuItem((javax.swing.JMenu) c, text) != null)
                return menuItem((javax.swing.JMenu) c, text);
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
        }
        return null;
    }

    /**
     * Unlike java.util.concurrent.Callable it returns nothing, so a job can be a void lambda that
     * still throws checked reflection exceptions.
     */
    interface Callable {
        void call() throws Exception;
    }

    /**
     * Finds an ImportAction method by name and parameter types and makes it callable whatever its
     * access.
     */
    static Method importer(String name, Class<?>... types) throws NoSuchMethodException {
        Method m = ImportAction.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    void theWindowBuildsAndItsDeleteIsUndone(@TempDir Path dir) throws Exception {
        File fds = dir.resolve("room.fds").toFile();
        // A mesh, one obstruction named Box, and a hole.
        Files.write(fds.toPath(), String.join("\n",
                "&HEAD CHID='room' /",
                "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
                "&OBST ID='Box', XB=0.2,0.4,0.2,0.4,0,0.2 /",
                "&HOLE ID='Door', XB=0.25,0.3,0.2,0.4,0,0.1 /",
                "&TAIL /").getBytes(StandardCharsets.UTF_8));
        SwingUtilities.invokeAndWait(() -> {
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++)
                menus.add(bar.getMenu(i).getText());
            // the View menu is filled once the view mode is known
            assertTrue(menus.containsAll(List.of("File", "Edit", "Model", "Devices", "Output", "Analysis", "Help")), menus.toString());

            // the tree and the model view follow the import
            assertTrue(ImportFDSFile.readFDSFile(null, app, fds.getPath(), mod, false));
            // Looked up by name in the obstruction group, including nested members.
            IPyroObject box = mod.getObstructions().find("Box", IPyroObject.class, true);
            // Delete acts on the selection, so Box is selected first.
            mod.getSelectionModel().setSelection(Collections.singleton(box));
            Actions.getDeleteAction().actionPerformed(null);
            assertFalse(mod.getObstructions().containsDeep(box));
            // The undo action's name follows the last task done, so it shows that the delete went
            // through the task manager.
            assertEquals("Undo Delete", Actions.getUndoAction().getValue(javax.swing.Action.NAME));
            Actions.getUndoAction().actionPerformed(null);
            assertTrue(mod.getObstructions().containsDeep(box));
        });
    }

    @Test
    void stlFileImportsAsASolidObstructionInFileUnitsAndAnOpenOneIsRefused(@TempDir Path dir) throws Exception {
        // a unit cube, its faces wound outwards; without its last face it is open
        double[][] v = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
        // Twelve triangles, two for each of the cube's six sides, given as indexes into v. Keeping
        // the first 10 drops the two triangles of the x=0 side, which leaves the mesh open.
        int[][] faces = {{0, 2, 1}, {0, 3, 2}, {4, 5, 6}, {4, 6, 7}, {0, 1, 5}, {0, 5, 4}, {1, 2, 6}, {1, 6, 5}, {2, 3, 7}, {2, 7, 6}, {3, 0, 4}, {3, 4, 7}};
        for (String name : List.of("part", "open")) {
            StringBuilder stl = new StringBuilder("solid " + name + "\n");
            for (int[] f : name.equals("open") ? java.util.Arrays.copyOf(faces, 10) : faces) {
                stl.append("facet normal 0 0 0\nouter loop\n");
                for (int i : f)
                    stl.append(String.format("vertex %s %s %s%n", v[i][0], v[i][1], v[i][2]));
                stl.append("endloop\nendfacet\n");
            }
            File file = dir.resolve(name + ".stl").toFile();
            Files.writeString(file.toPath(), stl.append("endsolid " + name + "\n"));

            // the options dialog is accepted as it opens: inches, an obstruction, made solid
            List<String> dialogs = answeringDialogs("STL Import Options", () -> importer("importSTL", EltaBex.class, File.class).invoke(new ImportAction(), app, file));
            assertEquals(name.equals("open") ? List.of("STL Import Options", "Warning") : List.of("STL Import Options"), dialogs);
        }
        Obstruction part = mod.getObstructions().find("part", Obstruction.class, true);
        // The cube is 1 unit wide in the file. Read as inches, that is 1 × 0.0254 = 0.0254 m in
        // the model.
        assertEquals(0.0254, part.getBounds().getWidth(), 1e-9);
        // isShell false means the accepted "made solid" option gave a closed solid, not a surface
        // shell.
        assertFalse(part.getGeom().flatten().getLocalGeom().isShell());
        assertEquals(null, mod.getObstructions().find("open", Obstruction.class, true));
    }

    @Test
    void smokeviewIniImportAddsItsViewpointsAtTheSmvMeshBounds(@TempDir Path dir) throws Exception {
        // the mesh bounds come from the .smv beside the .ini (Smokeview's coordinates are relative to them)
        Files.writeString(dir.resolve("case.smv"), "GRID mesh1\n 10 20 5 0\n\nPDIM\n 1.0 3.0 0.0 4.0 0.0 1.0 0.0 0.0 0.0\n");
        // The camera sits at (-5,-5,8) and looks at (2,2,0.5), with z up.
        CameraRecord cam = new CameraRecord(new Point3d(-5, -5, 8), new Point3d(2, 2, 0.5), new Vector3d(0, 0, 1), 1.0,
                new Point2d(0, 0), 0.01, Double.POSITIVE_INFINITY, new PerspectiveCamera.FrustumRecord(Math.toRadians(65)));
        View view = new View("Corner");
        view.set(View.PROP_CAMERA, new CameraState(cam));
        File ini = dir.resolve("case.ini").toFile();
        try (var out = Files.newOutputStream(ini.toPath())) {
            // The writer is given the same bounds as the PDIM line in case.smv (x 1 to 3, y 0 to
            // 4, z 0 to 1). Writing relative to them and reading back against the .smv should
            // therefore give the camera back within 1e-4.
            new INIWriter(new AABox(1, 0, 0, 3, 4, 1)).write(out, false, false, true, List.of(view));
        }

        // With accept "", the single "Objects Imported" report is closed and recorded.
        List<String> dialogs = answeringDialogs("", () -> importer("importINI", EltaBex.class, File.class).invoke(new ImportAction(), app, ini));
        assertEquals(List.of("Objects Imported"), dialogs);
        View back = mod.getViews().find("Corner", View.class, true);
        CameraRecord read = (CameraRecord) back.get(View.PROP_CAMERA).get();
        assertTrue(read.loc.epsilonEquals(cam.loc, 1e-4), read.loc.toString());
        assertTrue(read.ref.epsilonEquals(cam.ref, 1e-4), read.ref.toString());
    }

    @Test
    void cadImportReportsThatNoImporterIsAvailable(@TempDir Path dir) throws Exception {
        File dxf = dir.resolve("plan.dxf").toFile();
        Files.writeString(dxf.toPath(), "0\nSECTION\n0\nEOF\n");
        // Other tests add obstructions to the shared model, so only the count before and after is
        // compared.
        int before = mod.getObstructions().getDeepMembers().size();
        List<String> dialogs = answeringDialogs("", "File Error", () -> importer("importCad", EltaBex.class, PyroMod.class, File.class).invoke(new ImportAction(), app, mod, dxf));
        assertTrue(dialogs.contains("File Error"), dialogs.toString());
        assertEquals(before, mod.getObstructions().getDeepMembers().size());
    }

    @Test
    void unitsSwitchFromTheToolbarAndBack() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Non-SI first, then SI, so the later tests still run in SI units.
            for (UnitsAction units : List.of(UnitsAction.NON_SI_UNITS_ACTION, UnitsAction.SI_ACTION)) {
                // Clicks every toolbar button bound to the action, as a user would.
                for (java.awt.Component c : toolbar.getComponents())
                    if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == units)
                        ((AbstractButton) c).doClick();
                assertSame(units.getUnitSystem(), app.getUnitSystem());
                assertTrue(units.isSelected());
            }
        });
        assertSame(SIUS.getInstance(), app.getUnitSystem());
        assertEquals(EnglishUS.getInstance().getLengthUnit(), UnitsAction.NON_SI_UNITS_ACTION.getUnitSystem().getLengthUnit());
        // After switching back, length source 0 uses the SI length unit again.
        assertEquals(SIUS.getInstance().getLengthUnit(), UnitSystem.getSource(0).getUnit());
    }

    @Test
    void changedShortcutsReachTheirActionsAndAreReloaded() throws Exception {
        PyroActionMap.PyroShortcutIOHelper io = new PyroActionMap.PyroShortcutIOHelper(app);
        KeyStroke ks = KeyStroke.getKeyStroke("ctrl shift F");
        // Binds Find to ctrl shift F through the shortcut UI helper, which saves into the action
        // map.
        SwingUtilities.invokeAndWait(() -> new PyroActionMap.PyroShortcutUIHelper().saveToActionMap(Map.of(PyroActionMap.NamedActions.FIND, ks)));
        assertEquals(ks, Actions.getFindAction().getValue(Action.ACCELERATOR_KEY));
        // Writes the current bindings to the helper's default file, so the reload below has
        // something to read.
        KeyboardAcceleratorIO.exportHotKeys(io);
        // An empty map returns Find to its default, ctrl F.
        SwingUtilities.invokeAndWait(() -> io.updateActionMap(Map.of()));
        assertEquals(KeyStroke.getKeyStroke("ctrl F"), Actions.getFindAction().getValue(Action.ACCELERATOR_KEY));
        // Reloading from the exported file brings ctrl shift F back.
        SwingUtilities.invokeAndWait(() -> KeyboardAcceleratorIO.loadHotKeys(io));
        assertEquals(ks, Actions.getFindAction().getValue(Action.ACCELERATOR_KEY));
        // The exported file is deleted so it is not loaded by later runs.
        new File(io.getDefaultFileLocation()).delete();
    }

    @Test
    void pluginScriptIsAToolbarActionThatRuns() throws Exception {
        Action plug = null;
        // The toolbar button is matched by the name the script declares.
        for (java.awt.Component c : toolbar.getComponents())
            if (c instanceof AbstractButton && "Test Plugin".equals(((AbstractButton) c).getAction().getValue(Action.NAME)))
                plug = ((AbstractButton) c).getAction();
        assertNotNull(plug);
        // Runs on the test thread; the property is checked right after, so the script must run
        // synchronously.
        plug.actionPerformed(null);
        assertEquals(mod.getObstructions().getName(), System.getProperty("plugin.ran"));
    }

    /**
     * Reads the dialog's private library model, where loaded library objects are kept apart from
     * the main model.
     */
    static PyroMod library(LibraryDlg dlg) {
        try {
            java.lang.reflect.Field f = LibraryDlg.class.getDeclaredField("d_libModel");
            f.setAccessible(true);
            return (PyroMod) f.get(dlg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void libraryObjectsLoadIntoTheModelAndSaveAndReload(@TempDir Path dir) throws Exception {
        File lib = dir.resolve("lib.fds").toFile();
        Files.writeString(lib.toPath(), "&SURF ID='Library Blue', COLOR='BLUE' /\n");
        SwingUtilities.invokeAndWait(() -> {
            LibraryDlg dlg = new LibraryDlg(app.getMainFrame(), Surface.class);
            assertTrue(dlg.loadLibraryModelFromFile(lib.getPath(), false));
            PyroMod libModel = library(dlg);
            // as Load From Library copies the library list's selection
            JList<IPyroObject> from = new JList<>(new IPyroObject[] { libModel.getSurfaceMgr().find("Library Blue", Surface.class, true) });
            from.setSelectedIndex(0);
            // Copies the selected surface from the library model into the main model.
            assertTrue(dlg.copyListSelection(from, new JList<>(), libModel, mod));
            // a saved library is the FDS records of its objects (saveLibrary, once its file is chosen)
            try {
                eltabex.io.fds.FDS.newRenderer(libModel, app.getFDSRenderProps(), eltabex.io.fds.FDSRenderer.RENDER_ORIGIN.DEFAULT)
                    .renderFile(dir.resolve("saved.fds").toFile(), List.of(libModel.getSurfaceMgr().find("Library Blue", Surface.class, true)));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // Loading the file just written shows that it reads back as a library with the same
            // surface.
            assertTrue(dlg.loadLibraryModelFromFile(dir.resolve("saved.fds").toString(), false));
            assertNotNull(library(dlg).getSurfaceMgr().find("Library Blue", Surface.class, true));
            dlg.dispose();
        });
        // The copy stays in the main model after the dialog is disposed.
        assertNotNull(mod.getSurfaceMgr().find("Library Blue", Surface.class, true));
    }

    @Test
    void findSelectsObjectsByNameAndCopyPasteReachesAnotherModel() throws Exception {
        // A unit box obstruction named Shelf, using the model's default surface.
        Obstruction obst = new Obstruction("Shelf", melvotra.geometry.objs.node.GeomNodeUtil.newNode(
                new melvotra.geometry.objs.AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0)), new Surface[] { mod.getDefaultSurface() });
        SwingUtilities.invokeAndWait(() -> {
            // Added through the task manager, as edits from the program are.
            mod.getTaskManager().exec(new eltabex.domain.tasks.AddTask<>(mod.getObstructions(), obst), "Add");
            PyroFindDlg find = new PyroFindDlg(app.getMainFrame(), mod);
            guiComboBox<String> fld = new guiComboBox<>();
            fld.setEditable(true);
            // Typed as "SHELF" while the name is "Shelf", so the search is expected to ignore
            // case.
            fld.getEditor().setItem("SHELF");
            guiLabel msg = new guiLabel(" ");
            find.perform(fld, msg, AFindDlg.ActionAfterQuery.SELECT_ALL);
            find.dispose();
            // Only Shelf is selected, although other tests left other obstructions, such as Box,
            // in the model.
            assertEquals(Collections.singleton(obst), mod.getSelectionModel().getSelection());

            // A private Clipboard, so the system clipboard is never touched.
            Clipboard clip = new Clipboard("test");
            Actions.doCopy(mod, clip, Actions.PYRO_DATA_FLAVOR);
            PyroMod other = new PyroMod();
            // Pasted into a fresh, empty model, so exactly one obstruction is expected.
            Actions.doPaste(other, clip, new Actions.UIPasteCallback(other));
            Collection<Obstruction> pasted = other.getObstructions().flatten(Obstruction.class);
            assertEquals(1, pasted.size());
            assertEquals("Shelf", pasted.iterator().next().getName());
        });
        // Copy FDS Records gives text that pastes as model objects (no "Paste Error")
        PyroMod other = new PyroMod();
        // With no title to accept, any dialog shown would be disposed but still recorded. The
        // empty list means no error dialog appeared.
        assertEquals(List.of(), answeringDialogs("", () -> SwingUtilities.invokeAndWait(() -> {
            Clipboard text = new Clipboard("text");
            Actions.doCopy(mod, text, Actions.FDS_DATA_FLAVOR);
            Actions.doPaste(other, text, new Actions.UIPasteCallback(other));
        })));
        assertEquals("Shelf", other.getObstructions().flatten(Obstruction.class).iterator().next().getName());
    }

    @Test
    void preferencesDialogKeepsEverySettingOnOK() throws Exception {
        // every yes/no setting away from its default: loaded and saved under the same names, OK changes none
        Map<melvotra.util.TypedProp<Boolean>, Boolean> set = new java.util.HashMap<>();
        for (java.lang.reflect.Field f : eltabex.PyroPrefs.class.getFields())
            if (f.getType() == melvotra.util.TypedProp.class && f.get(null) != null && ((melvotra.util.TypedProp<?>) f.get(null)).defVal instanceof Boolean) {
                @SuppressWarnings("unchecked")
                melvotra.util.TypedProp<Boolean> prop = (melvotra.util.TypedProp<Boolean>) f.get(null);
                // Each setting is stored as the opposite of its default, so a dialog that wrote
                // defaults back would fail the check.
                set.put(prop, !prop.defVal);
                eltabex.PyroPrefs.set(prop, !prop.defVal, false);
            }
        Method edit = EltaBex.class.getDeclaredMethod("editPreferences", PreferencesDialog.Tabs.class);
        edit.setAccessible(true);
        // The dialog is accepted with its default button as soon as it shows.
        assertEquals(List.of("Preferences"), answeringDialogs("Preferences", () -> edit.invoke(app, PreferencesDialog.Tabs.RESULTS)));
        for (Map.Entry<melvotra.util.TypedProp<Boolean>, Boolean> e : set.entrySet()) {
            assertEquals(e.getValue(), eltabex.PyroPrefs.getBoolean(e.getKey()), e.getKey().key.toString());
            // Each setting is put back to its default for the tests that follow.
            eltabex.PyroPrefs.set(e.getKey(), e.getKey().defVal, false);
        }
    }

    @Test
    void viewsAndFloorsExportForTheResultsViewer(@TempDir Path dir) throws Exception {
        View entrance = new View("Entrance");
        entrance.set(View.PROP_CAMERA, new CameraState(new CameraRecord(new Point3d(0, -5, 2), new Point3d(0, 0, 1), new Vector3d(0, 0, 1), 1.0,
                new Point2d(0, 0), 0.01, Double.POSITIVE_INFINITY, new PerspectiveCamera.FrustumRecord(Math.toRadians(65)))));
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new eltabex.domain.tasks.AddTask<>(mod.getViews(), entrance), "Add"));
        // writeFile is invoked on the menu item's own action, the step that runs once a file has
        // been chosen.
        Method write = eltabex.gui.actions.ExportMetaAction.class.getDeclaredMethod("writeFile", EltaBex.class, File.class);
        write.setAccessible(true);
        // the File > Export menu's actions, as they write once a file is chosen
        for (String name : List.of("EltaBex Viewpoints...", "EltaBex Floors...")) {
            // Menu 0 is File; menuItem finds the item inside its Export submenu.
            Action action = menuItem(app.getMainFrame().getJMenuBar().getMenu(0), name).getAction();
            // For example, "EltaBex Viewpoints..." becomes "EltaBex Viewpoints.json".
            File out = dir.resolve(name.replace("...", ".json")).toFile();
            assertTrue((Boolean) write.invoke(action, app, out), name);
            String json = Files.readString(out.toPath());
            assertTrue(json.contains(name.startsWith("EltaBex Floors") ? "\"elevation\":0.0" : "\"name\":\"Entrance\""), json);
        }
    }

    @Test
    void saveViewpointKeepsTheCameraOfTheDefaultViewOutOfTheTree() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Clearing the active view makes getActiveView return the default view.
            mod.getViews().setActiveView(null);
            View view = mod.getViews().getActiveView();
            PyroTreeModel tree = (PyroTreeModel) app.getTreeView().getModel();
            // The Views entry is expanded, so a child added under it would have a path in the
            // tree.
            app.getTreeView().expandPath(tree.pathForObject(mod.getViews()));
            // the default view is no member of the Views entry: the tree, which shows only its entries' children, leaves it out
            menuItem(app.updateViewMenu(ViewMode.MV_3D), "Save Viewpoint").doClick();
            assertNotNull(view.get(View.PROP_CAMERA));
            assertEquals(null, tree.pathForObject(view));
            // the saved camera's view mode rebuilds the menu bar
            bar = app.getMainFrame().getJMenuBar();
        });
    }
}
