/*
 * Builds the parts of the main window once on the Swing event thread: the tree view, the view
 * modes, the menu bar, and the private createToolbar called by reflection. Any exception that
 * escapes work on that thread is gathered into errors. Each step runs its job on the event thread,
 * waits for the events it queued, then expects no errors and a '*' in the window title exactly
 * when the model counts as modified.
 */
package eltabex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.OpenModelTask;
import eltabex.io.ImportFDSFile;

/**
 * File > New, Import FDS and Open from the program's window (behind its licence check, as
 * MainWindowTest starts it): the model tree follows without an error, and the model they give
 * counts as unmodified (an imported one asks to be saved).
 */
class FileMenuTest {

    static EltaBex app;
    static JMenuBar bar;
    static final List<Throwable> errors = new ArrayList<>();

    @BeforeAll
    static void window() throws Exception {
        app = new EltaBex(false);
        // createToolbar is private, so it is made accessible and then invoked on the event thread.
        Method tb = EltaBex.class.getDeclaredMethod("createToolbar");
        tb.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> {
            // The handler is installed on the event thread itself, so exceptions from later queued
            // work land in errors.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
            app.createTreeView();
            app.createViewModes();
            bar = app.nowCreateMenuBar();
            try {
                tb.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Exceptions thrown directly by the job are caught and added to errors, so one list gathers
     * both kinds of failure.
     */
    private static void run(boolean unmodified, Runnable job) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                errors.add(t);
            }
        });
        // This empty task runs only after the events queued before it, so follow-up work started
        // by the job has finished before the checks.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(List.of(), errors);
        // The title is the failure message, so a failing run shows the actual title.
        assertEquals(!unmodified, app.getMainFrame().getTitle().contains("*"), app.getMainFrame().getTitle());
    }

    @Test
    void newImportAndOpenLeaveAnUnmodifiedModel(@TempDir Path dir) throws Exception {
        run(true, () -> MainWindowTest.menuItem(bar.getMenu(0), "New").doClick());
        Path fds = dir.resolve("room.fds");
        // A minimal input: one mesh and one obstruction.
        Files.writeString(fds, "&HEAD CHID='room' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n&OBST ID='Box', XB=0.2,0.4,0.2,0.4,0,0.2 /\n&TAIL /\n");
        // an imported model asks to be saved
        run(false, () -> app.getMediator().getTaskManager().exec(new ImportFDSFile(app, app.getMediator(), fds.toString()), "Import FDS File", 2));
        Path psm = dir.resolve("room.psm");
        // Saving must leave the title without '*'.
        run(true, () -> app.doSave(psm.toFile()));
        // Opening the saved file must again give an unmodified model.
        run(true, () -> app.getMediator().getTaskManager().exec(new OpenModelTask(app, app.getMediator(), psm.toString()), "Open Model", 14));
    }
}
