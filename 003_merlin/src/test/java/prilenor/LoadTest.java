/*
 * Tests the load path of Api three ways: a broken model file is loaded twice through Api.load; a
 * model built with the egress program's own builders and saved with MerlinIO is loaded by a
 * separate server process driven by commands on its standard input, with the result read from its
 * log; and get_active_agents is invoked before any load through a fake IServer that records
 * replies. The until helper polls a condition so builder work that finishes later can be awaited.
 */
package prilenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.geometry.objs.PolyUtil;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;
import melvotra.util.TeciProps;
import merlin.MerlinApp;
import merlin.actions.New;
import merlin.builders.AgentDropper;
import merlin.builders.DoorBuilder;
import merlin.builders.RoomGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;

/**
 * The server's load command: a model that fails to load leaves the server free to load again; a
 * model saved by the egress program loads in the server, which runs no application.
 */
class LoadTest {

    @Test
    void failedLoadLetsTheServerLoadAgain(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("broken.txt");
        // The doors section holds a line that is not a door, which the test expects to make the
        // load fail.
        Files.writeString(model, "[version]\n9\n[nodes]\n0: Room00 0, 0\n[doors]\n0: not a door\n");
        // No servers are passed, since load is called directly and nothing goes over the network.
        Api api = new Api(new Config(), new TeciProps(), null, null);
        // Two passes: the same message on the second shows that the failed first load left nothing
        // that changes a later load.
        for (int i = 0; i < 2; i++) {
            Pair<Integer, String> r = api.load(null, null, Collections.singletonList(model.toString()));
            assertEquals("Unable to load model: broken.txt", r.v2);
        }
    }

    /**
     * Polls up to 600 times at 100 ms, about 60 s, stopping early once done holds; the final
     * assert fails the test on timeout.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void loadsAModelSavedByTheEgressProgram(@TempDir Path dir) throws Exception {
        // two rooms, a door between them, an exit and 8 occupants, drawn with the program's tools
        SwingUtilities.invokeAndWait(() -> { if (MerlinApp.getApp() == null) new MerlinApp(new String[0]); });
        // The application is a singleton, so tests in one JVM share whichever one was made first.
        MerlinApp app = MerlinApp.getApp();
        MerlinData md = app.getData();
        // Resets md to an empty model before drawing.
        New.newModel(app, md);
        // Two 6 by 4 rooms, x 0 to 6 and 6 to 12, sharing the wall at x = 6.
        for (double x : new double[] { 0, 6 })
            new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                    new Point3d(x, 0, 0), new Point3d(x + 6, 0, 0), new Point3d(x + 6, 4, 0), new Point3d(x, 4, 0)));
        List<EgressDoor> doors = new ArrayList<>();
        // A door at x = 6, y = 2 on the shared wall, and one at x = 12 on the outer wall as the
        // exit.
        for (double x : new double[] { 6, 12 }) {
            DoorBuilder db = new DoorBuilder(md);
            db.setP1(new UnitPoint3D(new Point3d(x, 2, 0), Geometry.LENGTH_UNIT));
            // The door is kept before addDoor so the wait below can tell when it has been given a
            // parent.
            doors.add(db.getSearchResult().door);
            db.addDoor(app.getMainFrame());
        }
        until(() -> doors.stream().allMatch(d -> d.getParent() != null));
        AgentDropper occ = new AgentDropper(md);
        for (int i = 0; i < 8; i++) {
            // i % 4 gives x from 1 to 4 and i / 4 gives y 1 or 3, so all 8 occupants stand in the
            // first room; for example, i = 5 gives (2, 3).
            occ.setLocation(new UnitPoint3D(new Point3d(1 + i % 4, 1 + 2 * (i / 4), 0), Geometry.LENGTH_UNIT));
            occ.createAndAddAgent(app.getMainFrame());
        }
        until(() -> md.agents.getDeepMembers(EgressAgent.class).size() == 8);
        Path pth = dir.resolve("office.pth");
        MerlinIO.writeModel(pth.toString(), md);

        // the server started as prilenor.Run starts, on free ports, told to load from its console
        Path log = dir.resolve("server.log");
        // A new JVM runs Run with this JVM's library path and classpath; port 0 lets the system
        // pick free ports, and output and errors both go to the log.
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-DPORT_SYNC=0", "-DPORT_ASYNC=0",
                "-cp", System.getProperty("java.class.path"), Run.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        try {
            // Closing the writer ends the server's input after load, status and quit.
            try (Writer in = new OutputStreamWriter(server.getOutputStream())) {
                in.write("load " + pth + "\nstatus\nquit\n");
            }
            assertTrue(server.waitFor(60, TimeUnit.SECONDS));
        } finally {
            // Kills the server if it hangs, so it never outlives the test.
            server.destroyForcibly();
        }
        String out = Files.readString(log);
        assertTrue(out.contains("[0] Loaded model: office.pth"), out);
        // (?s) lets .* span lines; the row after the PERS_REMAINING header must end in 8, one
        // count per occupant.
        assertTrue(out.matches("(?s).*PERS_REMAINING\n[a-z]+, 0\\.00, 0, [0-9.]+, 8\n.*"), out);
    }

    @Test
    void answersActiveAgentsBeforeALoad() throws Exception {
        List<byte[]> replies = new ArrayList<>();
        // Only asyncSend does anything: it keeps a copy of each reply's bytes.
        IServer server = new IServer() {
            public Deque<IPacket> getMessageQueue() { return null; }
            public void addClient(InetSocketAddress client) { }
            public void broadcast(byte[] msg, int offset, int length, Object mergeId) { }
            public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId) {
                replies.add(Arrays.copyOfRange(msg, offset, offset + length));
            }
        };
        IPacket packet = new IPacket() {
            public String getMsg() { return "get_active_agents"; }
            public int getClientId() { return 0; }
        };
        Api api = new Api(new Config(), new TeciProps(), server, server);

        assertEquals("No problem loaded.", api.invoke(server, packet).v2);
        // the client waiting for the answer gets an empty one: no shapes, no agents, no relations
        assertEquals(1, replies.size());
        // Twelve zero bytes, checking both the reply's length and its content.
        assertArrayEquals(new byte[12], replies.get(0));
    }
}
