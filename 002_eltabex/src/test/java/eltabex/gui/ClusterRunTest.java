package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroPrefs;

/**
 * Analysis > Run FDS on a cluster: the run monitor starts the launcher and mpiexec (the stand-ins
 * of the install folder) with the environment it passes to the hosts' processes, and the run of
 * the input file completes.
 */
class ClusterRunTest {

    @Test
    void clusterRunOfTwoMeshesOnTwoProcessesCompletes(@TempDir Path dir) throws Exception {
        new EltaBex(false);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        File input = dir.resolve("room.fds").toFile();
        Files.write(input.toPath(), String.join("\n",
                "&HEAD CHID='room' /",
                "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
                "&MESH IJK=10,10,10, XB=1,2,0,1,0,1 /",
                "&TIME T_END=2.0 /",
                "&TAIL /").getBytes(StandardCharsets.UTF_8));

        FDSRunMonitor monitor = new FDSRunMonitor("FDS Cluster", input.getPath());
        // One host with two slots and two processes gives one process per mesh, and the log's MPI
        // count checks that.
        monitor.startClusterFDS(Map.of("localhost", 2), 2, new File(PyroPrefs.getFDSLocation()),
                new FDSRunMonitor.OpenMpOptions(false, "1", false, "16M"));
        monitor.dispose();

        // The log is read as soon as the call returns, so the call has to wait for the run to end.
        String out = new String(Files.readAllBytes(dir.resolve("room.out")), StandardCharsets.UTF_8);
        assertTrue(out.contains("MPI processes    : 2"), out);
        assertTrue(out.contains("STOP: FDS completed successfully"), out);
    }
}
