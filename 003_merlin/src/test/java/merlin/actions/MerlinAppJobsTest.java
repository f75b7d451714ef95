package merlin.actions;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import inferno.sim.Engine;
import inferno.sim.Param;
import merlin.MerlinApp;
import merlin.builders.RoomGeomBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.ActivationDlg;
import melvotra.geometry.objs.PolyUtil;

/**
 * The egress program as merlin.Run starts it: its licence check refuses, and behind it the model
 * edits and the simulation run that it would start.
 */
class MerlinAppJobsTest {

    private static MerlinApp s_app;

    @BeforeAll
    static void start() {
        s_app = new MerlinApp(new String[0]);
    }

    private static EgressRoom addRoom(MerlinData md) {
        new RoomGeomBuilder(RoomGeomBuilder.BooleanOp.ADD, null).build(md, null, PolyUtil.newPoly(
                new Point3d(0, 0, 0), new Point3d(6, 0, 0), new Point3d(6, 4, 0), new Point3d(0, 4, 0)));
        return md.selection.getSelected(EgressRoom.class).iterator().next();
    }

    @Test
    void licenceCheckRefuses() throws Exception {
        ActivationDlg dlg = null;
        for (int i = 0; i < 100 && dlg == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ActivationDlg && w.isShowing())
                    dlg = (ActivationDlg) w;
        }
        assertNotNull(dlg);
        assertFalse(common.PathfinderLM.getInstance().isAuthorized());
    }

    @Test
    void roomIsUndoable() {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md);
        assertNotNull(room.getParent());
        Undo.undo(md);
        assertNull(room.getParent());
        Undo.redo(md);
        assertNotNull(room.getParent());
    }

    @Test
    void simulationRunStopsAtLicence(@TempDir Path dir) throws Exception {
        MerlinData md = s_app.getData();
        EgressRoom room = addRoom(md);
        OccProfile prof = md.profiles.getMembers(OccProfile.class).iterator().next();
        Behavior beh = md.behaviors.getMembers(Behavior.class).iterator().next();
        EgressAgent agent = new EgressAgent(new OccProfile(prof), beh, 1L);
        agent.setLocation(new OccLocation(room, Collections.emptyList(), false, false, new Point3d(2, 2, 0)));
        md.agents.add(agent);
        md.filename = dir.resolve("office.pth").toString();
        String rootFn = InfernoUtil.rootFn(md.filename);
        File d = dir.toFile();
        Param p = InfernoUtil.mkInfernoParam(s_app, md, d, rootFn, false);
        InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, false, new ArrayList<>());
        WriteMesh.writeInputFile(md, d, rootFn, kb, p);
        kb.kb.init();
        Engine e = new Engine(s_app.getPrefs(), kb.kb, p, null);
        assertTrue(new File(d, "office.txt").isFile());
        e.run();
        ExecutionException ex = assertThrows(ExecutionException.class, () -> e.waitUntilFinished(50));
        assertEquals("Unable to start license manager.", ex.getCause().getMessage());
    }
}
