/*
 * Drives the application's real editor dialogs from JUnit. Each test starts a menu, toolbar or
 * Edit action on the Swing event thread, while a polling thread hands every topmost dialog to a
 * handler of the test, which types values, clicks buttons or disposes the dialog. A handler is
 * called again every 200 ms for as long as its dialog shows, so handlers keep a Set of finished
 * step names and act once per step. Results are checked through model objects, through the titles
 * of the dialogs that appeared, and through FDS text that export writes to a temporary directory,
 * sometimes read back and written again. One application and its model are built in window() and
 * shared by all tests, so objects added by one test stay for later ones. Tests pick out their own
 * objects by name prefix or by difference.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.tasks.AddTask;
import eltabex.gui.devices.DeviceDlg;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.ValueField;
import melvotra.gui.guiTextField;
import melvotra.units.UnitPoint3D;

/**
 * The model editors as the menus open them, behind the licence check: Manage Floors, a new HVAC
 * duct and node, the species with AIR, a mesh's cell size, a new heat detector and a new
 * thermocouple, a new statistic, a new and an imported reaction; what they make is exported.
 */
public class ModelEditorDialogsTest {

    /**
     * Created once for the class. Every test uses the same window, menus and model, and several
     * tests end by running File > New and declining to save.
     */
    static EltaBex app;
    /**
     * The model from app.getMediator(). Tests change it directly through task manager calls and
     * imports, and also through the dialogs.
     */
    static PyroMod mod;

    /**
     * Builds the tree view, view modes, menu bar and toolbar before any test runs, because the
     * tests look up menu items and toolbar buttons in them. createToolbar is private, so it is
     * fetched by reflection and made accessible. A reflective failure is rethrown as an
     * AssertionError so the lambda declares no checked exception.
     */
    @BeforeAll
    static void window() throws Exception {
        app = new EltaBex(false);
        mod = app.getMediator();
        java.lang.reflect.Method tb = EltaBex.class.getDeclaredMethod("createToolbar");
        tb.setAccessible(true);
        // All component creation runs inside one invokeAndWait, so window() returns only after the
        // menus and toolbar exist.
        SwingUtilities.invokeAndWait(() -> {
            app.createTreeView();
            app.createViewModes();
            app.nowCreateMenuBar();
            try {
                tb.invoke(app); // the toolbar hears an imported model
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Runs the action on the event thread, as its menu item does, while answer is given, there too,
     * the topmost dialog that shows (again every 200 ms, until the action is done); gives the dialogs' titles.
     */
    public static List<String> answering(javax.swing.Action action, Consumer<JDialog> answer) throws Exception {
        // The polling thread writes this list and the caller reads it after the action returns, so
        // the list is synchronized. Each title is added once, in the order first seen, however
        // many polls see it.
        List<String> titles = Collections.synchronizedList(new ArrayList<>());
        // A showing JDialog that owns no showing window is the top of its stack, so a parent
        // dialog is never answered while a child it opened is open.
        Thread answering = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing()
                        && java.util.Arrays.stream(w.getOwnedWindows()).noneMatch(Window::isShowing)) {
                        if (!titles.contains(((JDialog) w).getTitle()))
                            titles.add(((JDialog) w).getTitle());
                        // The handler runs on the event thread. The same check is repeated there
                        // because, between the poll and this runnable, the dialog may have closed
                        // or opened a child. A modal dialog opened by the action keeps dispatching
                        // events, so this runnable runs even while the event thread is inside
                        // action.actionPerformed.
                        SwingUtilities.invokeLater(() -> {
                            if (w.isShowing() && java.util.Arrays.stream(w.getOwnedWindows()).noneMatch(Window::isShowing))
                                answer.accept((JDialog) w);
                        });
                    }
                // The same dialog can be handed to the handler again on each 200 ms round, which
                // is why handlers guard each step with a Set.add.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so a poller that is somehow never interrupted cannot keep the JVM alive.
        answering.setDaemon(true);
        answering.start();
        try {
            // Returns only when the action returns, that is, after every modal dialog it opened
            // has closed. The finally stops the poller even when the action throws.
            SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
        } finally {
            answering.interrupt();
        }
        // An empty list means the action showed no dialog, which several tests assert.
        return titles;
    }

    /**
     * Gets the button for menuItem from the main frame's menu bar through MainWindowTest.menuItem,
     * and fails with the item's label when none is found. The button's own Action is then run, as
     * its click would run it.
     */
    static List<String> answering(String menuItem, Consumer<JDialog> answer) throws Exception {
        AbstractButton button = MainWindowTest.menuItem(app.getMainFrame().getJMenuBar(), menuItem);
        assertNotNull(button, menuItem);
        return answering(button.getAction(), answer);
    }

    /** Selects the objects, runs Edit on them and presses OK in the dialog titled title; gives the dialogs' titles. */
    static List<String> editedTogether(List<?> objs, String title) throws Exception {
        // The key ok lets OK be pressed once. After that, a dialog of that title seen again, and
        // any dialog of another title, is disposed.
        Set<String> done = new HashSet<>();
        return answering(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The selection is set inside the action, on the event thread, just before Edit
                // runs on it.
                mod.getSelectionModel().setSelection(new ArrayList<>(objs));
                eltabex.gui.actions.Actions.editSelectedNode();
            }
        }, d -> {
            if (d.getTitle().equals(title) && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else
                d.dispose();
        });
    }

    /** The first component of the type in the container, depth first, that test accepts. */
    public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> test) {
        // A child is tested before its own descendants, and children in container order. The
        // result is null when nothing in the tree matches.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child)))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The first button whose text equals text exactly, or null.
     */
    public static AbstractButton button(Container c, String text) {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Every call overwrites the same model.fds in dir, so a later parse of that path reads the
     * last export. writeFDSFile must report success before the file is read back.
     */
    static String export(Path dir) throws Exception {
        File fds = dir.resolve("model.fds").toFile();
        assertTrue(app.writeFDSFile(fds, true, FDSRenderer.RENDER_ORIGIN.DEFAULT));
        return Files.readString(fds.toPath());
    }

    @Test
    void floorsDialogOpensAndAFloorAddedThereIsExported(@TempDir Path dir) throws Exception {
        // Handled once each: Manage Floors first clicks Add Floor...; New Floor gets the name Roof
        // and OK; Manage Floors seen after the name presses OK; any other title is disposed. A
        // Manage Floors seen between the add and the name is left alone.
        Set<String> done = new HashSet<>();
        List<String> titles = answering(app.getModelView().getManageFloorsAction(), d -> {
            if (d.getTitle().equals("New Floor") && done.add("name")) {
                find(d, JTextComponent.class, t -> true).setText("Roof");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("Manage Floors") && done.add("add"))
                button(d, "Add Floor...").doClick();
            else if (d.getTitle().equals("Manage Floors") && done.contains("name") && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else if (!d.getTitle().equals("Manage Floors"))
                d.dispose();
        });
        // Exactly these two dialogs showed, in this order.
        assertEquals(List.of("Manage Floors", "New Floor"), titles);
        assertTrue(mod.getFloorManager().flatten().stream().anyMatch(f -> f.getName().equals("Roof")));
        // the File > Export menu's floors file, as it writes once a file is chosen
        java.lang.reflect.Method write = eltabex.gui.actions.ExportMetaAction.class.getDeclaredMethod("writeFile", EltaBex.class, File.class);
        write.setAccessible(true);
        File out = dir.resolve("floors.json").toFile();
        // The private writeFile is called on the action behind the EltaBex Floors... item, with
        // the app and a chosen path, and must return true. The JSON written must hold the floor
        // named Roof.
        assertTrue((Boolean) write.invoke(MainWindowTest.menuItem(app.getMainFrame().getJMenuBar(), "EltaBex Floors...").getAction(), app, out));
        assertTrue(Files.readString(out.toPath()).contains("\"name\":\"Roof\""), Files.readString(out.toPath()));
    }

    @Test
    void newDuctIsEditedAndWritten(@TempDir Path dir) throws Exception {
        // Two nodes, 2 m apart at height 1, are added through the task manager on the event
        // thread, as an edit in the window would be, so the duct dialog lists them.
        HvacNode a = new HvacNode("A"), b = new HvacNode("B");
        a.setProp("XYZ", new UnitPoint3D(0, 0, 1, org.jscience.physics.units.SI.METER));
        b.setProp("XYZ", new UnitPoint3D(2, 0, 1, org.jscience.physics.units.SI.METER));
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new AddTask<>(mod.getObstructions(), a, b), "Add"));
        Set<String> done = new HashSet<>();
        // The first HVAC Duct Properties dialog gets its nodes and OK. A later view of it, and
        // every other dialog, is disposed.
        List<String> titles = answering("New HVAC Duct...", d -> {
            if (!d.getTitle().equals("HVAC Duct Properties") || !done.add("ok")) {
                d.dispose();
                return;
            }
            List<melvotra.gui.guiComboBox<HvacNode>> nodes = new ArrayList<>();
            // collect finds node combo boxes in depth-first order. The first is set to A and the
            // second to B, and the export checks that order in NODE_ID.
            collect(d, nodes);
            nodes.get(0).setSelectedItem(a);
            nodes.get(1).setSelectedItem(b);
            d.getRootPane().getDefaultButton().doClick();
        });
        assertEquals(List.of("HVAC Duct Properties"), titles);
        // The first duct in the obstructions is taken as the one just made.
        HvacDuct duct = mod.getObstructions().flatten(HvacDuct.class).iterator().next();
        assertEquals(List.of(a, b), duct.getNodes());
        String fds = export(dir);
        // (?s) lets .* cross line ends, so the duct's HVAC record must appear with NODE_ID='A','B'
        // somewhere after it.
        assertTrue(fds.matches("(?s).*&HVAC ID='" + duct.getName() + "', TYPE_ID='DUCT'.*NODE_ID='A','B'.*"), fds);
    }

    @Test
    void reversedDuctsOfDifferentFlowsEditedTogetherStayReversed(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        // Two ducts over the same pair of nodes, with different negative flows, read by the
        // importer with no parent window.
        Files.writeString(in, String.join("\n", "&HEAD CHID='in' /",
            "&HVAC ID='RN1', TYPE_ID='NODE', XYZ=0,0,1, AMBIENT=.TRUE. /", "&HVAC ID='RN2', TYPE_ID='NODE', XYZ=2,0,1, AMBIENT=.TRUE. /",
            "&HVAC ID='RD1', TYPE_ID='DUCT', NODE_ID='RN1','RN2', AREA=0.1, VOLUME_FLOW=-0.5 /",
            "&HVAC ID='RD2', TYPE_ID='DUCT', NODE_ID='RN1','RN2', AREA=0.1, VOLUME_FLOW=-0.7 /", "&TAIL /", ""));
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        // Only the RD ducts are kept, since the shared model may hold ducts from other tests.
        List<HvacDuct> ducts = mod.getObstructions().flatten(HvacDuct.class).stream()
            .filter(d -> d.getName().startsWith("RD")).toList();
        assertEquals(2, ducts.size());
        // Edit on both, OK
        List<String> titles = editedTogether(ducts, "HVAC Duct Properties");
        assertEquals(List.of("HVAC Duct Properties"), titles);
        String fds = export(dir);
        // [^/]* keeps each match inside one record, which ends at its slash, so each duct is
        // checked for its own flow: −0.5 for RD1 and −0.7 for RD2.
        assertTrue(fds.matches("(?s).*&HVAC ID='RD1',[^/]*VOLUME_FLOW=-0.5/.*") && fds.matches("(?s).*&HVAC ID='RD2',[^/]*VOLUME_FLOW=-0.7/.*"), fds);
    }

    @Test
    void newHvacNodeIsPlacedWhereTyped(@TempDir Path dir) throws Exception {
        Set<String> done = new HashSet<>();
        List<String> titles = answering("New HVAC Node...", d -> {
            if (!d.getTitle().equals("HVAC Node Properties") || !done.add("ok")) {
                d.dispose();
                return;
            }
            javax.swing.JTabbedPane tabs = find(d, javax.swing.JTabbedPane.class, t -> true);
            tabs.setSelectedIndex(tabs.indexOfTab("Geometry"));
            Container loc = find(d, eltabex.gui.geom.PointGeomEditor.class, p -> true);
            // The fields are found one at a time, and each search skips the fields already filled,
            // so the first three ValueFields in depth-first order get 0.5, 1 and 1.5 as x, y and
            // z.
            List<melvotra.gui.ValueField<?>> xyz = new ArrayList<>();
            for (String text : List.of("0.5", "1", "1.5")) {
                melvotra.gui.ValueField<?> f = find(loc, melvotra.gui.ValueField.class, v -> !xyz.contains(v));
                f.setText(text);
                xyz.add(f);
            }
            d.getRootPane().getDefaultButton().doClick();
        });
        assertEquals(List.of("HVAC Node Properties"), titles);
        // A and B are the nodes the duct test adds to the same model. The new node is the first
        // node with another name.
        HvacNode node = mod.getObstructions().flatten(HvacNode.class).stream().filter(n -> !n.getName().matches("[AB]")).findFirst().get();
        String fds = export(dir);
        // The typed values come back written as doubles, so 1 becomes 1.0.
        assertTrue(fds.contains("&HVAC ID='" + node.getName() + "', TYPE_ID='NODE', XYZ=0.5,1.0,1.5"), fds);
    }

    @Test
    void ventsOfDifferentBoundsAreEditedTogetherAndKeepTheirBounds(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, String.join("\n", "&HEAD CHID='in' /", "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
            "&VENT ID='CV1', XB=0.2,0.3,0.2,0.3,0,0 /", "&VENT ID='CV2', XB=0.5,0.8,0.5,0.8,0,0 /", "&TAIL /", ""));
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        // Vents are taken from all of the model's geometry and kept by the CV prefix.
        List<Object> vents = mod.getAllGeom().stream()
            .filter(g -> g instanceof eltabex.domain.geom.Vent && ((eltabex.domain.geom.Vent) g).getName().startsWith("CV")).collect(java.util.stream.Collectors.toList());
        assertEquals(2, vents.size());
        // Edit on both: the dialog opens with their bounds differing (the area is asked for), then OK
        List<String> titles = editedTogether(vents, "Vent Properties");
        assertEquals(List.of("Vent Properties"), titles);
        String fds = export(dir);
        // Each vent keeps its own XB, though the two differed when edited together. Both are
        // written with SURF_ID='INERT'.
        assertTrue(fds.contains("&VENT ID='CV1', SURF_ID='INERT', XB=0.2,0.3,0.2,0.3,0.0,0.0")
            && fds.contains("&VENT ID='CV2', SURF_ID='INERT', XB=0.5,0.8,0.5,0.8,0.0,0.0"), fds);
    }

    @Test
    void reactionsMadeOrImportedKeepTheirFuelAndAreEdited(@TempDir Path dir) throws Exception {
        // made in the program: New... (a simple reaction), OK, then a description, OK
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Edit Reactions...", d -> {
            // Recomputed on each call. Edit Reactions with no reaction clicks New...; New Reaction
            // gets OK once; Edit Reactions once a reaction exists gets the description made and
            // OK. After that step every dialog is disposed, as is any dialog whose title does not
            // start with Edit.
            boolean none = mod.getReactions().flatten().isEmpty();
            if (d.getTitle().equals("Edit Reactions") && none && done.add("new"))
                button(d, "New...").doClick();
            else if (d.getTitle().equals("New Reaction") && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else if (d.getTitle().equals("Edit Reactions") && !none && done.add("fyi"))
                describe(d, "made");
            else if (done.contains("fyi") || !d.getTitle().startsWith("Edit"))
                d.dispose();
        });
        assertEquals(List.of("Edit Reactions", "New Reaction"), titles);
        // The first listed reaction is selected and SET_REACTION_ACTION runs on it, both on the
        // event thread. Its FUEL and FYI then appear in the export.
        eltabex.domain.reaction.Reaction made = mod.getReactions().flatten().iterator().next();
        SwingUtilities.invokeAndWait(() -> {
            mod.getSelectionModel().setSelection(List.of(made));
            ((javax.swing.Action) eltabex.gui.actions.Actions.SET_REACTION_ACTION).actionPerformed(null);
        });
        String fds = export(dir);
        assertTrue(fds.contains("FUEL='PROPANE', FYI='made'"), fds);

        // imported
        Path in = dir.resolve("in.fds");
        // An imported REAC naming PROPANE. The next Edit Reactions run gets the description edited
        // and OK, and any other dialog is disposed.
        Files.writeString(in, "&HEAD CHID='in' /\n&REAC FUEL='PROPANE', SOOT_YIELD=0.01 /\n&TAIL /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        done.clear();
        titles = answering("Edit Reactions...", d -> {
            if (d.getTitle().equals("Edit Reactions") && done.add("ok"))
                describe(d, "edited");
            else
                d.dispose();
        });
        assertEquals(List.of("Edit Reactions"), titles);
        eltabex.domain.reaction.Reaction reac = mod.getReactions().flatten().iterator().next();
        // The fuel named by the first listed reaction must be one of the model's species.
        assertTrue(mod.getExSpecList().flatten().contains(reac.getFuel()), "fuel " + reac.getFuel());
        fds = export(dir);
        assertTrue(fds.contains("FUEL='PROPANE'") && fds.contains("FYI='edited'"), fds);
    }

    /** Types the reaction's description in the Edit Reactions dialog and presses OK. */
    static void describe(JDialog d, String fyi) {
        // The first text component inside the ReactionConfigPanel is taken as the description
        // field.
        find(find(d, eltabex.gui.reaction.ReactionConfigPanel.class, p -> true), JTextComponent.class, t -> true).setText(fyi);
        d.getRootPane().getDefaultButton().doClick();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void collect(Container c, List<melvotra.gui.guiComboBox<HvacNode>> found) {
        for (Component child : c.getComponents()) {
            // Keeps combo boxes that hold at least one item and whose last item is an HvacNode.
            // The count check keeps getItemAt from being asked for index −1. The search also goes
            // into every child container, the combo boxes' own parts included.
            if (child instanceof melvotra.gui.guiComboBox && ((melvotra.gui.guiComboBox) child).getItemCount() > 0
                && ((melvotra.gui.guiComboBox) child).getItemAt(((melvotra.gui.guiComboBox) child).getItemCount() - 1) instanceof HvacNode)
                found.add((melvotra.gui.guiComboBox<HvacNode>) child);
            if (child instanceof Container)
                collect((Container) child, found);
        }
    }

    @Test
    void speciesAreEditedWithAirSelected() throws Exception {
        // a new model holds AIR, the species the dialog selects first
        assertEquals("AIR", mod.getExSpecList().flatten().iterator().next().getName());
        // Steps: Edit Species clicks New...; New Species picks Custom:, names it HCL_GAS and
        // presses OK; Edit Species after the name types acid into the first enabled text field and
        // 0.3 into the ValueField whose parent is an ExSpecEditor, then presses OK. Everything
        // else, Edit Species seen again included, is disposed.
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Edit Species...", d -> {
            // AIR is shown untouched: New... asks nothing about it, and the new species is shown
            if (d.getTitle().equals("Edit Species") && done.add("new"))
                button(d, "New...").doClick();
            else if (d.getTitle().equals("New Species") && done.add("name")) {
                button(d, "Custom:").doClick();
                find(d, JTextComponent.class, t -> true).setText("HCL_GAS");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("Edit Species") && done.contains("name") && done.add("fyi")) {
                find(d, melvotra.gui.guiTextField.class, t -> t.isEnabled()).setText("acid");
                find(d, ValueField.class, f -> f.getParent() instanceof ExSpecEditor).setText("0.3");
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertEquals(List.of("Edit Species", "New Species"), titles);
        assertEquals("acid", mod.getExSpecList().get("HCL_GAS").getFYI());
        assertEquals(0.3, mod.getExSpecList().get("HCL_GAS").getMassFrac0());
        // AIR's description stays empty and its initial mass fraction stays 0, so the new species'
        // edits did not reach it.
        assertEquals("", mod.getExSpecList().get("AIR").getFYI());
        assertEquals(0.0, mod.getExSpecList().get("AIR").getMassFrac0());
        // HCL_GAS shown (its fraction set by the editor, not typed) and AIR selected again: nothing asked
        titles = answering("Edit Species...", d -> {
            // The done set is reused with two new keys, show and back. The first poll selects
            // HCL_GAS, the next selects AIR, and the third disposes the dialog.
            if (done.add("show"))
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getExSpecList().get("HCL_GAS"), false);
            else if (done.add("back"))
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getExSpecList().get("AIR"), false);
            else
                d.dispose();
        });
        // Only Edit Species showed, so switching the selection raised no question.
        assertEquals(List.of("Edit Species"), titles);
    }

    @Test
    void severalTimesControlTakesItsObjectsThroughTheLink(@TempDir Path dir) throws Exception {
        eltabex.domain.geom.Obstruction door = new eltabex.domain.geom.Obstruction("Door", melvotra.geometry.objs.node.GeomNodeUtil.newNode(
            new melvotra.geometry.objs.AABoxGeom(new javax.vecmath.Point3d(0, 0, 0), new javax.vecmath.Point3d(0.1, 1, 2))),
            new eltabex.domain.boundcond.surf.Surface[] { mod.getDefaultSurface() });
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new AddTask<>(mod.getObstructions(), door), "Add"));
        Set<String> done = new HashSet<>();
        List<String> shown = new ArrayList<>();
        List<String> titles = answering("Edit Activation Controls...", d -> {
            // newControl handles New... and the naming dialog. Once both are done it returns false
            // and the steps below take over.
            if (newControl(d, done, "MULTI"))
                return;
            if (d.getTitle().equals("Edit Controls") && done.contains("name") && done.add("multi")) {
                // Time > Multiple; the statement's objects link ticks Door; rows 10 s create, 20 s remove; OK
                button(d, "Time").doClick();
                button(d, "Multiple").doClick();
                javax.swing.JEditorPane statement = find(d, javax.swing.JEditorPane.class, t -> true);
                shown.add(text(statement));
                // The popup's table holds a tick in column 0 and the object's name in column 1,
                // and the row named Door is ticked. If the statement has no SINKS link, these
                // steps are skipped and the statement check below fails.
                if (link(statement, "SINKS")) {
                    Window popup = java.util.Arrays.stream(d.getOwnedWindows()).filter(Window::isShowing).findFirst().get();
                    javax.swing.JTable objs = find((Container) popup, javax.swing.JTable.class, t -> true);
                    for (int r = 0; r < objs.getRowCount(); r++)
                        if ("Door".equals(objs.getValueAt(r, 1)))
                            objs.setValueAt(true, r, 0);
                    button((Container) popup, "OK").doClick();
                    shown.add(text(statement));
                }
                // The time table is the guiTable with two columns whose first column holds
                // UnitDouble values. Its second column's editor supplies the event choices.
                melvotra.gui.table.guiTable rows = find(d, melvotra.gui.table.guiTable.class, t -> t.getColumnCount() == 2 && t.getColumnClass(0) == melvotra.units.UnitDouble.class);
                javax.swing.JComboBox<?> events = ((melvotra.gui.table.ComboBoxTableCell<?>) rows.getColumnModel().getColumn(1).getCellEditor()).getComboBox();
                // Row r gets 10 × (r + 1) s and event item r. Row 0 is 10 s with item 0 and row 1
                // is 20 s with item 1, which read back as create and remove.
                for (int r = 0; r < 2; r++) {
                    rows.setValueAt(new melvotra.units.UnitDouble(10 * (r + 1), org.jscience.physics.units.SI.SECOND), r, 0);
                    rows.setValueAt(events.getItemAt(r), r, 1);
                }
                d.getRootPane().getDefaultButton().doClick();
            } else if (!d.getTitle().equals("Edit Controls") || done.contains("multi")) {
                // Any dialog other than Edit Controls, or Edit Controls once the control is done,
                // is recorded with its first non-empty label and disposed. An unexpected message
                // therefore shows up in shown.
                javax.swing.JLabel msg = find(d, javax.swing.JLabel.class, l -> l.getText() != null && !l.getText().isEmpty());
                shown.add(d.getTitle() + (msg == null ? "" : ": " + msg.getText()));
                d.dispose();
            }
        });
        // the objects are chosen through the statement's link, and OK goes through
        assertEquals(List.of("Edit Controls", "New Control"), titles, shown.toString());
        // Exactly the statement before and after choosing Door. Any extra dialog would have added
        // an entry.
        assertEquals(List.of("Change the state of <objects> at the times given below.",
            "Change the state of Door at the times given below."), shown);
        // Door's input pin has MULTI as its only connected source.
        assertEquals(List.of("MULTI"), door.getInputPin().getConnectedSources().stream()
            .map(c -> ((eltabex.domain.INamed) c).getName()).toList());
        String fds = export(dir);
        assertTrue(fds.matches("(?s).*&OBST ID='Door'[^\\n]*CTRL_ID='MULTI'/.*"), fds);
        // reopened, MULTI shows as made, and OK keeps it
        shown.clear();
        titles = answering("Edit Activation Controls...", d -> {
            if (d.getTitle().equals("Edit Controls") && done.add("reopen")) {
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getControls().get("MULTI"), false);
                // Records whether the Time and Multiple buttons are selected, the statement, and
                // every filled row, then presses OK. The export must be unchanged by that OK.
                shown.add(button(d, "Time").isSelected() + " " + button(d, "Multiple").isSelected());
                shown.add(text(find(d, javax.swing.JEditorPane.class, t -> true)));
                melvotra.gui.table.guiTable rows = find(d, melvotra.gui.table.guiTable.class, t -> t.getColumnCount() == 2 && t.getColumnClass(0) == melvotra.units.UnitDouble.class);
                for (int r = 0; r < rows.getRowCount(); r++)
                    if (rows.getValueAt(r, 0) != null) // not the empty row for a new entry
                        shown.add(rows.getValueAt(r, 0) + " " + rows.getValueAt(r, 1));
                d.getRootPane().getDefaultButton().doClick();
            } else {
                shown.add(d.getTitle());
                d.dispose();
            }
        });
        assertEquals(List.of("Edit Controls"), titles, shown.toString());
        assertEquals(List.of("true true", "Change the state of Door at the times given below.", "10.0 s create", "20.0 s remove"), shown);
        assertEquals(fds, export(dir));
    }

    /** FDS text pasted by Edit > Paste reads the model's devices and controls, pasted twice too (Undo gives the export back); only an ID found nowhere is warned of. */
    @Test
    void pastedTextConnectsToTheModelsDevicesAndControls(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&DEVC ID='T1', QUANTITY='TEMPERATURE', XYZ=1,1,1.9, SETPOINT=70 /\n"
            + "&DEVC ID='T2', QUANTITY='TEMPERATURE', XYZ=3,1,1.9, SETPOINT=70 /\n&CTRL ID='EITHER', FUNCTION_TYPE='ANY', INPUT_ID='T1','T2' /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        // The clipboard holds an OBST on EITHER, a new CTRL BOTH, an OBST on BOTH, and an OBST on
        // NONE, an ID that neither the model nor the pasted text defines.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(
            "&OBST ID='Gate', XB=2,2.2,0,1,0,2, CTRL_ID='EITHER' /\n&CTRL ID='BOTH', FUNCTION_TYPE='ALL', INPUT_ID='T1','T2' /\n"
            + "&OBST ID='Flap', XB=0.2,0.4,0,1,0,2, CTRL_ID='BOTH' /\n&OBST ID='Lid', XB=3,3.2,0,1,0,2, CTRL_ID='NONE' /\n"), null);
        List<String> warnings = new ArrayList<>();
        List<String> titles = answering("Paste", d -> {
            // Column 2 of the warnings table holds each message. The dialog is disposed after
            // every row is read.
            javax.swing.JTable t = find(d, javax.swing.JTable.class, x -> true);
            for (int r = 0; r < t.getRowCount(); r++)
                warnings.add(t.getValueAt(r, 2).toString());
            d.dispose();
        });
        assertEquals(List.of("FDS Warnings"), titles);
        assertEquals(List.of("Could not find DEVC or CTRL: NONE"), warnings);
        String fds = export(dir);
        assertTrue(fds.matches("(?s).*&OBST ID='Gate'[^\\n]*CTRL_ID='EITHER'/.*"), fds);
        // BOTH is written with LATCH=.TRUE., though the pasted text gave none.
        assertTrue(fds.contains("&CTRL ID='BOTH', FUNCTION_TYPE='ALL', LATCH=.TRUE., INPUT_ID='T1','T2'/"), fds);
        answering("Paste", JDialog::dispose);
        String again = export(dir);
        // Pasted a second time, the gate comes in as Gate1, still on EITHER. Splitting on the
        // EITHER record gives 2 pieces, so that CTRL is written once and is not duplicated.
        assertTrue(again.matches("(?s).*&OBST ID='Gate1'[^\\n]*CTRL_ID='EITHER'/.*") && again.split("&CTRL ID='EITHER'").length == 2, again);
        // Undo takes back only the second paste, so the export equals the one after the first.
        SwingUtilities.invokeAndWait(() -> eltabex.gui.actions.Actions.getUndoAction().actionPerformed(null));
        assertEquals(fds, export(dir));
    }

    @Test
    void deadbandOnAThermocoupleTakesItsBoundsThroughTheLinks(@TempDir Path dir) throws Exception {
        eltabex.domain.geom.Obstruction hatch = new eltabex.domain.geom.Obstruction("Hatch", melvotra.geometry.objs.node.GeomNodeUtil.newNode(
            new melvotra.geometry.objs.AABoxGeom(new javax.vecmath.Point3d(0, 0, 0), new javax.vecmath.Point3d(0.1, 1, 2))),
            new eltabex.domain.boundcond.surf.Surface[] { mod.getDefaultSurface() });
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new AddTask<>(mod.getObstructions(), hatch), "Add"));
        // The thermocouples present before are remembered, so the one made by New Thermocouple...,
        // accepted with its defaults, is found by difference.
        Set<Object> before = new HashSet<>(mod.getDevices().flatten(eltabex.domain.devices.measurers.Thermocouple.class));
        answering("New Thermocouple...", d -> d.getRootPane().getDefaultButton().doClick());
        String tc = mod.getDevices().flatten(eltabex.domain.devices.measurers.Thermocouple.class).stream()
            .filter(t -> !before.contains(t)).findFirst().get().getName();
        Set<String> done = new HashSet<>();
        List<String> shown = new ArrayList<>();
        List<String> titles = answering("Edit Activation Controls...", d -> {
            try {
                if (newControl(d, done, "THERMO"))
                    return;
                if (d.getTitle().equals("Edit Controls") && done.contains("name") && done.add("deadband")) {
                    // Deadband; the statement's links choose the thermocouple, the bounds 50 and 70, and Hatch; OK
                    button(d, "Deadband Control (e.g. Thermostat)").doClick();
                    javax.swing.JEditorPane statement = find(d, javax.swing.JEditorPane.class, t -> true);
                    // MSRSOURCES opens a list of measurers. The thermocouple's name is selected,
                    // and a button-1 mouse release at (1, 1) is dispatched to the list, as a click
                    // would end.
                    link(statement, "MSRSOURCES");
                    javax.swing.JList<?> msrs = find(popup(d), javax.swing.JList.class, l -> true);
                    msrs.setSelectedValue(tc, false);
                    msrs.dispatchEvent(new java.awt.event.MouseEvent(msrs, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
                    // Each bound link opens a popup with one value field, and commit applies the
                    // text as leaving the field would: DBLOWERV gets 50 and DBUPPERV gets 70.
                    for (String[] bound : new String[][] { { "DBLOWERV", "50" }, { "DBUPPERV", "70" } }) {
                        link(statement, bound[0]);
                        ValueField<?> fld = find(popup(d), ValueField.class, f -> true);
                        fld.setText(bound[1]);
                        fld.commit();
                    }
                    link(statement, "SINKS");
                    javax.swing.JTable objs = find(popup(d), javax.swing.JTable.class, t -> true);
                    for (int r = 0; r < objs.getRowCount(); r++)
                        if ("Hatch".equals(objs.getValueAt(r, 1)))
                            objs.setValueAt(true, r, 0);
                    button(popup(d), "OK").doClick();
                    shown.add(text(statement));
                    d.getRootPane().getDefaultButton().doClick();
                } else if (!d.getTitle().equals("Edit Controls") || done.contains("deadband")) {
                    shown.add(d.getTitle());
                    d.dispose();
                }
            } catch (RuntimeException e) { // not to the crash handler, which ends the run
                shown.add(e.toString());
                d.dispose();
            }
        });
        // The statement after all the links. The dialog titles are the failure message.
        assertEquals(List.of("When " + tc + " goes below 50 °C make it absent; above 70 °C make it present Hatch after a delay of 0 s."), shown, titles.toString());
        String fds = export(dir);
        // SETPOINT lists the lower bound, then the upper, and the deadband is written with
        // LATCH=.FALSE. and the thermocouple as its input.
        assertTrue(fds.contains("&CTRL ID='THERMO', FUNCTION_TYPE='DEADBAND', ON_BOUND='UPPER', SETPOINT=50.0,70.0, LATCH=.FALSE., INPUT_ID='" + tc + "'/"), fds);
        assertTrue(fds.matches("(?s).*&OBST ID='Hatch'[^\\n]*CTRL_ID='THERMO'/.*"), fds);
        // in English units the bounds are shown and typed in °F, and written in °C
        shown.clear();
        // The unit system is switched to English and restored in finally, so later tests see the
        // original.
        eltabex.unitsystem.UnitSystem units = app.getUnitSystem();
        app.setUnitSystem(eltabex.unitsystem.EnglishUS.getInstance());
        try {
            answering("Edit Activation Controls...", d -> {
                if (d.getTitle().equals("Edit Controls") && done.add("english")) {
                    find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getControls().get("THERMO"), false);
                    javax.swing.JEditorPane statement = find(d, javax.swing.JEditorPane.class, t -> true);
                    shown.add(text(statement));
                    link(statement, "DBLOWERV");
                    ValueField<?> fld = find(popup(d), ValueField.class, f -> true);
                    shown.add(fld.getText());
                    fld.setText("41");
                    fld.commit();
                    shown.add(text(statement));
                    d.getRootPane().getDefaultButton().doClick();
                } else {
                    shown.add(d.getTitle());
                    d.dispose();
                }
            });
        } finally {
            app.setUnitSystem(units);
        }
        // Shown in °F: 50 °C is 50 × 9/5 + 32 = 122 °F and 70 °C is 158 °F. Typing 41 °F gives (41
        // − 32) × 5/9 = 5 °C, which the export writes as SETPOINT=5.0, with the upper bound still
        // 70.0.
        assertEquals(List.of("When " + tc + " goes below 122 °F make it absent; above 158 °F make it present Hatch after a delay of 0 s.",
            "122 °F", "When " + tc + " goes below 41 °F make it absent; above 158 °F make it present Hatch after a delay of 0 s."), shown);
        fds = export(dir);
        assertTrue(fds.contains("&CTRL ID='THERMO', FUNCTION_TYPE='DEADBAND', ON_BOUND='UPPER', SETPOINT=5.0,70.0,"), fds);
    }

    /** Custom records left unsynchronized are written as typed, and the objects drive the CTRL the statement chose. */
    @Test
    void customRecordsNotSynchronizedDriveTheChosenCtrl(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        // A gate and two heat detectors that share one PROP. The CTRL they feed exists only once
        // it is typed in the dialog.
        Files.writeString(in, "&OBST ID='Gate', XB=1,1.2,0,1,0,2 /\n"
            + "&PROP ID='L74', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
            + "&DEVC ID='HD1', PROP_ID='L74', XYZ=1,1,1.9 /\n&DEVC ID='HD2', PROP_ID='L74', XYZ=3,1,1.9 /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        Set<String> done = new HashSet<>();
        List<String> shown = new ArrayList<>();
        List<String> titles = answering("Edit Activation Controls...", d -> {
            if (newControl(d, done, "CUST"))
                return;
            if (d.getTitle().equals("Edit Controls") && done.contains("name") && done.add("custom")) {
                // Custom; the records typed, left unsynchronized; the objects link ticks Gate; OK
                button(d, "Custom").doClick();
                // The custom records are typed into the text area and left unsynchronized. The
                // statement's SINKS link then ticks Gate.
                find(d, javax.swing.JTextArea.class, t -> true).setText("&CTRL ID='BOTH', FUNCTION_TYPE='ALL', INPUT_ID='HD1','HD2' /");
                javax.swing.JEditorPane statement = find(d, javax.swing.JEditorPane.class, t -> true);
                link(statement, "SINKS");
                javax.swing.JTable objs = find(popup(d), javax.swing.JTable.class, t -> true);
                for (int r = 0; r < objs.getRowCount(); r++)
                    if ("Gate".equals(objs.getValueAt(r, 1)))
                        objs.setValueAt(true, r, 0);
                button(popup(d), "OK").doClick();
                shown.add(text(statement));
                d.getRootPane().getDefaultButton().doClick();
            } else if (!d.getTitle().equals("Edit Controls") || done.contains("custom")) {
                shown.add(d.getTitle());
                d.dispose();
            }
        });
        String fds = export(dir);
        assertTrue(fds.contains("&CTRL ID='BOTH', FUNCTION_TYPE='ALL', INPUT_ID='HD1','HD2'/"), fds);
        assertTrue(fds.matches("(?s).*&OBST ID='Gate'[^\\n]*CTRL_ID='BOTH'/.*"), fds);
        // Reopened with CUST selected, the statement is recorded again and must match the one
        // shown when the control was made.
        answering("Edit Activation Controls...", d -> {
            find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getControls().get("CUST"), false);
            shown.add(text(find(d, javax.swing.JEditorPane.class, t -> true)));
            d.dispose();
        });
        assertEquals(List.of("Use the custom control BOTH to create Gate.", "Use the custom control BOTH to create Gate."), shown, titles.toString());
        // read into a new model with no warning and written again, the CTRL (its LATCH as FDS reads it) and the door's CTRL_ID stay
        PyroMod read = new PyroMod();
        // The export is parsed into a new PyroMod and must give no warnings. It is then rendered
        // again with the app's render properties, and the CTRL now carries LATCH=.TRUE.
        eltabex.io.fds.FDSParseResult result = eltabex.io.fds.FDS.newParser(6).parseFile(dir.resolve("model.fds").toString(), read);
        assertTrue(result.warningReport.isEmpty(), fds);
        File again = dir.resolve("again.fds").toFile();
        eltabex.io.fds.FDS.newRenderer(read, app.getFDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(again);
        String fds2 = Files.readString(again.toPath());
        assertTrue(fds2.contains("&CTRL ID='BOTH', FUNCTION_TYPE='ALL', LATCH=.TRUE., INPUT_ID='HD1','HD2'/"), fds2);
        assertTrue(fds2.matches("(?s).*&OBST ID='Gate'[^\\n]*CTRL_ID='BOTH'/.*"), fds2);
    }

    /** Answers Edit Controls' New... and names the new control; false once both are done. */
    static boolean newControl(JDialog d, Set<String> done, String name) {
        // Returns true when it handled the dialog. The keys new and name make each step happen
        // once, so the caller's own steps run only after the name is entered.
        if (d.getTitle().equals("Edit Controls") && done.add("new"))
            button(d, "New...").doClick();
        else if (d.getTitle().equals("New Control") && done.add("name")) {
            find(d, JTextComponent.class, t -> true).setText(name);
            d.getRootPane().getDefaultButton().doClick();
        } else
            return false;
        return true;
    }

    /** The popup a statement's link shows. */
    static Container popup(JDialog d) {
        // The first showing window that d owns. Optional.get throws when no popup is open.
        return (Container) java.util.Arrays.stream(d.getOwnedWindows()).filter(Window::isShowing).findFirst().get();
    }

    /**
     * The whole document text, trimmed. A BadLocationException is wrapped in an AssertionError so
     * callers inside lambdas need not declare it.
     */
    static String text(javax.swing.JEditorPane p) {
        try {
            return p.getDocument().getText(0, p.getDocument().getLength()).trim();
        } catch (javax.swing.text.BadLocationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the statement's link with the given href; false when it has none. */
    static boolean link(javax.swing.JEditorPane p, String href) {
        // Walks the HTML anchors. For the first anchor whose HREF equals href, it builds an
        // ACTIVATED event with no URL, href as its description and the character element at the
        // anchor's start, and hands it straight to every hyperlink listener. No mouse event or
        // layout is involved.
        javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) p.getDocument();
        for (javax.swing.text.html.HTMLDocument.Iterator it = doc.getIterator(javax.swing.text.html.HTML.Tag.A); it.isValid(); it.next())
            if (href.equals(it.getAttributes().getAttribute(javax.swing.text.html.HTML.Attribute.HREF))) {
                javax.swing.event.HyperlinkEvent e = new javax.swing.event.HyperlinkEvent(p, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED,
                    null, href, doc.getCharacterElement(it.getStartOffset()));
                for (javax.swing.event.HyperlinkListener l : p.getHyperlinkListeners())
                    l.hyperlinkUpdate(e);
                return true;
            }
        return false;
    }

    @Test
    void meshCellSizeTypedThroughItsLinkIsSaved() throws Exception {
        // M1 spans 5 m in x with 10 cells, so each cell is 0.5 m. The 0.25 m typed later gives 5 /
        // 0.25 = 20 x divisions, which is checked below.
        eltabex.domain.Grid g = new eltabex.domain.Grid("M1", new UnitPoint3D(0, 0, 0, org.jscience.physics.units.SI.METER),
            new UnitPoint3D(5, 5, 2, org.jscience.physics.units.SI.METER), 10, 10, 4);
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().exec(new AddTask<>(mod.getGridManager(), g), "Add"));
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Edit Meshes...", d -> {
            if (d.getTitle().equals("Edit Meshes") && done.add("click")) {
                // the cell sizes shown are a link to a dialog that takes a size
                melvotra.gui.guiLabel l = find(d, melvotra.gui.guiLabel.class, x -> x.getText() != null && x.getText().contains("<a href"));
                // A MOUSE_CLICKED at (2, 2) with click count 1, dispatched to the label that holds
                // the link.
                l.dispatchEvent(new java.awt.event.MouseEvent(l, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
            } else if (d.getTitle().equals("Set cell size") && done.add("size")) {
                find(d, ValueField.class, f -> true).setText("0.25");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("Edit Meshes") && done.contains("size") && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else if (!d.getTitle().equals("Edit Meshes"))
                d.dispose();
        });
        assertEquals(List.of("Edit Meshes", "Set cell size"), titles);
        assertEquals(20, mod.getGridManager().get("M1").getXDivisions().length);
    }

    /** Edit Meshes' order spinner moves the mesh with its unsaved edit, asking nothing; the list follows the new order. */
    @Test
    void meshMovedByTheOrderSpinnerKeepsItsUnsavedEdit(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        // OrdC comes first in the file, then OrdA, then OrdB.
        Files.writeString(in, "&MESH ID='OrdC', IJK=10,10,10, XB=0,1,0,1,0,1 /\n&MESH ID='OrdA', IJK=10,10,10, XB=1,2,0,1,0,1 /\n"
            + "&MESH ID='OrdB', IJK=20,20,20, XB=2,3,0,1,0,1 /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        List<String> shown = new ArrayList<>();
        List<String> titles = answering("Edit Meshes...", d -> {
            // Acts only while shown is empty, so the steps run on the first poll alone, and OK
            // closes the dialog.
            if (d.getTitle().equals("Edit Meshes") && shown.isEmpty()) {
                // OrdC selected, its description typed, the spinner one place on; the list's order and selection
                javax.swing.JList<?> l = find(d, javax.swing.JList.class, x -> true);
                l.setSelectedValue(mod.getGridManager().get("OrdC"), false);
                find(d, guiTextField.class, t -> true).setText("moved");
                javax.swing.JSpinner sp = find(d, javax.swing.JSpinner.class, x -> true);
                // Spinner value plus one moves OrdC one place.
                sp.setValue((Integer) sp.getValue() + 1);
                for (int i = 0; i < l.getModel().getSize(); ++i)
                    shown.add(((eltabex.domain.INamed) l.getModel().getElementAt(i)).getName());
                shown.add(((eltabex.domain.INamed) l.getSelectedValue()).getName());
                d.getRootPane().getDefaultButton().doClick();
            } else if (!d.getTitle().equals("Edit Meshes"))
                d.dispose();
        });
        assertEquals(List.of("Edit Meshes"), titles);
        // The list also holds meshes from other tests, so only the Ord meshes are compared: the
        // order OrdA, OrdC, OrdB, then the selection, still OrdC.
        shown.removeIf(n -> !n.startsWith("Ord"));
        assertEquals(List.of("OrdA", "OrdC", "OrdB", "OrdC"), shown);
        String fds = export(dir);
        // OrdC's record ends with the typed description and is followed directly by OrdB, written
        // unchanged with IJK 20.
        assertTrue(fds.matches("(?s).*&MESH ID='OrdA'.*&MESH ID='OrdC'[^\\n]*moved\n&MESH ID='OrdB', IJK=20,20,20, XB=2.0,3.0.*"), fds);
        // File > New, not saved: the others find the model as before
        answering("New", d -> button(d, "No").doClick());
    }

    @Test
    void newHeatDetectorTakesTheNewModelsLinkAndIsExported(@TempDir Path dir) throws Exception {
        Set<String> done = new HashSet<>();
        // Defaults only. The detector must then have a model, and the export must hold a LINK
        // TEMPERATURE quantity.
        List<String> titles = answering("New Heat Detector...", d -> {
            if (d.getTitle().equals("Heat Detector") && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else
                d.dispose();
        });
        assertEquals(List.of("Heat Detector"), titles);
        HeatDetector hd = mod.getDevices().flatten(HeatDetector.class).iterator().next();
        assertNotNull(hd.getModel());
        String fds = export(dir);
        assertTrue(fds.contains("&DEVC ID='" + hd.getName() + "'"), fds);
        assertTrue(fds.contains("QUANTITY='LINK TEMPERATURE'"), fds);
    }

    /** A control renamed in Edit Controls is written under its new name, and Undo brings the old one back. */
    @Test
    void renamedControlIsWrittenUnderItsNewName(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&MESH ID='M', IJK=10,10,10, XB=0,4,0,2,0,2 /\n&OBST ID='Door', XB=1,1.2,0,1,0,2 /\n"
            + "&PROP ID='L74', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
            + "&DEVC ID='HD1', PROP_ID='L74', XYZ=1,1,1.9 /\n&DEVC ID='HD2', PROP_ID='L74', XYZ=3,1,1.9 /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        Set<String> done = new HashSet<>();
        answering("Edit Activation Controls...", d -> {
            if (newControl(d, done, "FIRE"))
                return;
            if (d.getTitle().equals("Edit Controls") && done.contains("name") && done.add("fire")) {
                // Detector; the links tick HD1 and HD2, and Door; OK
                button(d, "Detector").doClick();
                javax.swing.JEditorPane statement = find(d, javax.swing.JEditorPane.class, t -> true);
                // Each pick gives the link's href, then the names to tick. The Detector's sources
                // are HD1 and HD2, and its sink is Door.
                for (List<String> pick : List.of(List.of("DETSOURCES", "HD1", "HD2"), List.of("SINKS", "Door"))) {
                    link(statement, pick.get(0));
                    javax.swing.JTable objs = find(popup(d), javax.swing.JTable.class, t -> true);
                    for (int r = 0; r < objs.getRowCount(); r++)
                        if (pick.contains(objs.getValueAt(r, 1)))
                            objs.setValueAt(true, r, 0);
                    button(popup(d), "OK").doClick();
                }
                d.getRootPane().getDefaultButton().doClick();
            } else if (!d.getTitle().equals("Edit Controls") || done.contains("fire"))
                d.dispose();
        });
        String fds = export(dir);
        assertTrue(fds.contains("&CTRL ID='FIRE', FUNCTION_TYPE='ANY', LATCH=.FALSE., INPUT_ID='HD1','HD2'/"), fds);
        // reopened, FIRE chosen, Rename... 'HEAT', OK
        List<String> shown = new ArrayList<>();
        // Steps: Edit Controls selects FIRE and clicks Rename...; the rename dialog, any other
        // title, gets HEAT and OK; Edit Controls seen again records the control names and presses
        // OK.
        answering("Edit Activation Controls...", d -> {
            if (d.getTitle().equals("Edit Controls") && done.add("rename")) {
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getControls().get("FIRE"), false);
                button(d, "Rename...").doClick();
            } else if (d.getTitle().equals("Edit Controls")) {
                javax.swing.ListModel<?> names = find(d, javax.swing.JList.class, l -> true).getModel();
                for (int i = 0; i < names.getSize(); i++)
                    shown.add(((eltabex.domain.INamed) names.getElementAt(i)).getName());
                d.getRootPane().getDefaultButton().doClick();
            } else {
                find(d, JTextComponent.class, t -> true).setText("HEAT");
                d.getRootPane().getDefaultButton().doClick();
            }
        });
        // After the rename, the list holds a single control, HEAT.
        assertEquals(List.of("HEAT"), shown);
        fds = export(dir);
        assertTrue(fds.contains("&CTRL ID='HEAT', FUNCTION_TYPE='ANY', LATCH=.FALSE., INPUT_ID='HD1','HD2'/"), fds);
        assertTrue(fds.matches("(?s).*&OBST ID='Door'[^\\n]*CTRL_ID='HEAT'/.*"), fds);
        // Exporting twice gives the same text.
        assertEquals(fds, export(dir));
        SwingUtilities.invokeAndWait(() -> mod.getTaskManager().undo());
        // Undo restores the old name in every place it was written: the CTRL ID and Door's
        // CTRL_ID.
        assertEquals(fds.replace("'HEAT'", "'FIRE'"), export(dir));
        // File > New, not saved: the others do not find the imported model
        answering("New", d -> button(d, "No").doClick());
    }

    /** Objects driven by a device straight (DEVC_ID) open as "any of" it, OK keeps DEVC_ID, and a delay writes a control of an ID of its own, read back as written. */
    @Test
    void objectsDrivenByADeviceOpenAsItsDetectorStatement(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&HEAD CHID='d' /\n&MESH ID='MD', IJK=10,10,10, XB=0,4,0,2,0,2 /\n"
            + "&DEVC ID='T1D', QUANTITY='TEMPERATURE', XYZ=1,1,1.9, SETPOINT=70 /\n&DEVC ID='HD1D', PROP_ID='L74D', XYZ=3,1,1.9 /\n"
            + "&PROP ID='L74D', QUANTITY='LINK TEMPERATURE', ACTIVATION_TEMPERATURE=74 /\n"
            + "&OBST ID='DoorD', XB=1,1.2,0,1,0,2, DEVC_ID='T1D' /\n&OBST ID='FlapD', XB=3,3.2,0,1,0,2, DEVC_ID='HD1D' /\n&TAIL /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        List<String> shown = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        // HD1D and T1D chosen, OK untouched; then HD1D's delay 10 s, OK; then HD1D reopened
        for (String delay : new String[] { null, "10", "" }) {
            // A fresh done set for each round. The null round selects HD1D and T1D and presses OK
            // untouched; the 10 round sets HD1D's delay through the DELAY link, then OK; the empty
            // round reselects HD1D to read its statement.
            Set<String> done = new HashSet<>();
            titles.addAll(answering("Edit Activation Controls...", d -> {
                if (!d.getTitle().equals("Edit Controls") || !done.add("open")) {
                    d.dispose();
                    return;
                }
                for (String devc : delay == null ? List.of("HD1D", "T1D") : List.of("HD1D")) {
                    // The controls list is looked up by the device's ID.
                    find(d, javax.swing.JList.class, l -> true).setSelectedValue(mod.getControls().get(devc), false);
                    shown.add(text(find(d, javax.swing.JEditorPane.class, t -> true)));
                }
                if (delay != null && !delay.isEmpty() && link(find(d, javax.swing.JEditorPane.class, t -> true), "DELAY")) {
                    ValueField<?> fld = find(popup(d), ValueField.class, f -> true);
                    fld.setText(delay);
                    fld.commit();
                }
                d.getRootPane().getDefaultButton().doClick();
            }));
            if (delay == null) {
                String fds = export(dir);
                // After the untouched OK, both objects still name their device in DEVC_ID.
                assertTrue(fds.matches("(?s).*&OBST ID='DoorD'[^\\n]*DEVC_ID='T1D'/.*&OBST ID='FlapD'[^\\n]*DEVC_ID='HD1D'/.*"), fds);
            }
        }
        assertEquals(List.of("Edit Controls", "Edit Controls", "Edit Controls"), titles);
        assertEquals(List.of("When any of HD1D activate, create FlapD after a delay of 0 s.",
            "When any of T1D[2] activate, create DoorD after a delay of 0 s.",
            "When any of HD1D activate, create FlapD after a delay of 0 s.",
            "When any of HD1D activate, create FlapD after a delay of 10 s."), shown);
        String fds = export(dir);
        // The TIME_DELAY control has an ID given by the program. The backreference \1 requires
        // FlapD's CTRL_ID to be that same ID.
        assertTrue(fds.matches("(?s).*&CTRL ID='(\\w+)', FUNCTION_TYPE='TIME_DELAY', DELAY=10.0,.*&OBST ID='FlapD'[^\\n]*CTRL_ID='\\1'/.*"), fds);
        assertTrue(fds.matches("(?s).*&OBST ID='DoorD'[^\\n]*DEVC_ID='T1D'/.*"), fds);
        // File > New, the export imported with no warning and written again as it was
        answering("New", d -> button(d, "No").doClick());
        // Reimported with the main frame and the last flag true, inside answering so any dialog it
        // shows is recorded. None may show.
        assertEquals(List.of(), answering(new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                assertTrue(eltabex.io.ImportFDSFile.readFDSFile(app.getMainFrame(), app, dir.resolve("model.fds").toString(), mod, true));
            }
        }, JDialog::dispose));
        assertEquals(fds, export(dir));
    }

    @Test
    void newLayerZoningDeviceIsEditedAndWritten(@TempDir Path dir) throws Exception {
        Set<String> done = new HashSet<>();
        List<String> titles = answering("New Layer Zoning Device...", d -> {
            if (!d.getTitle().equals("Layer Zoning Device") || !done.add("ok")) {
                d.dispose();
                return;
            }
            // Upper Temperature is toggled off, leaving Layer Height and Lower Temperature, as the
            // later check shows.
            button(d, "Upper Temperature").doClick();
            Container line = find(d, eltabex.gui.geom.LineSegGeomEditor.class, p -> true);
            List<ValueField<?>> xyz = new ArrayList<>();
            // Six fields in depth-first order get the ends (1, 2, 0) and (1, 2, 3). They come out
            // as XB=1.0,1.0,2.0,2.0,0.0,3.0, that is, the x pair, the y pair and the z pair.
            for (String text : List.of("1", "2", "0", "1", "2", "3")) {
                ValueField<?> f = find(line, ValueField.class, v -> !xyz.contains(v));
                f.setText(text);
                f.commit(); // as the focus leaves it
                xyz.add(f);
            }
            d.getRootPane().getDefaultButton().doClick();
        });
        assertEquals(List.of("Layer Zoning Device"), titles);
        LayerMeasurer layer = mod.getDevices().flatten(LayerMeasurer.class).iterator().next();
        String fds = export(dir);
        for (String q : List.of("LAYER HEIGHT", "LOWER TEMPERATURE"))
            assertTrue(fds.contains("QUANTITY='" + q + "', XB=1.0,1.0,2.0,2.0,0.0,3.0"), fds);
        assertTrue(!fds.contains("UPPER TEMPERATURE"), fds);
        // Properties of the selected device shows it as made; OK keeps it
        done.clear();
        List<Boolean> shown = new ArrayList<>();
        // Reopened through Edit on the selected node. The three buttons read back true, false,
        // true, and OK leaves one LayerMeasurer and the same export.
        titles = answering((javax.swing.Action) eltabex.gui.actions.Actions.EDIT_SELECTED_NODE_ACTION, d -> {
            if (d.getTitle().equals("Layer Zoning Device") && done.add("ok")) {
                for (String m : List.of("Layer Height", "Upper Temperature", "Lower Temperature"))
                    shown.add(button(d, m).isSelected());
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertEquals(List.of("Layer Zoning Device"), titles);
        assertEquals(List.of(true, false, true), shown);
        assertEquals(List.of(layer), new ArrayList<>(mod.getDevices().flatten(LayerMeasurer.class)));
        assertEquals(fds, export(dir));
    }

    @Test
    void thermocouplesRecordPreviewFollowsItsFields() throws Exception {
        // the preview shown, as by default (a saved preference may have turned it off)
        eltabex.PyroPrefs.set(eltabex.PyroPrefs.PREF_RECORD_PREVIEW, true, false);
        AbstractButton item = MainWindowTest.menuItem(app.getMainFrame().getJMenuBar(), "New Thermocouple...");
        // invokeLater rather than answering, so this test holds the open dialog and drives it step
        // by step. The dialog is looked for every 100 ms, up to 100 times, about 10 s.
        SwingUtilities.invokeLater(() -> item.getAction().actionPerformed(null));
        DeviceDlg<?>[] dlg = { null };
        for (int i = 0; i < 100 && dlg[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w instanceof DeviceDlg && w.isShowing())
                        dlg[0] = (DeviceDlg<?>) w;
            });
        }
        assertNotNull(dlg[0]);
        JTextPane preview = find(dlg[0], JTextPane.class, t -> true);
        try {
            // the name typed, then Location X entered; each preview is drawn on the event thread after it
            SwingUtilities.invokeAndWait(() -> find(dlg[0], guiTextField.class, t -> true).setText("TCX"));
            // An empty invokeAndWait returns only after every event queued before it has run, so
            // the preview is read after its redraw.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(preview.getText().contains("&DEVC ID='TCX', QUANTITY='THERMOCOUPLE', XYZ=0.0,0.0,0.0/"), preview.getText());
            SwingUtilities.invokeAndWait(() -> {
                ValueField<?> x = find(dlg[0], ValueField.class, f -> f.getParent() instanceof FreePointGeomEditor);
                x.setText("7");
                x.commit();
            });
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(preview.getText().contains("&DEVC ID='TCX', QUANTITY='THERMOCOUPLE', XYZ=7.0,0.0,0.0/"), preview.getText());
        } finally {
            // Cancel runs in finally so the modal dialog does not stay open for the tests after.
            SwingUtilities.invokeAndWait(() -> button(dlg[0], "Cancel").doClick());
        }
    }

    @Test
    void aStatisticNameInUseIsRefused() throws Exception {
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Statistics...", d -> {
            // The title plus the identity hash tells apart the two New Statistic dialogs, which
            // share a title.
            String id = d.getTitle() + System.identityHashCode(d);
            // Edit Statistics clicks New... until two New Statistic dialogs have been given a
            // name, then presses OK. Each New Statistic gets MAX_TEMP and OK once. The second is
            // refused, its Invalid Entry message is disposed by the last branch, and on the next
            // poll that dialog, already in done, is cancelled.
            if (d.getTitle().equals("Edit Statistics") && done.stream().filter(t -> t.startsWith("New Statistic")).count() < 2)
                button(d, "New...").doClick();
            else if (d.getTitle().equals("Edit Statistics"))
                d.getRootPane().getDefaultButton().doClick();
            else if (d.getTitle().equals("New Statistic") && done.add(id)) {
                find(d, JTextComponent.class, t -> true).setText("MAX_TEMP");
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("New Statistic"))
                button(d, "Cancel").doClick();
            else
                d.dispose();
        });
        // the second is refused with a message
        assertEquals(List.of("Edit Statistics", "New Statistic", "Invalid Entry"), titles);
        // Only the first MAX_TEMP was kept.
        assertEquals(1, mod.getMsrStatMgr().flatten(IMeasurementStat.class).size());
    }

    /** Delete in Edit Surfaces asks what the surface's obstruction takes instead, as Edit > Delete does. */
    @Test
    void deletingASurfaceInUseAsksForItsReplacement(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&MATL ID='STEEL', DENSITY=7850, CONDUCTIVITY=45, SPECIFIC_HEAT=0.46 /\n"
            + "&SURF ID='RED', COLOR='RED', MATL_ID='STEEL', THICKNESS=0.01 /\n&OBST ID='Box', XB=2,2.5,1,1.5,0,0.5, SURF_ID='RED' /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        Object red = mod.getSurfaceMgr().get("RED");
        Set<String> done = new HashSet<>();
        List<String> titles = answering("Edit Surfaces...", d -> {
            // Steps: RED selected, then Delete; the Delete confirmation gets Yes; Replace Surfaces
            // picks ADIABATIC and OK; Edit Surfaces, once RED is no longer in the manager, presses
            // OK.
            if (d.getTitle().equals("Edit Surfaces") && done.add("delete")) {
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(red, false);
                button(d, "Delete").doClick();
            } else if (d.getTitle().equals("Delete"))
                button(d, "Yes").doClick();
            else if (d.getTitle().equals("Replace Surfaces") && done.add("replace")) {
                find(d, javax.swing.JComboBox.class, c -> true).setSelectedItem(mod.getSurfaceMgr().get("ADIABATIC"));
                d.getRootPane().getDefaultButton().doClick();
            } else if (d.getTitle().equals("Edit Surfaces") && !mod.getSurfaceMgr().flatten().contains(red) && done.add("ok"))
                d.getRootPane().getDefaultButton().doClick();
            else if (!d.getTitle().equals("Edit Surfaces"))
                d.dispose();
        });
        assertEquals(List.of("Edit Surfaces", "Delete", "Replace Surfaces"), titles);
        String fds = export(dir);
        // RED appears nowhere, and Box now names ADIABATIC.
        assertTrue(!fds.contains("'RED'") && fds.matches("(?s).*&OBST ID='Box'[^\\n]*SURF_ID='ADIABATIC'/.*"), fds);
        // Undo restores both the surface and Box's SURF_ID.
        SwingUtilities.invokeAndWait(() -> eltabex.gui.actions.Actions.getUndoAction().actionPerformed(null));
        fds = export(dir);
        assertTrue(fds.contains("&SURF ID='RED'") && fds.matches("(?s).*&OBST ID='Box'[^\\n]*SURF_ID='RED'/.*"), fds);
    }

    /**
     * Edit Scenarios' New... (the toolbar's) selects the new scenario and shows it; activated there, an object
     * disabled in it is left out of its file only when Export Scenarios writes each scenario and the batch.
     */
    @Test
    void newScenarioIsSelectedAndExportedWithoutItsDisabledObject(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&MESH ID='ScnMesh', IJK=10,10,10, XB=0,4,0,2,0,2 /\n&OBST ID='ScnKeep', XB=1,1.2,0,1,0,2 /\n"
            + "&OBST ID='ScnGone', XB=3,3.2,0,1,0,2 /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        // The toolbar is a private field. Its Edit Scenarios button is the one whose action is an
        // EditScenariosAction.
        java.lang.reflect.Field tb = EltaBex.class.getDeclaredField("d_mainToolbar");
        tb.setAccessible(true);
        AbstractButton edit = find((Container) tb.get(app), AbstractButton.class, b -> b.getAction() instanceof eltabex.domain.scenario.EditScenariosAction);
        List<String> shown = new ArrayList<>();
        List<String> titles = answering(edit.getAction(), d -> {
            if (d.getTitle().equals("New Scenario")) {
                find(d, JTextComponent.class, t -> true).setText("ScnNoB");
                d.getRootPane().getDefaultButton().doClick();
            } else if (shown.isEmpty()) {
                // The first dialog that is not New Scenario clicks New.... Once New Scenario
                // closes, the next one records the selected scenario's name and the non-editable
                // text field, then clicks Activate and OK.
                shown.add("new");
                button(d, "New...").doClick();
            } else {
                // the list's selection and the editor's Scenario ID; Activate, OK
                shown.add(((eltabex.domain.INamed) find(d, javax.swing.JList.class, l -> true).getSelectedValue()).getName());
                shown.add(find(d, guiTextField.class, t -> !t.isEditable()).getText());
                button(d, "Activate").doClick();
                d.getRootPane().getDefaultButton().doClick();
            }
        });
        assertEquals(List.of("Edit Scenarios", "New Scenario"), titles);
        // Both the list selection and the read-only field show ScnNoB, and it becomes the active
        // scenario.
        assertEquals(List.of("new", "ScnNoB", "ScnNoB"), shown);
        assertEquals("ScnNoB", mod.getScenarios().getActive().getName());
        // ScnGone disabled in ScnNoB; saved as s.psm; FDS > Export Scenarios...
        SwingUtilities.invokeAndWait(() -> {
            mod.getSelectionModel().setSelection(List.of(mod.getObstructions().get("ScnGone")));
            ((javax.swing.Action) eltabex.gui.actions.Actions.DISABLE_NODE_ACTION).actionPerformed(null);
            // Saving as s.psm gives the names that Export Scenarios writes into dir:
            // run_scenarios-s.bat and one directory s-<scenario> per scenario.
            assertTrue(app.doSave(dir.resolve("s.psm").toFile()));
        });
        // Export Scenarios must show no dialog.
        assertEquals(List.of(), answering("Export Scenarios...", JDialog::dispose));
        String bat = Files.readString(dir.resolve("run_scenarios-s.bat"));
        assertTrue(bat.contains("PUSHD s-Default\n") && bat.contains("PUSHD s-ScnNoB\n") && bat.contains("Completed"), bat);
        String def = Files.readString(dir.resolve("s-Default/s.fds")), noB = Files.readString(dir.resolve("s-ScnNoB/s.fds"));
        // ScnGone is in the Default scenario's file and absent from ScnNoB's, which still holds
        // ScnKeep.
        assertTrue(def.contains("&OBST ID='ScnGone'") && noB.contains("&OBST ID='ScnKeep'") && !noB.contains("ScnGone"), noB);
        // File > New, not saved: the others find the model as before
        answering("New", d -> button(d, "No").doClick());
    }

    /** An adiabatic surface read from FDS, its description typed in Edit Surfaces and OK: it stays adiabatic. */
    @Test
    void aStaticSurfaceKeepsItsTypeWhenItsDescriptionIsEdited(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&SURF ID='KeptAdia', ADIABATIC=.TRUE. /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        eltabex.domain.boundcond.surf.Surface surf = mod.getSurfaceMgr().get("KeptAdia");
        Set<String> done = new HashSet<>();
        answering("Edit Surfaces...", d -> {
            if (d.getTitle().equals("Edit Surfaces") && done.add("ok")) {
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(surf, false);
                // The first editable text field inside the SurfacePanel is taken as the
                // description.
                find(find(d, eltabex.gui.boundcond.SurfacePanel.class, p -> true), guiTextField.class, guiTextField::isEditable).setText("kept");
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertEquals("kept", surf.getFYI());
        // The description is kept and the surface stays SurfDescStatic.Adiabatic.
        assertTrue(surf.getSurfDesc() instanceof eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic, String.valueOf(surf.getSurfDesc()));
    }

    /** An adiabatic surface read from FDS, switched to Mirror in Edit Surfaces and OK: it is a mirror. */
    @Test
    void aStaticSurfaceSwitchedToAnotherStaticTypeTakesIt(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&SURF ID='SwitchedAdia', ADIABATIC=.TRUE. /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        eltabex.domain.boundcond.surf.Surface surf = mod.getSurfaceMgr().get("SwitchedAdia");
        Set<String> done = new HashSet<>();
        answering("Edit Surfaces...", d -> {
            if (d.getTitle().equals("Edit Surfaces") && done.add("ok")) {
                find(d, javax.swing.JList.class, l -> true).setSelectedValue(surf, false);
                // The combo box showing ADIABATIC is taken as the type chooser, and MIRROR is set
                // on it.
                find(d, javax.swing.JComboBox.class, c -> c.getSelectedItem() == eltabex.gui.boundcond.SurfacePanel.ADIABATIC)
                    .setSelectedItem(eltabex.gui.boundcond.SurfacePanel.MIRROR);
                d.getRootPane().getDefaultButton().doClick();
            } else
                d.dispose();
        });
        assertTrue(surf.getSurfDesc() instanceof eltabex.domain.boundcond.surf.SurfDescStatic.Mirror, String.valueOf(surf.getSurfDesc()));
    }

    /** Edit Surfaces shows a layered surface chosen after another layered one with its Surface Props and its own geometry. */
    @Test
    void aLayeredSurfaceShownAfterAnotherTakesItsGeometry(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.fds");
        Files.writeString(in, "&MATL ID='LayMatl', DENSITY=7850, CONDUCTIVITY=45, SPECIFIC_HEAT=0.46 /\n"
            + "&SURF ID='LayFirst', MATL_ID='LayMatl', THICKNESS=0.01 /\n"
            + "&SURF ID='LaySecond', MATL_ID='LayMatl', THICKNESS=0.02, GEOMETRY='CARTESIAN', LENGTH=0.5, WIDTH=0.4 /\n");
        SwingUtilities.invokeAndWait(() -> assertTrue(eltabex.io.ImportFDSFile.readFDSFile(null, app, in.toString(), mod, false)));
        List<String> shown = new ArrayList<>();
        answering("Edit Surfaces...", d -> {
            if (d.getTitle().equals("Edit Surfaces") && shown.isEmpty()) {
                javax.swing.JList<?> list = find(d, javax.swing.JList.class, l -> true);
                // LayFirst is selected first, so the panel switches from one layered surface to
                // LaySecond.
                list.setSelectedValue(mod.getSurfaceMgr().get("LayFirst"), false);
                list.setSelectedValue(mod.getSurfaceMgr().get("LaySecond"), false);
                javax.swing.JTabbedPane tabs = find(find(d, eltabex.gui.boundcond.SurfacePanel.class, p -> true), javax.swing.JTabbedPane.class, t -> true);
                for (int i = 0; i < tabs.getTabCount(); i++)
                    shown.add(tabs.getTitleAt(i));
                Container geom = (Container) tabs.getComponentAt(tabs.indexOfTab("Geometry"));
                shown.add(String.valueOf(find(geom, javax.swing.JComboBox.class, c -> true).getSelectedItem()));
            }
            // Disposed without OK on every call, so nothing is saved. The empty check keeps the
            // recording to the first poll.
            d.dispose();
        });
        // The Geometry combo box's selection, recorded last, must be Cartesian, from LaySecond's
        // GEOMETRY.
        assertTrue(shown.contains("Surface Props") && shown.get(shown.size() - 1).equals("Cartesian"), shown.toString());
    }

    /** The Set Active Reaction dialog opened with an active reaction that it does not list selects nothing and gives none. */
    @Test
    void setActiveReactionWithTheActiveOneNotListedGivesNone() throws Exception {
        eltabex.domain.reaction.Reaction listed = new eltabex.domain.reaction.Reaction("Listed", eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
        eltabex.domain.reaction.Reaction active = new eltabex.domain.reaction.Reaction("Active", eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
        List<Object> chosen = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Built on the event thread with Listed as its only choice and Active, which is not in
            // that list, as the current reaction. The dialog is never shown.
            eltabex.gui.reaction.SetActiveReacDlg dlg = new eltabex.gui.reaction.SetActiveReacDlg(List.of(listed), r -> r.getName(), active);
            chosen.add(dlg.getSelectedReac());
            dlg.dispose();
        });
        // Arrays.asList is used because List.of rejects null. The selected reaction must be null.
        assertEquals(java.util.Arrays.asList((Object) null), chosen);
    }
}
