/*
 * Runs the cloud FDS action end to end against a local CloudFDSService. A free port is chosen for
 * the service address unless one is already set. The application is then built with its menus and
 * toolbar, an FDS file is imported and saved as a model, and the action is fired. The test polls
 * for about a minute, pressing the default button of any showing Cloud FDS Parameters dialog,
 * until the downloaded results archive appears beside the model.
 */
package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroPrefs;
import eltabex.gui.CloudFDSDlg;
import eltabex.io.ImportFDSFile;
import standin.CloudFDSService;

/**
 * Analysis > Run FDS Cloud from the program (behind its licence check) against the stand-in
 * service: the run is followed to its end and its results are downloaded into the results folder.
 */
class CloudRunTest {

    @Test
    void aCloudRunIsFollowedToItsEndAndItsResultsDownloaded(@TempDir Path dir) throws Exception {
        // the service's address is read once, at the first run dialog: the service takes the port it names
        if (System.getProperty("eltabex.cloud.uri") == null)
            try (ServerSocket free = new ServerSocket(0)) {
                System.setProperty("eltabex.cloud.uri", "http://localhost:" + free.getLocalPort());
            }
        int port = URI.create(CloudFDSDlg.CLOUD_PROVIDERS.CFD_FEA.URI).getPort();
        CloudFDSService service = new CloudFDSService(port, dir.resolve("service").toFile());
        service.start();
        try {
            EltaBex app = new EltaBex(false);
            // createToolbar is reached by reflection with setAccessible, and is called last in the
            // same event-thread setup that builds the menu bar.
            java.lang.reflect.Method toolbar = EltaBex.class.getDeclaredMethod("createToolbar");
            toolbar.setAccessible(true);
            SwingUtilities.invokeAndWait(() -> {
                app.createTreeView();
                app.createViewModes();
                app.nowCreateMenuBar();
                try {
                    toolbar.invoke(app);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            Path fds = dir.resolve("room.fds");
            Files.writeString(fds, "&HEAD CHID='room' /\n&MESH IJK=10,10,10, XB=0,1,0,1,0,1 /\n&OBST XB=0.2,0.4,0.2,0.4,0,0.2 /\n&TIME T_END=1.0 /\n&TAIL /\n");
            assertTrue(ImportFDSFile.readFDSFile(null, app, fds.toString(), app.getMediator(), false));
            File psm = dir.resolve("model/room.psm").toFile();
            psm.getParentFile().mkdirs();
            assertTrue(app.doSave(psm));
            // The run reads its API key from the preferences, so the key is set before the action
            // fires.
            PyroPrefs.set(PyroPrefs.FDSFEA_ApiKey, "key", false);
            Object action = Actions.getRunFDSCloudAction();
            // getDeclaredField looks only on the action's own runtime class, so period must be
            // declared there and not inherited.
            Field period = action.getClass().getDeclaredField("period");
            period.setAccessible(true);
            period.setInt(action, 100);

            // invokeLater returns at once, so this thread stays free to find and confirm the
            // parameters dialog the action shows.
            SwingUtilities.invokeLater(() -> ((javax.swing.Action) action).actionPerformed(null));
            // Results are expected in a folder named after the model, room, next to room.psm.
            File results = new File(psm.getParentFile(), "room/FDS.tar.gz");
            // 600 rounds of 100 ms give about 60 seconds. Any parameters dialog found in a round
            // is confirmed on the event thread.
            for (int i = 0; i < 600 && !results.isFile(); i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && "Cloud FDS Parameters".equals(((JDialog) w).getTitle())) {
                        JButton ok = ((JDialog) w).getRootPane().getDefaultButton();
                        SwingUtilities.invokeAndWait(ok::doClick);
                    }
                Thread.sleep(100);
            }
            assertTrue(results.isFile());
        } finally {
            service.stop();
        }
    }
}
