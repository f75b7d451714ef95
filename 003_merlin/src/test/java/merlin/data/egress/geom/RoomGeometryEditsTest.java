/*
 * Drives the egress program's own builders on one shared application and checks the geometry they
 * produce. A door on a shared wall and a door on an outer wall are written into the simulator's
 * input file and run until the occupant leaves. A thin wall splits a room, a thick wall's
 * rectangle is subtracted, an elevator shaft is cut through two floors, and a waypoint is moved
 * onto a ramp. Each test resets the same MerlinData through File > New. Edits made outside the
 * builders sit between beginWrite and endWrite, and endWrite runs in a finally block.
 */
package merlin.data.egress.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.KB;
import inferno.sim.Param;
import melvotra.geometry.Util;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.CreateElevator;
import merlin.actions.InfernoUtil;
import merlin.actions.New;
import merlin.actions.NewFloor;
import merlin.actions.WriteMesh;
import merlin.builders.DoorBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ITimingModel;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

/**
 * Room edits that cut the rooms' geometry, from the egress program's own builders and tools:
 * doors between rooms, thin and thick walls and elevators.
 */
class RoomGeometryEditsTest {

    /**
     * Set once on the event thread before any test runs, and used by every helper.
     */
    private static MerlinApp s_app;

    @BeforeAll
    static void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Reuses the application that already exists in this JVM, if any; otherwise it creates
            // one.
            s_app = MerlinApp.getApp() != null ? MerlinApp.getApp() : new MerlinApp(new String[0]);
        });
    }

    /** A new model (the program's File > New). */
    private static MerlinData newModel() throws Exception {
        MerlinData md = s_app.getData();
        // The application's own data object is reset in place, so every test gets the same
        // MerlinData back.
        New.newModel(s_app, md);
        return md;
    }

    /** A room drawn as a rectangle at height z. */
    private static EgressRoom addRoom(MerlinData md, double x1, double y1, double x2, double y2, double z) {
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(x1, y1, z), new Point3d(x2, y1, z), new Point3d(x2, y2, z), new Point3d(x1, y2, z)));
        // The builder leaves the room it made selected, so the selection is how the helper finds
        // that room.
        return md.selection.getSelected(EgressRoom.class).iterator().next();
    }

    /** A door drawn by a click on a wall. */
    private static EgressDoor addDoor(MerlinData md, double x, double y, double z) throws Exception {
        DoorBuilder db = new DoorBuilder(md);
        db.setP1(new UnitPoint3D(new Point3d(x, y, z), Geometry.LENGTH_UNIT));
        // The door is taken from the search result before addDoor, because the add is queued and
        // only completes later.
        EgressDoor door = db.getSearchResult().door;
        db.addDoor(s_app.getMainFrame());
        // wait for the queued add: its notification rebuilds the topology (door disconnected, then
        // reconnected to its rooms) on the event thread before the worker takes the next op
        UIHook.run(null, "wait for the door", new AMerlinOp() {
            @Override public void run(MerlinApp a, MerlinData d) { }
        }, UIHook.WAIT_FOR_OP | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
        // A parent shows that the door was attached to the model once the queued add finished.
        assertNotNull(door.getParent());
        return door;
    }

    /**
     * Sums the rooms' areas; for example, two 6 by 4 rooms give 48.
     */
    private static double area(List<EgressRoom> rooms) {
        double a = 0;
        for (EgressRoom r : rooms)
            a += r.getRoomArea();
        return a;
    }

    @Test
    void occupantsLeaveThroughADoorBetweenRooms(@TempDir Path dir) throws Exception {
        MerlinData md = newModel();
        EgressRoom a = addRoom(md, 0, 0, 6, 4, 0);
        addRoom(md, 6, 0, 12, 4, 0);
        // This door at x=6 lies on the wall that both rooms share, so it is not an exit, while the
        // door at x=12 lies on the outer wall and is one.
        EgressDoor inner = addDoor(md, 6, 2, 0);
        assertFalse(inner.isExit());
        assertTrue(addDoor(md, 12, 2, 0).isExit());
        OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
        Behavior beh = md.behaviors.getMembers(Behavior.class).iterator().next();
        EgressAgent agent = new EgressAgent(new OccProfile(prof), beh, 1L);
        // The occupant starts at (2, 2) in the first room, so it has to pass the inner door and
        // then the exit.
        agent.setLocation(new OccLocation(a, Collections.emptyList(), false, false, new Point3d(2, 2, 0)));
        md.agents.add(agent);

        // the simulator's input as the program writes it
        md.filename = dir.resolve("rooms.pth").toString();
        // The input file's name comes from the model path, which is why the test reads rooms.txt
        // from the same directory.
        String rootFn = InfernoUtil.rootFn(md.filename);
        Param p = InfernoUtil.mkInfernoParam(s_app, md, dir.toFile(), rootFn, false);
        List<SimError> errors = new ArrayList<>();
        InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, false, errors);
        // errors collects the problems found while the KB is built; any entry fails the test, with
        // the list as the message.
        assertTrue(errors.isEmpty(), errors.toString());
        WriteMesh.writeInputFile(md, dir.toFile(), rootFn, kb, p);
        File txt = new File(dir.toFile(), "rooms.txt");
        String text = Files.readString(txt.toPath());
        assertTrue(text.contains(": door "), text);
        assertTrue(text.contains(": exit_door "), text);

        // the run the program starts in process, behind the Engine's check
        kb.kb.init();
        Class<?> steps = Class.forName("inferno.sim.EngineSteps");
        Constructor<?> c = steps.getDeclaredConstructor(KB.class, int.class);
        c.setAccessible(true);
        try (AutoCloseable run = (AutoCloseable) c.newInstance(kb.kb, 2)) {
            steps.getMethod("init").invoke(run);
            // run returns the time reached, at most 60; an empty agent list means the occupant
            // left before then.
            double t = (double) steps.getMethod("run", double.class).invoke(run, 60.0);
            assertTrue(kb.kb.getAgents().isEmpty(), "left at t=" + t);
        }
    }

    @Test
    void thinWallSplitsARoom() throws Exception {
        MerlinData md = newModel();
        EgressRoom room = addRoom(md, 0, 0, 6, 4, 0);
        md.beginWrite();
        List<EgressRoom> parts;
        try {
            // The cut runs at x=3 from y=-1 to y=5, past both long walls, so it crosses the whole
            // 6 by 4 room and leaves two 3 by 4 parts of 12 each.
            parts = room.addBoundary(List.of(new LineSeg(new Point3d(3, -1, 0), new Point3d(3, 5, 0))), 0);
        } finally {
            md.endWrite();
        }
        assertEquals(2, parts.size());
        assertEquals(12, parts.get(0).getRoomArea(), 1e-9);
        assertEquals(12, parts.get(1).getRoomArea(), 1e-9);
    }

    @Test
    void thickWallTakesItsFootprintFromARoom() throws Exception {
        MerlinData md = newModel();
        addRoom(md, 0, 0, 6, 4, 0);
        // the wall tool subtracts its rectangle as this builder does
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.SUBTRACT, null).build(md, null, PolyUtil.newPoly(
                new Point3d(2.9, -0.5, 0), new Point3d(3.1, -0.5, 0), new Point3d(3.1, 3, 0), new Point3d(2.9, 3, 0)));
        List<EgressRoom> rooms = new ArrayList<>(md.floors.getDeepMembers(EgressRoom.class));
        assertEquals(1, rooms.size());
        assertEquals(24 - 0.2 * 3, area(rooms), 1e-9);
    }

    @Test
    void elevatorJoinsTwoFloors() throws Exception {
        MerlinData md = newModel();
        // The 2 by 2 base room at the origin, which becomes the shaft, is joined by the door at
        // (2, 1) to the 6 by 4 room beside it.
        EgressRoom base = addRoom(md, 0, 0, 2, 2, 0);
        addRoom(md, 2, 0, 8, 4, 0);
        addDoor(md, 2, 1, 0);
        md.beginWrite();
        try {
            // The new floor lies 3 m up, and the upper room, 8 by 4 at z=3, covers both lower
            // rooms with an area of 32.
            NewFloor.createFloor(md, new UnitDouble(3, SI.METER), true, false);
        } finally {
            md.endWrite();
        }
        EgressRoom upperRoom = addRoom(md, 0, 0, 8, 4, 3);
        md.beginWrite();
        try {
            CreateElevator.createElevator(md, "Elevator", new UnitDouble(10, SIUS.unit(9)),
                    CreateElevator.getNewElevatorInfo(md, base, new Vector3d(0, 0, 1), new Floor[] {null, null}),
                    base, ITimingModel.DEF_MODEL, new UnitDouble(1, SI.METER), false);
        } finally {
            md.endWrite();
        }
        Elevator elevator = md.elevators.getMembers(Elevator.class).iterator().next();
        // The elevator has one room for each of the two floors.
        assertEquals(2, elevator.getMembers(ElevatorRoom.class).size());
        // the shaft is cut out of the upper floor's room
        assertEquals(32 - 4, upperRoom.getRoomArea(), 1e-9);

        // its rooms removed again: their levels go, and no stale discharge room stays
        ElevatorRoom discharge = elevator.getDischargeRoom();
        ElevatorRoom other = elevator.getMembers(ElevatorRoom.class).stream()
                .filter(er -> er != discharge).findFirst().get();
        md.beginWrite();
        try {
            // The non-discharge room is removed first and the discharge room second; after that
            // neither has level data, yet the elevator keeps its geometry.
            elevator.remove(other);
            elevator.remove(discharge);
        } finally {
            md.endWrite();
        }
        assertNull(elevator.getLevelData(other));
        assertNull(elevator.getDischargeRoom());
        assertNotNull(elevator.getGeom());
    }

    @Test
    void waypointDraggedOntoARampTakesItsSlope() throws Exception {
        MerlinData md = newModel();
        EgressRoom flat = addRoom(md, 0, 0, 6, 4, 0);
        // a ramp rising 3 m over 6 m in x
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(6, 0, 0), new Point3d(12, 0, 3), new Point3d(12, 4, 3), new Point3d(6, 4, 0)));
        EgressRoom ramp = md.selection.getSelected(EgressRoom.class).iterator().next();
        GotoWaypoint wp = new GotoWaypoint("Waypoint", new Point3d(2, 2, 0), flat, new Vector3d(0, 0, 1),
                new UnitDouble(0.5, SI.METER));
        md.beginWrite();
        try {
            md.behaviors.add(new Behavior("Via waypoint", wp));
        } finally {
            md.endWrite();
        }
        md.beginWrite();
        try {
            // the drag as the waypoint's handle does it: the moved geometry set back on the waypoint
            wp.setGeom(wp.getWaypointGeom().transform(new TransformInfo(Util.translateMat(7, 0, 1.5)), 0));
        } finally {
            md.endWrite();
        }
        assertSame(ramp, wp.getRoom());
        Vector3d n = wp.getRoomNorm();
        // The ramp's plane runs along (6, 0, 3), so its upward unit normal is (−3, 0, 6)/√45 =
        // (−1, 0, 2)/√5.
        assertEquals(-1 / Math.sqrt(5), n.x, 1e-9);
        assertEquals(2 / Math.sqrt(5), n.z, 1e-9);
    }
}
