/*
 * Drives the program's shared Swing dialogs against one application that is started once on the
 * event thread and shared by every test, checking how OK, Cancel, closing and deleting act on the
 * model and on the dialogs. A test either builds a dialog itself or starts an op that opens one,
 * using its own thread or invokeLater when the call would block until the dialog closes. It then
 * waits for the window with showing, presses buttons or sets fields through onEdt, and reaches
 * components by type with findAll or optionPane. Message boxes are answered by setting their
 * JOptionPane's value. Results are checked afterwards, with polling where an edit reaches the
 * model later.
 */
package merlin.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Param;
import common.data.EscalatorPreference;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.AddBGImage;
import merlin.actions.EditObjects;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.RunInferno;
import merlin.builders.DoorBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.image.BGImage;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.gui.stat.UniformEditor;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.EditValDlg;
import merlin.mv.gui.OccEditorPanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.unitsystem.UnitSystem;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.PolyUtil;
import melvotra.gui.ValueField;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.TeciProps;
import melvotra.util.stat.UniformCurve;

/**
 * The shared dialogs as the egress program's own dialogs use them, driven on the event thread
 * behind the licence check: OK asks the editors' checks, a dialog holds the edits of the panels in
 * it, and a closing button closes the window.
 */
class DialogRulesTest {

    /**
     * Created once in start and shared by every test in the class.
     */
    private static MerlinApp s_app;

    /**
     * Builds and shows the application on the event thread; invokeAndWait returns only when it is
     * ready.
     */
    @BeforeAll
    static void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            s_app = new MerlinApp(new String[0]);
            s_app.getMainFrame().setVisible(true);
        });
    }

    /**
     * Unlike Runnable, a Job may throw checked exceptions.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * Runs job on the event thread and waits. A checked exception is wrapped in RuntimeException,
     * and invokeAndWait reports any throwable, failed assertions included, to the caller as
     * InvocationTargetException, so a failure inside fails the test.
     */
    private static void onEdt(Job job) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The showing window that p accepts, waited for. */
    private static Window showing(Predicate<Window> p) throws Exception {
        // Polls up to 600 times, sleeping 100 ms between rounds but not before the first, so at
        // most about 60 s; the window list is read on the event thread, and when several windows
        // match, the last in getWindows order is kept.
        Window[] found = { null };
        for (int i = 0; i < 600 && found[0] == null; i++) {
            if (i > 0)
                Thread.sleep(100);
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && p.test(w))
                        found[0] = w;
            });
        }
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Depth-first search for the first JOptionPane below c; null means the window is not a message
     * box.
     */
    private static JOptionPane optionPane(Container c) {
        for (Component child : c.getComponents()) {
            JOptionPane o = child instanceof JOptionPane ? (JOptionPane) child
                    : child instanceof Container ? optionPane((Container) child) : null;
            if (o != null)
                return o;
        }
        return null;
    }

    /**
     * Unlike a stop-at-match search, it also looks inside components that matched, so findAll with
     * Component.class returns every descendant; out is returned for chaining.
     */
    private static <T> List<T> findAll(Container c, Class<T> type, List<T> out) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                out.add(type.cast(child));
            if (child instanceof Container)
                findAll((Container) child, type, out);
        }
        return out;
    }

    @Test
    void okIsRefusedWhileTheEditorRefusesItsEntries() throws Exception {
        UniformEditor[] ed = { null };
        @SuppressWarnings("unchecked")
        EditValDlg<UniformCurve>[] dlg = new EditValDlg[1];
        onEdt(() -> {
            // the speed dialog of a profile, as PopupValEditor opens it: min 1.0, max 1.4 m/s
            ed[0] = new UniformEditor(5);
            ed[0].setValue(new UniformCurve(new UnitDouble(1.0, SI.METER.divide(SI.SECOND)),
                    new UnitDouble(1.4, SI.METER.divide(SI.SECOND))));
            // The modal dialog is opened later from a queued task, so the test thread is free to
            // drive it.
            dlg[0] = new EditValDlg<>(s_app.getMainFrame(), "Speed", ed[0]);
        });
        SwingUtilities.invokeLater(dlg[0]::doModal);
        showing(w -> w == dlg[0]);
        // A minimum of 1.6 above the maximum of 1.4 breaks the Min <= Max rule.
        onEdt(() -> ed[0].d_min.setText("1.6"));
        // OK is clicked from a queued task because the refusal opens a modal message that would
        // otherwise hold onEdt's invokeAndWait.
        SwingUtilities.invokeLater(() -> dlg[0].getButton(guiDialog.OK).doClick());
        Window msg = showing(w -> w instanceof JDialog && optionPane(w) != null);
        onEdt(() -> {
            assertEquals("Req: Min <= Max", optionPane(msg).getMessage());
            msg.dispose();
        });
        onEdt(() -> {
            // After the message is dismissed the dialog stays open and the editor still holds min
            // 1.0, so the refused entry was not stored.
            assertTrue(dlg[0].isShowing());
            assertEquals(1.0, ed[0].getValue().getMin().getValueNoUnit(), 1e-9);
            dlg[0].getButton(guiDialog.CANCEL).doClick();
        });
    }

    @Test
    void okStoresAnEditMadeInATabOfTheDialog() throws Exception {
        MerlinData md = s_app.getData();
        // EditSimParams waits for its dialog, so it runs on its own thread.
        new Thread(() -> new EditSimParams().run(s_app, md)).start();
        Window dlg = showing(w -> w instanceof EditSimParamsDlg);
        onEdt(() -> {
            // Misc tab: Snapshot Interval 90 s, then OK with the entry still in the field
            for (Component c : findAll((Container) dlg, Component.class, new ArrayList<>()))
                if (c.getClass().getName().endsWith("$MiscEditor")) {
                    ((JTabbedPane) c.getParent()).setSelectedComponent(c);
                    findAll((Container) c, guiUnitDoubleField.class, new ArrayList<>()).get(0).setText("90 s");
                }
            ((guiDialog) dlg).getButton(guiDialog.OK).doClick();
        });
        // The new interval reaches simParams after OK, not at once, so it is polled for up to 600
        // x 100 ms.
        for (int i = 0; i < 600 && md.simParams.dtSnapshot.getValue(SI.SECOND) != 90; i++)
            Thread.sleep(100);
        assertEquals(90, md.simParams.dtSnapshot.getValue(SI.SECOND), 1e-9);
    }

    @Test
    void ignoringTheModelWarningsLetsTheRunGoOn() throws Exception {
        MerlinData md = s_app.getData();
        // a room with an exit, and an occupant keeping a social distance while forced separation is on
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(400, 0, 0), new Point3d(406, 0, 0), new Point3d(406, 4, 0), new Point3d(400, 4, 0)));
        // The room spans x 400..406 and y 0..4; the door at (406,2,0) sits on its east wall.
        EgressRoom room = md.selection.getSelected(EgressRoom.class).iterator().next();
        DoorBuilder db = new DoorBuilder(md);
        db.setP1(new UnitPoint3D(new Point3d(406, 2, 0), Geometry.LENGTH_UNIT));
        db.addDoor(s_app.getMainFrame());
        // wait for the queued add: its notification rebuilds the topology (door disconnected, then
        // reconnected to its rooms) on the event thread before the worker takes the next op
        UIHook.run(null, "wait for the door", new AMerlinOp() {
            @Override public void run(MerlinApp a, MerlinData d) { }
        }, UIHook.WAIT_FOR_OP | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
        // The social distance is set on a copy of the first profile, so the stored profile is left
        // as it was.
        OccProfile prof = new OccProfile(md.profiles.getMembers(OccProfile.class).iterator().next());
        prof.setProperty(OccProfile.PROP_SOCIAL_DIST, new ConstantCurve(new UnitDouble(1, SI.METER)));
        EgressAgent agent = new EgressAgent(prof, md.behaviors.getMembers(Behavior.class).iterator().next(), 1L);
        agent.setLocation(new OccLocation(room, Collections.emptyList(), false, false, new Point3d(402, 2, 0)));
        md.beginWrite();
        md.agents.add(agent);
        md.endWrite();
        Param p = new Param("x.txt", System.getProperty("java.io.tmpdir"));
        p.force_separation = true;
        CompletableFuture<String> check = new CompletableFuture<>();
        // The check runs on the event thread and opens the modal warnings dialog there; the future
        // gets "go on" when it returns normally, or the exception text when it throws.
        SwingUtilities.invokeLater(() -> {
            try {
                RunInferno.thoroughCheckForErrors(s_app, md, p);
                check.complete("go on");
            } catch (Exception e) {
                check.complete(e.toString());
            }
        });
        Window dlg = showing(w -> w instanceof WarningDlg);
        onEdt(() -> {
            assertEquals("Model Warnings", ((JDialog) dlg).getTitle());
            ((guiDialog) dlg).getButton(guiDialog.OK).doClick();
        });
        // Pressing OK in the warnings dialog lets thoroughCheckForErrors return without throwing
        // within 10 s.
        assertEquals("go on", check.get(10, TimeUnit.SECONDS));
        // The agent is removed again so later tests do not meet it; the room and door stay.
        md.beginWrite();
        md.agents.remove(agent);
        md.endWrite();
    }

    /**
     * OK hides a dialog: the background image dialog, which keeps itself after doModal, gives its
     * image once OK closed it; a dialog left as it is is disposed of when doModal returns.
     */
    @Test
    void okHidesTheDialogAndDoModalDisposesOfIt(@TempDir Path dir) throws Exception {
        File png = dir.resolve("plan.png").toFile();
        // An 80 x 40 pixel image placed with 80 pixels as 16 m, as in the image dialog.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        Image img = (Image) ImageManager.getImage(png.getPath());
        BGImage bg = new BGImage(png.getPath(), img);
        AddBGImage.applyBGInfo(bg, new BGImageDlg.ImageInfo(img, new BGImageXform(new Point2d(0, 0),
                new Point3d(0, 0, 0), new Point2d(0, 0), new Point2d(80, 0), 16, 0), 1f));
        MerlinData md = s_app.getData();
        md.beginWrite();
        AddBGImage.addBGImage(md, bg);
        md.endWrite();
        // Properties... on the selected image, opacity 40 %, OK
        CompletableFuture<String> edit = new CompletableFuture<>();
        // The properties op waits while the image dialog is up, so it runs on its own thread; any
        // throwable is handed back as text through the future.
        new Thread(() -> {
            try {
                EditProps.UI_HOOK.getMerOp().run(s_app, md);
                edit.complete("done");
            } catch (Throwable t) {
                edit.complete(t.toString());
            }
        }).start();
        Window dlg = showing(w -> w instanceof BGImageDlg);
        onEdt(() -> {
            // Sets the first slider of the dialog to 40; the check below expects this to give an
            // opacity of 0.4.
            findAll((Container) dlg, JSlider.class, new ArrayList<>()).get(0).setValue(40);
            ((guiDialog) dlg).getButton(guiDialog.OK).doClick();
        });
        assertEquals("done", edit.get(10, TimeUnit.SECONDS));
        // The dialog's opacity was read after OK hid it.
        assertEquals(0.4f, bg.getOpacity(), 1e-6);

        @SuppressWarnings("unchecked")
        EditValDlg<UniformCurve>[] val = new EditValDlg[1];
        CompletableFuture<Integer> ret = new CompletableFuture<>();
        onEdt(() -> {
            UniformEditor ed = new UniformEditor(5);
            ed.setValue(new UniformCurve(new UnitDouble(1.0, SI.METER.divide(SI.SECOND)),
                    new UnitDouble(1.4, SI.METER.divide(SI.SECOND))));
            val[0] = new EditValDlg<>(s_app.getMainFrame(), "Speed", ed);
        });
        // doModal's return value is handed back through the future so the pressed button can be
        // checked.
        SwingUtilities.invokeLater(() -> ret.complete(val[0].doModal()));
        showing(w -> w == val[0]);
        onEdt(() -> val[0].getButton(guiDialog.OK).doClick());
        assertEquals(guiDialog.OK, ret.get(10, TimeUnit.SECONDS));
        // Once doModal has returned, the dialog is no longer displayable, so it was disposed of.
        onEdt(() -> assertFalse(val[0].isDisplayable()));
    }

    /**
     * The run window of a running simulation: Cancel and the window's close button each ask once
     * whether to save the progress; backing out keeps the window, Yes stops the run and closes it.
     */
    @Test
    void backingOutOfStoppingARunKeepsTheRunWindow() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        RunSimDlg[] dlg = { null };
        onEdt(() -> {
            dlg[0] = new RunSimDlg(s_app.getMainFrame());
            // A proxy listener records the name of each DlgListener method called on it and
            // returns null from all of them.
            dlg[0].addListener((RunSimDlg.DlgListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { RunSimDlg.DlgListener.class }, (o, m, a) -> heard.add(m.getName()) ? null : null));
            dlg[0].doModeless();
            // The running state is what makes stopping ask first.
            dlg[0].setState(RunSimDlg.SIM_RUNNING);
        });
        // The two ways of stopping: a click on the dialog's OK-slot button, and the window-closing
        // event that the close button sends.
        List<Runnable> presses = List.of(() -> dlg[0].getButton(guiDialog.OK).doClick(),
                () -> dlg[0].dispatchEvent(new WindowEvent(dlg[0], WindowEvent.WINDOW_CLOSING)));
        for (Runnable press : presses) {
            SwingUtilities.invokeLater(press);
            Window q = showing(w -> w instanceof JDialog && optionPane(w) != null);
            // CANCEL_OPTION backs out of the question.
            onEdt(() -> optionPane(q).setValue(JOptionPane.CANCEL_OPTION));
            onEdt(() -> {
                // No second question has opened, and the run window is still up.
                for (Window w : Window.getWindows())
                    assertFalse(w.isShowing() && optionPane(w) != null, "asked again");
                assertTrue(dlg[0].isShowing());
            });
        }
        SwingUtilities.invokeLater(presses.get(0));
        Window q = showing(w -> w instanceof JDialog && optionPane(w) != null);
        // Yes stops the run: the window is disposed of, and apart from actionOK the listener heard
        // only one call, actionStop, across both back-outs and this Yes.
        onEdt(() -> optionPane(q).setValue(JOptionPane.YES_OPTION));
        onEdt(() -> {
            assertFalse(dlg[0].isDisplayable());
            assertEquals(List.of("actionStop"), heard.stream().filter(h -> !h.equals("actionOK")).toList());
        });
    }

    /**
     * The occupants' More... dialog: an escalator preference made local and changed there, then
     * cancelled, leaves the occupant as it was.
     */
    @Test
    void cancelDropsAnEditMadeInTheAdvancedOccupantDialog() throws Exception {
        MerlinData md = s_app.getData();
        EgressAgent agent = new EgressAgent(new OccProfile(md.profiles.getMembers(OccProfile.class).iterator().next()),
                md.behaviors.getMembers(Behavior.class).iterator().next(), 1L);
        // The escalator preference before any edit, to compare with after the cancel.
        Object pref = agent.getProperty(OccProfile.PROP_ESCALATOR_PREF);
        // The fourth panel of the occupant editor, bound to this one agent; its first button opens
        // the additional parameters dialog.
        SelectionEditorPanel.EditorPanel pnl = new OccEditorPanel(md).getPanels().get(3);
        onEdt(() -> pnl.bind(new ArrayList<>(List.of(agent))));
        // Clicked from a queued task because it opens a modal dialog.
        SwingUtilities.invokeLater(findAll(pnl, JButton.class, new ArrayList<>()).get(0)::doClick);
        Window dlg = showing(w -> w instanceof guiDialog
                && ((guiDialog) w).getTitle().equals(Intl.intl("Additional Occupant Parameters")));
        onEdt(() -> {
            for (guiMultiStateCheckBox cb : findAll((Container) dlg, guiMultiStateCheckBox.class, new ArrayList<>()))
                if (cb.getText().equals(Intl.intl("Escalator Preference:")))
                    cb.doClick();
            // Chooses a value different from the current one: STAND_RIGHT if the preference was
            // STAND_LEFT, otherwise STAND_LEFT.
            for (JComboBox<?> cb : findAll((Container) dlg, JComboBox.class, new ArrayList<>()))
                if (cb.getItemAt(0) instanceof EscalatorPreference)
                    cb.setSelectedItem(EscalatorPreference.STAND_LEFT == pref ? EscalatorPreference.STAND_RIGHT
                            : EscalatorPreference.STAND_LEFT);
        });
        onEdt(() -> ((guiDialog) dlg).getButton(guiDialog.CANCEL).doClick());
        onEdt(() -> {
            assertFalse(dlg.isShowing());
            // After Cancel the preference has its old value and is still not defined locally in
            // the agent's profile.
            assertEquals(pref, agent.getProperty(OccProfile.PROP_ESCALATOR_PREF));
            assertFalse(agent.getProfile().isDefinedLocally(OccProfile.PROP_ESCALATOR_PREF));
        });
    }

    /**
     * The movement group templates dialog: deleting the template being edited, with an edit to it
     * unsaved, drops that edit; the template then shown is neither asked about nor changed.
     */
    @Test
    void deletingTheEditedTemplateLeavesTheNextOneAlone() throws Exception {
        MerlinData md = s_app.getData();
        // Three templates; the manager sorts by name ignoring case, and the dialog opens on Tour.
        OccGroupTypeObj family = new OccGroupTypeObj();
        family.setName("Family");
        family.setProperty(OccGroupObj.PROP_DESC, "parents and children");
        OccGroupTypeObj tour = new OccGroupTypeObj();
        tour.setName("Tour");
        tour.setProperty(OccGroupObj.PROP_DESC, "guided tour");
        OccGroupTypeObj walk = new OccGroupTypeObj();
        walk.setName("Walk");
        walk.setProperty(OccGroupObj.PROP_DESC, "walking group");
        md.beginWrite();
        md.occGroupTypes.add(family);
        md.occGroupTypes.add(tour);
        md.occGroupTypes.add(walk);
        md.endWrite();
        OccGroupTypesDlg[] dlg = { null };
        guiTextField[] desc = { null };
        onEdt(() -> {
            dlg[0] = new OccGroupTypesDlg(s_app.getMainFrame(), s_app.getUnitSystem());
            dlg[0].init(md, new EditObjects.CompositeManager<>(md, md.occGroupTypes,
                    (x, y) -> x.getName().compareToIgnoreCase(y.getName()), OccGroupTypeObj.class), tour);
            dlg[0].doModeless();
            for (guiTextField f : findAll(dlg[0], guiTextField.class, new ArrayList<>()))
                if (f.getText().equals("guided tour"))
                    desc[0] = f;
            // Tour's description is changed but not saved.
            desc[0].setText("guided tour, 30 people");
        });
        // Delete is clicked from a queued task because it opens a confirmation message.
        for (JButton b : findAll(dlg[0], JButton.class, new ArrayList<>()))
            if ("Delete...".equals(b.getText()))
                SwingUtilities.invokeLater(b::doClick);
        Window remove = showing(w -> w instanceof JDialog && optionPane(w) != null);
        onEdt(() -> optionPane(remove).setValue(JOptionPane.YES_OPTION));
        Window[] asked = { null };
        // Waits, up to 600 x 100 ms, until the field shows Family's description or some other
        // message box appears.
        for (int i = 0; i < 600 && asked[0] == null && !desc[0].getText().equals("parents and children"); i++) {
            Thread.sleep(100);
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w != remove && w.isShowing() && optionPane(w) != null)
                        asked[0] = w;
            });
        }
        // An unexpected question is answered No before the asserts, so the dialog can still be
        // disposed of.
        if (asked[0] != null)
            onEdt(() -> optionPane(asked[0]).setValue(JOptionPane.NO_OPTION));
        onEdt(() -> dlg[0].dispose());
        assertNull(asked[0], "asked to save the deleted template's edit onto the next one");
        // Tour is gone from the model, the field shows Family's text, and Walk keeps its
        // description.
        assertNull(tour.getParent());
        assertEquals("parents and children", desc[0].getText());
        assertEquals("walking group", walk.getProperty(OccGroupObj.PROP_DESC));
    }

    /**
     * The door state editor: loading a state with one timed change into the panel that held a
     * state with two leaves only that one change, so saving gives back the loaded state.
     */
    @Test
    void loadingAStateWithFewerChangesLeavesOnlyItsOwnRows() throws Exception {
        // true is shown as Open and false as Closed.
        DiscreteVarEditor<Boolean> ed = new DiscreteVarEditor<>(true, Intl.intl("Open"), false, Intl.intl("Closed"));
        // two holds timed changes at 30 s and 60 s, one holds a single change at 10 s.
        IVariant<Boolean> two = VariantUtil.newVariant(true, new DiscreteVariant.Entry<>(new UnitDouble(30, SI.SECOND), false),
                new DiscreteVariant.Entry<>(new UnitDouble(60, SI.SECOND), true));
        IVariant<Boolean> one = VariantUtil.newVariant(false, new DiscreteVariant.Entry<>(new UnitDouble(10, SI.SECOND), true));
        onEdt(() -> {
            guiPanel pnl = ed.getEditorPanel(UnitSystem.getType(1, true));
            ed.load(pnl, two);
            // Loading one after two must drop the extra row, so saving gives back a value equal to
            // one.
            ed.load(pnl, one);
            assertEquals(one, ed.save(pnl));
        });
    }

    /**
     * The rendering tab of the preferences: a render-prefs button whose set gives the graphics
     * buffer size (64 MB) shows that size in KB, not the stored one.
     */
    @Test
    void aRenderPrefsButtonShowsTheBufferSizeOfItsSet() throws Exception {
        Object[] shown = { null };
        onEdt(() -> {
            TeciProps def = new TeciProps();
            // 64 MB in bytes: 64 x 1024 x 1024 = 67108864.
            def.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 64L * 1024L * 1024L);
            // The third argument supplies def; clicking Default below should load its values into
            // the rendering tab.
            EditPreferencesDlg dlg = new EditPreferencesDlg(s_app.getMainFrame(),
                    () -> s_app.getModelView().getRenderComp().getOpenGLInfo(), () -> def, TeciProps::new, TeciProps::new);
            dlg.init(s_app);
            for (JButton b : findAll(dlg, JButton.class, new ArrayList<>()))
                if (b.getText().equals(Intl.intl("Default")))
                    b.doClick();
            for (JLabel l : findAll(dlg, JLabel.class, new ArrayList<>()))
                if (l.getText().equals(Intl.intl("Max. Graphics Buffer Size (KB):"))) {
                    List<Component> row = List.of(l.getParent().getComponents());
                    // The value field is the component right after its label in the same parent.
                    shown[0] = ((ValueField<?>) row.get(row.indexOf(l) + 1)).getValue();
                }
            dlg.dispose();
        });
        // 67108864 bytes / 1024 = 65536 KB, the size from def rather than the stored one.
        assertEquals(65536, shown[0]);
    }
}
