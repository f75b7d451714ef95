package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.domain.GridProcessUtil;
import eltabex.io.TimeHistoryData;

/**
 * Running FDS: the run monitor starts the launcher, mpiexec and FDS from the
 * install folder's fds/ (here the stand-ins laid out in target/) in the
 * input file's folder with the MPI and OpenMP environment, waits for the run,
 * and FDS leaves the output files the results actions read.
 */
class FDSRunMonitorTest {

    @Test
    void parallelRunWritesTheOutputsOfTheInputFile(@TempDir Path dir) throws Exception {
        // the install folder is the module's target, where the build lays out the FDS stand-ins
        new EltaBex(false);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);

        // The space in the file name checks that the path reaches the processes whole. The outputs
        // are named by the CHID, not by the file name.
        File input = dir.resolve("room fire.fds").toFile();
        Files.write(input.toPath(), String.join("\n",
                "&HEAD CHID='room_fire', TITLE='Room fire' /",
                "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
                "&MESH IJK=10,10,10, XB=1,2,0,1,0,1 /",
                "&TIME T_END=5.0 /",
                "&DEVC ID='TC1', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE' /",
                "&TAIL /").getBytes(StandardCharsets.UTF_8));

        FDSRunMonitor monitor = new FDSRunMonitor("FDS Simulation", input.getPath());
        // PER_MESH with two meshes gives the two MPI processes, and the "2" reaches FDS as the
        // OpenMP thread count asserted below.
        monitor.startFDSmpi(2, GridProcessUtil.PROC_COUNT.PER_MESH,
                new FDSRunMonitor.OpenMpOptions(true, "2", true, "16M"));
        monitor.dispose();

        String out = new String(Files.readAllBytes(dir.resolve("room_fire.out")), StandardCharsets.UTF_8);
        assertTrue(out.contains("MPI processes    : 2"), out);
        assertTrue(out.contains("OpenMP threads   : 2"), out);
        assertTrue(out.contains("STOP: FDS completed successfully"), out);
        assertTrue(Files.exists(dir.resolve("room_fire.smv")));

        TimeHistoryData hrr = new TimeHistoryData(dir.resolve("room_fire_hrr.csv").toFile());
        // Index 10 is the last of the 11 rows, and its first value, the time, equals T_END.
        assertEquals(11, hrr.getNumValues());
        assertEquals(5.0, hrr.getValues(10).get(0), 1e-9);
        TimeHistoryData devc = new TimeHistoryData(dir.resolve("room_fire_devc.csv").toFile());
        // The device's label follows the first column.
        assertEquals("TC1", devc.getLabels().get(1));
    }

    @Test
    void killEndsTheLauncherAndFDSProcessesBeforeTheRunCompletes(@TempDir Path dir) throws Exception {
        new EltaBex(false);
        PyroPrefs.set(PyroPrefs.PREF_RUNSV, false, false);
        File input = dir.resolve("room.fds").toFile();
        Files.write(input.toPath(), String.join("\n",
                "&HEAD CHID='room' /",
                "&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /",
                "&MESH IJK=10,10,10, XB=1,2,0,1,0,1 /",
                "&TAIL /").getBytes(StandardCharsets.UTF_8));
        // FDS's log room.out is a pipe: FDS writes its header to it, then waits at 'cat room.out'
        // for a writer that never comes, so the run cannot complete unless it is killed
        assertEquals(0, new ProcessBuilder("mkfifo", dir.resolve("room.out").toString()).start().waitFor());

        FDSRunMonitor monitor = new FDSRunMonitor("FDS Parallel", input.getPath());
        AbstractButton kill = ModelEditorDialogsTest.button(monitor, "Kill");
        // Kill becomes enabled once the run has started, and that change releases the latch.
        CountDownLatch running = new CountDownLatch(1);
        kill.addPropertyChangeListener("enabled", e -> running.countDown());
        // startFDSmpi waits for the run, so it runs on another thread and leaves this one free to
        // click Kill.
        CompletableFuture<Void> run = CompletableFuture.runAsync(() -> monitor.startFDSmpi(2,
                GridProcessUtil.PROC_COUNT.PER_MESH, new FDSRunMonitor.OpenMpOptions(false, "1", false, "16M")));
        assertTrue(running.await(60, TimeUnit.SECONDS));
        // Reading the pipe to its end, once FDS closes it, shows that FDS had started with both
        // processes.
        try (InputStream out = Files.newInputStream(dir.resolve("room.out"))) {
            assertTrue(new String(out.readAllBytes(), StandardCharsets.UTF_8).contains("MPI processes    : 2"));
        }
        // The processes are listed before Kill, so each one can still be awaited after it has
        // ended.
        List<ProcessHandle> started = ProcessHandle.current().descendants().collect(Collectors.toList());
        try {
            assertTrue(started.stream().anyMatch(p -> p.info().commandLine().orElse("").endsWith("/fds.exe room.fds")));
            // Kill, as closing the window with "terminate", sends Ctrl-C to the launcher
            SwingUtilities.invokeAndWait(kill::doClick);
            // startFDSmpi returns once the kill has ended the run.
            run.get(60, TimeUnit.SECONDS);
            for (ProcessHandle p : started)
                p.onExit().get(60, TimeUnit.SECONDS);
            // There is no .end file, so the run did not complete.
            assertFalse(Files.exists(dir.resolve("room.end")));
        } finally {
            // Any process still running is ended here, so a failed run does not outlive the test.
            started.forEach(ProcessHandle::destroy);
            monitor.dispose();
        }
    }
}
