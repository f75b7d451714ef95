package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.gui.CloudFDSDlg;
import standin.CloudFDSService;

/**
 * Running FDS in the cloud: the run uploads the input file and the two view files, then starts
 * the simulation, all through one HTTP client (the service here is the stand-in, its address set
 * by the setting the run dialog reads).
 */
class CloudFDSUtilTest {

    @Test
    void theRunUploadsItsFilesAndStartsTheSimulation(@TempDir Path dir) throws Exception {
        // the service's address is read once, at the first run dialog: the service takes the port it names
        if (System.getProperty("eltabex.cloud.uri") == null)
            try (ServerSocket free = new ServerSocket(0)) {
                // The socket is bound to port 0 for a free port and closed before the service
                // binds it. The property is kept if already set, since it is read only once.
                System.setProperty("eltabex.cloud.uri", "http://localhost:" + free.getLocalPort());
            }
        // The port comes from the URI the dialog class holds, so the service and the client agree.
        CloudFDSService service = new CloudFDSService(URI.create(CloudFDSDlg.CLOUD_PROVIDERS.CFD_FEA.URI).getPort(),
                dir.resolve("service").toFile());
        service.start();
        try {
            CloudFDSDlg.CFD_FEA_Params params = new CloudFDSDlg.CFD_FEA_Params("key",
                    CloudFDSDlg.FDS_VERS.FDS_6_7_4, CloudFDSDlg.MEM_OPTS.STANDARD, 2);
            File fds = dir.resolve("room.fds").toFile();
            // This is the smallest input with a CHID; the view files need only exist.
            Files.write(fds.toPath(), "&HEAD CHID='room' /\n&TIME T_END=1.0 /\n&TAIL /".getBytes(StandardCharsets.UTF_8));
            File floors = dir.resolve("room.pyrofloors").toFile();
            Files.write(floors.toPath(), new byte[] { 1 });
            File geom = dir.resolve("room.pyrogeom").toFile();
            Files.write(geom.toPath(), new byte[] { 2 });

            String folder = CloudFDSUtil.getFolderName(fds);
            // The uploads and start run on another thread, and a hung connection fails after 30 s
            // instead of blocking the test.
            HttpResponse started = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                for (File f : new File[] { fds, floors, geom })
                    CloudFDSUtil.uploadFile(CloudFDSUtil.getUploadLocation(f, folder, params), f);
                return CloudFDSUtil.startSim(folder, params);
            });
            assertEquals(200, started.getStatusLine().getStatusCode());
            // The body is read as a number, which must be positive.
            assertTrue(Integer.decode(EntityUtils.toString(started.getEntity())) > 0);
            // An uploaded file lands under service/<folder>/.
            assertTrue(new File(dir.toFile(), "service/" + folder + "/room.pyrogeom").isFile());
        } finally {
            service.stop();
        }
    }
}
