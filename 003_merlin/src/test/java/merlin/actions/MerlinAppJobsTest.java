/*
 * Runs the egress program's model edits and jobs end to end against one application that is
 * started once on the event thread and shared by every test. Most tests take the application's
 * MerlinData and build rooms through addRoom, each at its own x offset so their footprints stay
 * apart, since the tests here do not remove what they add. Each test then runs an op (undo and
 * redo, copy and paste, door, stair, find, import, extraction, results viewer, plots) and checks
 * the model or window state it leaves. Several jobs finish on a worker or on the event thread, so
 * tests either queue an empty op through UIHook to wait for earlier ops or poll in bounded loops
 * of 100 ms sleeps. The simulation test writes the input through InfernoUtil and WriteMesh and
 * expects the engine to stop at its licence manager.
 */
package merlin.actions;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import common.io.FileUtil;
import inferno.data2.Occupant;
import inferno.sim.Engine;
import inferno.sim.Param;
import inferno.sim.RoomUsageWriter;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.importgeom.IImporter;
import merlin.actions.importgeom.ImportCSV;
import merlin.actions.importgeom.ImportOptions;
import merlin.actions.importgeom.ImportPSM;
import merlin.builders.RoomGeomBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.scripting.ScriptObj;
import merlin.actions.copypaste.Copy;
import merlin.actions.floorextract.ExtractFloor2DSel;
import merlin.actions.copypaste.Paste;
import merlin.actions.copypaste.PasteHandler;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.egress.geom.EgressCorridor;
import melvotra.gui.IDomainObject;
import melvotra.util.Warning;
import merlin.builders.DoorBuilder;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.gui.Plot2dDlg;
import merlin.gui.PthFindDlg;
import melvotra.gui.CkBoxListPanel;
import melvotra.gui.dialogs.AFindDlg;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiLabel;
import melvotra.units.UnitPoint3D;
import melvotra.geometry.AABox;
import melvotra.geometry.objs.BGImageXform;
import melvotra.gui.wizard.AWizardCard;
import melvotra.image.Image;
import melvotra.util.IPropertySet;
import melvotra.util.stat.Urn;
import melvotra.image.ImageManager;
import melvotra.scene3d.gui.BGImageDlg;
import merlin.data.image.BGImage;
import merlin.gui.ActivationDlg;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.TaskProgress;

/**
 * The egress program as merlin.Run starts it: its licence check refuses, and behind it the model
 * edits and the simulation run that it would start.
 */
class MerlinAppJobsTest {

    /**
     * Created once in start and never replaced, so every test works on the same application and
     * the same model.
     */
    private static MerlinApp s_app;

    /**
     * Swing components are built and shown on the event thread; invokeAndWait blocks until this is
     * done, so no test sees a null s_app or an unshown frame.
     */
    @BeforeAll
    static void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            s_app = new MerlinApp(new String[0]);
            s_app.getMainFrame().setVisible(true);
        });
    }

    /** A 6 x 4 m room from x (the tests' rooms lie apart). */
    private static EgressRoom addRoom(MerlinData md, double x) {
        // An ADD build of the rectangle with corners (x,0), (x+6,0), (x+6,4) and (x,4) on z = 0,
        // giving 6 x 4 = 24 m², the area checked after pasting.
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(x, 0, 0), new Point3d(x + 6, 0, 0), new Point3d(x + 6, 4, 0), new Point3d(x, 4, 0)));
        // Relies on the build leaving the new room selected; the first selected room is returned,
        // and iterator().next() throws NoSuchElementException if nothing is selected.
        return md.selection.getSelected(EgressRoom.class).iterator().next();
    }

    @Test
    void licenceCheckRefuses() throws Exception {
        ActivationDlg dlg = null;
        // The activation dialog opens by itself after startup, so the windows are scanned every
        // 100 ms for up to 600 rounds (about 60 s) until a showing ActivationDlg turns up.
        for (int i = 0; i < 600 && dlg == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ActivationDlg && w.isShowing())
                    dlg = (ActivationDlg) w;
        }
        assertNotNull(dlg);
        // With no activation given, the licence manager reports the program as not authorized.
        assertFalse(common.PathfinderLM.getInstance().isAuthorized());
    }

    @Test
    void roomIsUndoable() {
        MerlinData md = s_app.getData();
        // A room's parent is the model node it was added to: undo detaches it (parent null) and
        // redo puts back the same object, not a copy.
        EgressRoom room = addRoom(md, 0);
        assertNotNull(room.getParent());
        Undo.undo(md);
        assertNull(room.getParent());
        Undo.redo(md);
        assertNotNull(room.getParent());
    }

    @Test
    void simulationRunStopsAtLicence(@TempDir Path dir) throws Exception {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md, 20);
        room.setName("Office 20");
        // The first stored profile is copied for the agent rather than shared, so a later change
        // to this agent's profile leaves the stored one alone.
        OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
        Behavior beh = md.behaviors.getMembers(Behavior.class).iterator().next();
        EgressAgent agent = new EgressAgent(new OccProfile(prof), beh, 1L);
        // (22,2,0) lies inside the room built at x = 20, which spans x 20..26 and y 0..4.
        agent.setLocation(new OccLocation(room, Collections.emptyList(), false, false, new Point3d(22, 2, 0)));
        md.agents.add(agent);
        ScriptObj script = new ScriptObj();
        // A custom script is added so the check below can show it is carried into the knowledge
        // base.
        script.setScript("api.simctl.onExit(function() {});");
        md.customScripts.add(script);
        // The model's file name sets the root name; the input file written below under dir is then
        // checked as office.txt.
        md.filename = dir.resolve("office.pth").toString();
        String rootFn = InfernoUtil.rootFn(md.filename);
        File d = dir.toFile();
        // Parameters are built first, since the knowledge base build takes them; it collects model
        // problems into the empty list passed in.
        Param p = InfernoUtil.mkInfernoParam(s_app, md, d, rootFn, false);
        InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, false, new ArrayList<>());
        // The custom script passes into the knowledge base unchanged and as its only script.
        assertEquals(List.of(script.getScript()), kb.kb.getScripts());
        WriteMesh.writeInputFile(md, d, rootFn, kb, p);
        // The knowledge base is initialised after the input file was written from it and before
        // the engine takes it.
        kb.kb.init();
        Engine e = new Engine(s_app.getPrefs(), kb.kb, p, null);
        assertTrue(new File(d, "office.txt").isFile());
        e.run();
        // run starts the simulation, which fails on its own thread; waitUntilFinished rethrows
        // that failure wrapped in ExecutionException, whose cause carries the licence manager's
        // message.
        ExecutionException ex = assertThrows(ExecutionException.class, () -> e.waitUntilFinished(50));
        assertEquals("Unable to start license manager.", ex.getCause().getMessage());

        // the room counts, as the simulator writes them, in the time-history plot of the results
        RoomUsageWriter w = new RoomUsageWriter(kb.kb);
        // Writes a header and a single frame at time 0 to the nodes file that getNodesFn names for
        // d and rootFn, the file read back below.
        w.open(p);
        w.writeHeader();
        w.writeFrame(0);
        w.close();
        File csv = FileUtil.getNodesFn(d, rootFn);
        // The first line is the header; splitting it on commas gives the column names, with the
        // room name kept in quotes.
        String[] cols = Files.readAllLines(csv.toPath()).get(0).split(",");
        assertTrue(List.of(cols).contains("\"Office 20\""));
        CkBoxListPanel[] list = new CkBoxListPanel[1];
        // The plot dialog is created, loaded and disposed on the event thread; the list panel
        // found inside it is passed out through the one-element array.
        SwingUtilities.invokeAndWait(() -> {
            // The function given to the dialog returns an empty Optional for every input.
            Plot2dDlg dlg = new Plot2dDlg(f -> Optional.empty());
            try {
                dlg.loadDataFile(csv, dlg.getCountMode(), Optional.empty());
            } catch (IOException x) {
                throw new UncheckedIOException(x);
            }
            list[0] = findList(dlg.getContentPane());
            dlg.dispose();
        });
        // The plot's checkbox list has exactly one entry fewer than the header has columns.
        assertEquals(cols.length - 1, list[0].getItemCount());
    }

    /**
     * Depth-first search for the first CkBoxListPanel below c, returning null when there is none;
     * it does not look inside a matching panel.
     */
    private static CkBoxListPanel findList(Container c) {
        for (Component child : c.getComponents()) {
            CkBoxListPanel l = child instanceof CkBoxListPanel ? (CkBoxListPanel) child
                    : child instanceof Container ? findList((Container) child) : null;
            if (l != null)
                return l;
        }
        return null;
    }

    @Test
    void resultsViewerLoadsResultsOverSocket(@TempDir Path dir) throws Exception {
        MerlinData md = s_app.getData();
        md.filename = dir.resolve("office.pth").toString();
        // An empty results file is created where getResultsFn puts it for root office, so the
        // viewer has a file to load.
        File pfr = FileUtil.getResultsFn(dir.toFile(), "office");
        assertTrue(pfr.createNewFile());
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is swapped for an autoflushing stream so the viewer's printed lines can
        // be read while it runs; the finally block puts the old stream back.
        System.setOut(new PrintStream(seen, true));
        try {
            new Behemoth().run(s_app, md);
            String loaded = "Results of " + pfr.getPath();
            // Polls stdout every 100 ms, up to 200 times (about 20 s), for the line saying this
            // file was loaded.
            for (int i = 0; i < 200 && !seen.toString().contains(loaded); i++)
                Thread.sleep(100);
            assertTrue(seen.toString().contains(loaded), seen.toString());
            // The path must not appear as a -r argument in the output, showing it was sent over
            // the socket rather than on the command line.
            assertFalse(seen.toString().contains("-r, " + pfr.getPath()), "sent over the socket, not the command line");
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void fdsFileImportsThroughLoaderJar(@TempDir Path dir) throws Exception {
        // The test is skipped, not failed, when the eltabex jar is missing from the resources.
        assumeTrue(new File(s_app.getResourceFile("eltabex-lite/eltabex.jar")).isFile(), "the FDS program is not built");
        Path fds = dir.resolve("room.fds");
        // A minimal FDS input: one 5 x 5 x 3 m mesh of 10 x 10 x 10 cells, one 1 x 1 x 3 m
        // obstruction inside it, and the closing TAIL record.
        Files.writeString(fds, "&MESH IJK=10,10,10, XB=0,5,0,5,0,3 /\n&OBST XB=1,2,1,2,0,3 /\n&TAIL /\n");
        ImportOptions opts = new ImportOptions(s_app.getData());
        opts.reset(fds.toFile());
        IImporter.Result r = new ImportPSM().read(s_app, fds.toString(), opts);
        // Pruning drops empty nodes from the imported tree; something must remain afterwards, so
        // the obstruction or mesh produced geometry.
        r.root.prune();
        assertFalse(r.root.isEmpty());
    }

    @Test
    void copiedRoomPastesBack() throws Exception {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md, 40);
        // Copy takes the selected room, which is the one just added; the undo that follows removes
        // it from the model so the paste cannot return the same object still in place.
        new Copy().run(s_app, md);
        Undo.undo(md);
        assertNull(room.getParent());
        new Paste().run(s_app, md);
        // Paste leaves what it added selected; a different room object with a parent and the same
        // 24 m² area shows a copy was inserted.
        EgressRoom pasted = md.selection.getSelected(EgressRoom.class).iterator().next();
        assertNotSame(room, pasted);
        assertNotNull(pasted.getParent());
        assertEquals(24, pasted.getRoomArea(), 1e-9);
    }

    @Test
    void doorOnOuterWallIsAnExit() throws Exception {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md, 60);
        DoorBuilder db = new DoorBuilder(md);
        // P1 at (66,2,0) lies on the room's east wall x = 66, halfway along its 4 m side; the door
        // is read from the search result before addDoor queues the add.
        db.setP1(new UnitPoint3D(new Point3d(66, 2, 0), Geometry.LENGTH_UNIT));
        EgressDoor door = db.getSearchResult().door;
        db.addDoor(s_app.getMainFrame());
        // wait for the queued add: its notification rebuilds the topology (door disconnected, then
        // reconnected to its rooms) on the event thread before the worker takes the next op
        UIHook.run(null, "wait for the door", new AMerlinOp() {
            @Override public void run(MerlinApp a, MerlinData d) { }
        }, UIHook.WAIT_FOR_OP | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
        assertNotNull(door.getParent());
        // A door on an outer wall with a room on one side only is an exit, and that room is its
        // room1.
        assertTrue(door.isExit());
        assertSame(room, door.getRoom1());
    }

    @Test
    void findSelectsRoomByName() throws Exception {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md, 80);
        room.setName("Lobby 80");
        // The selection is cleared under the write lock so the only selection afterwards is the
        // one the find makes.
        md.beginWrite();
        md.selection.set(new Object[0]);
        md.endWrite();
        guiComboBox<String> fld = new guiComboBox<>();
        fld.setEditable(true);
        // The text "lobby 8" differs in case from "Lobby 80" and is only part of it, so the match
        // must ignore case and accept part of a name.
        fld.getEditor().setItem("lobby 8");
        guiLabel msg = new guiLabel(" ");
        // SELECT_ALL selects every match; the selection is made later than perform returns, so it
        // is polled for up to 600 x 100 ms until it is exactly this room.
        new PthFindDlg(s_app.getMainFrame(), md).perform(fld, msg, AFindDlg.ActionAfterQuery.SELECT_ALL);
        for (int i = 0; i < 600 && !new ArrayList<>(md.selection.getSelected(EgressRoom.class)).equals(List.of(room)); i++)
            Thread.sleep(100);
        assertEquals(List.of(room), new ArrayList<>(md.selection.getSelected(EgressRoom.class)));
    }

    @Test
    void backgroundImageIsPlacedToScale(@TempDir Path dir) throws Exception {
        File png = dir.resolve("plan.png").toFile();
        // An 80 x 40 pixel image; with 80 pixels set to 16 m below, each pixel is 0.2 m.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        Image img = (Image) ImageManager.getImage(png.getPath());
        // as the image dialog gives it: the image's corner at the origin, 80 pixels are 16 m
        BGImageDlg.ImageInfo info = new BGImageDlg.ImageInfo(img, new BGImageXform(new Point2d(0, 0),
                new Point3d(0, 0, 0), new Point2d(0, 0), new Point2d(80, 0), 16, 0), 1f);
        BGImage bg = new BGImage(png.getPath(), img);
        // The image info is applied before the image is added to the model, and the add runs
        // inside the write lock.
        AddBGImage.applyBGInfo(bg, info);
        MerlinData md = s_app.getData();
        md.beginWrite();
        AddBGImage.addBGImage(md, bg);
        md.endWrite();
        assertNotNull(bg.getParent());
        // The raster's extent follows the scale: 80 px x 0.2 m = 16 m wide and 40 px x 0.2 m = 8 m
        // deep.
        AABox box = bg.getRasterGeom().getBoundingBox(new AABox());
        assertEquals(16, box.getMaxX() - box.getMinX(), 1e-9);
        assertEquals(8, box.getMaxY() - box.getMinY(), 1e-9);
    }

    @Test
    void occupantsImportFromCsvPositions(@TempDir Path dir) throws Exception {
        MerlinData md = s_app.getData();
        Path csv = dir.resolve("people.csv");
        // A header line, then two rows, each an occupant position in x,y,z.
        Files.writeString(csv, "x,y,z\n1,1,0\n2,1.5,0\n");
        ImportCSV imp = new ImportCSV();
        ImportOptions opts = new ImportOptions(md);
        opts.reset(csv.toFile());
        // the import card: all occupants of one profile and one behaviour
        AWizardCard<IPropertySet> card = imp.getCard(opts);
        List<DistributionEditor> eds = new ArrayList<>();
        // The card's distribution editors are gathered in component order; the first is used for
        // the profile and the second for the behaviour.
        findAll(card, DistributionEditor.class, eds);
        ((DistributionEditor<OccProfile>) eds.get(0)).setValue(new Urn<>(md.profiles.getMembers(OccProfile.class).iterator().next()));
        ((DistributionEditor<Behavior>) eds.get(1)).setValue(new Urn<>(md.behaviors.getMembers(Behavior.class).iterator().next()));
        // saveTo writes the card's choices back into opts, which read then uses.
        card.saveTo(opts);
        IImporter.Result r = imp.read(s_app, csv.toString(), opts);
        // The first additional result pairs the model's agent composite (v1) with a composite of
        // the imported agents (v2).
        EgressAgentComp agents = (EgressAgentComp) r.additionalObjs.get(0).v2;
        assertSame(md.agents, r.additionalObjs.get(0).v1);
        List<Point3d> at = new ArrayList<>();
        for (EgressAgent a : agents.getMembers(EgressAgent.class))
            at.add(a.getLocation());
        // The agents keep the CSV positions, in file order.
        assertEquals(List.of(new Point3d(1, 1, 0), new Point3d(2, 1.5, 0)), at);
    }

    /**
     * Collects every component of the given type below c, depth first; it does not search inside a
     * component that already matched.
     */
    private static <T> void findAll(Container c, Class<T> type, List<? super T> out) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                out.add(type.cast(child));
            else if (child instanceof Container)
                findAll((Container) child, type, out);
        }
    }

    @Test
    void stairEndsAtTheFloorOfTheRoomAbove() {
        MerlinData md = s_app.getData();
        addRoom(md, 100);
        // The upper room spans x 100..106 and y 6..14 at z = 2, north of the lower room, which
        // spans y 0..4 on z = 0.
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(100, 6, 2), new Point3d(106, 6, 2), new Point3d(106, 14, 2), new Point3d(100, 14, 2)));
        EgressRoom upper = md.selection.getSelected(EgressRoom.class).iterator().next();
        // the default 17 steps would climb 3 m, past the upper room 2 m up
        StairBuilder sb = new StairBuilder(md, CorridorBuilder.Mode.ONE_POINT);
        // In ONE_POINT mode a single point starts the stair; (103,4,0) lies on the lower room's
        // north wall, y = 4.
        sb.setPoint(0, new Point3d(103, 4, 0), true);
        EgressCorridor stair = sb.build();
        // The stair's far door opens into the upper room, and its boundary corners 2 and 3 sit at
        // that room's floor height z = 2, not at 3 m.
        assertSame(upper, stair.getDoor2().getRoom());
        assertEquals(2, stair.getBoundary()[2].z, 1e-6);
        assertEquals(2, stair.getBoundary()[3].z, 1e-6);
    }

    @Test
    void pasteSkipsAnEmptyClipboardEntry() {
        MerlinData md = s_app.getData();
        Map<IDomainObject, String> payload = new HashMap<>();
        // An entry with a null object under the composite class name stands for a clipboard entry
        // that holds nothing.
        payload.put(null, GeomComposite.class.getName());
        List<Warning> warnings = new ArrayList<>();
        // The paste handlers are prepared under the read lock; with no handlers given, the empty
        // entry yields exactly one warning rather than an exception.
        md.beginRead();
        try {
            Paste.preparePasteHandlers(md, s_app.getMainFrame(), new PasteHandler[0], payload, warnings);
        } finally {
            md.endRead();
        }
        assertEquals(1, warnings.size());
    }

    @Test
    void assistOrderSkipsAnOccupantThatCannotBePlaced(@TempDir Path dir) throws Exception {
        MerlinData md = s_app.getData();
        New.newModel(s_app, md);
        EgressRoom room = addRoom(md, 100);
        OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
        Behavior beh = md.behaviors.getMembers(Behavior.class).iterator().next();
        AssistedEvacTeam team = new AssistedEvacTeam();
        team.setName("Helpers");
        md.assistedEvacTeams.add(team);
        Behavior assist = new Behavior("Assist", new AssistOccupants(team));
        md.behaviors.add(assist);
        List<EgressAgent> order = new ArrayList<>();
        // a helper, an occupant to assist, and one to assist whose spot lies off the room's floor
        for (Point3d at : List.of(new Point3d(101, 1, 0), new Point3d(103, 2, 0), new Point3d(150, 50, 0))) {
            // The first agent gets the Assist behaviour as the helper and the rest get the
            // ordinary one; names run Occupant 0, 1, 2 and the third constructor argument runs 1,
            // 2, 3.
            EgressAgent agent = new EgressAgent(new OccProfile(prof), order.isEmpty() ? assist : beh, order.size() + 1L);
            agent.setName("Occupant " + order.size());
            agent.setLocation(new OccLocation(room, Collections.emptyList(), false, false, at));
            md.agents.add(agent);
            order.add(agent);
        }
        // The assist order holds Occupant 1 and Occupant 2 (subList 1..3 leaves out the helper),
        // copied into a new list.
        team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<>(order.subList(1, 3)));
        List<SimError> errors = new ArrayList<>();
        InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md,
                InfernoUtil.mkInfernoParam(s_app, md, dir.toFile(), "team", false), false, errors);
        // The occupant placed off the floor gives exactly one error naming it, and it is left out
        // of the team's client order, which maps only Occupant 1's id to position 0.
        assertEquals(1, errors.size());
        assertEquals(List.of(order.get(2)), new ArrayList<>(errors.get(0).causeObjs));
        Occupant placed = kb.kb.getOccs().stream().filter(o -> o.name.equals("Occupant 1")).findFirst().get();
        assertEquals(java.util.Map.of(placed.id, 0), kb.kb.getAssistedEvacTeams().get(0).clientOrder);
    }

    @Test
    void doorFlowPlotOfAnUnsavedModelOpensInFlowRateMode() throws Exception {
        MerlinData md = s_app.getData();
        String filename = md.filename;
        // A null file name makes the model count as unsaved; the finally block restores the old
        // name for later tests.
        md.filename = null;
        // Windows already open are recorded so the plot found afterwards is the one this op
        // opened.
        List<Window> before = List.of(Window.getWindows());
        Plot2dDlg[] plot = { null };
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The op runs on the event thread and returns with its plot showing; the new plot
                // is picked from the windows not in before.
                TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMerOp().run(s_app, md);
                for (Window w : Window.getWindows())
                    if (w instanceof Plot2dDlg && w.isShowing() && !before.contains(w))
                        plot[0] = (Plot2dDlg) w;
            });
        } finally {
            md.filename = filename;
        }
        assertNotNull(plot[0]);
        SwingUtilities.invokeAndWait(() -> {
            // The title starts with the flow-rate mode's name and a colon, which shows the mode
            // the plot opened in.
            assertTrue(plot[0].getTitle().startsWith(plot[0].getFlowRateMode().getModeName() + ":"), plot[0].getTitle());
            plot[0].dispose();
        });
    }

    @Test
    void cancellingRoomExtractionLeavesLaterEditsUndoable() throws Exception {
        MerlinData md = s_app.getData();
        // A single red line from (200,0,0) to (200,4,0) is added as imported scene geometry and
        // selected, as the input for room extraction.
        ImportedGeom line = new ImportedGeom("Line", new DisplayGeom(GeomNodeUtil.newNode(
                new LineSeg(new Point3d(200, 0, 0), new Point3d(200, 4, 0))),
                new UniformProps(new IPrimProps.Edge(Color.RED, 2, IPrimProps.DEF_STIPPLE, 0))));
        md.beginWrite();
        try {
            md.sceneGeom.add(line);
            md.selection.set(line);
        } finally {
            md.endWrite();
        }
        // room extraction from the selected line, with Cancel pressed in its progress dialog as it
        // adds the rooms
        ExtractFloor2DSel extract = new ExtractFloor2DSel();
        TaskProgress progress = extract.getProgress();
        // Cancels at the first progress change whose message starts with Step 2; the isCancelled
        // check makes it cancel only once.
        progress.addChangeListener(e -> {
            if (!progress.isCancelled() && progress.getMessage().startsWith("Step 2"))
                progress.cancel();
        });
        // Extraction runs on its own thread because it stops to ask for a z location in a dialog.
        Thread run = new Thread(() -> extract.run(s_app, md));
        run.start();
        // OK in its z location question
        for (int i = 0; i < 600 && run.isAlive(); i++) {
            // Each round waits up to 100 ms for the extraction thread, then clicks OK in any
            // showing input dialog; up to 600 rounds.
            run.join(100);
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof guiInputDlg)
                        ((guiInputDlg<?>) w).getButton(guiDialog.OK).doClick();
            });
        }
        assertFalse(run.isAlive());
        assertTrue(progress.isCancelled());

        // A room added after the cancelled extraction must still undo, so the cancel left the undo
        // history working.
        EgressRoom room = addRoom(md, 220);
        Undo.undo(md);
        assertNull(room.getParent());
    }
}
