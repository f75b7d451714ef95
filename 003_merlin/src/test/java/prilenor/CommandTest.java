package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import melvotra.util.TeciProps;

/**
 * A client of the TCP server asks for the port of the asynchronous events and is answered.
 */
class CommandTest {

    /**
     * The OS picks a free port for port 0. The socket is closed again at once, so the server can
     * bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void answersEventPort() throws Exception {
        int syncPort = freePort();
        // set on the config itself: its defaults are read from the system properties only once
        Config cfg = new Config();
        cfg.setProperty(Config.PORT_SYNC, Integer.toString(syncPort));
        // Only this value is sent back. No server is opened on this port.
        cfg.setProperty(Config.PORT_ASYNC, "10311");
        ServerTcp sync = new ServerTcp(cfg.getInt(Config.PORT_SYNC), "test sync");
        Api api = new Api(cfg, new TeciProps(), sync, sync);
        CommThread comm = new CommThread(api, sync, "test");
        // As a daemon, the comm thread does not keep the JVM alive after the test.
        comm.setDaemon(true);
        comm.start();

        try (Socket client = new Socket("localhost", syncPort)) {
            // A missing answer fails the test after 10 s instead of blocking the run.
            client.setSoTimeout(10000);
            OutputStream out = client.getOutputStream();
            out.write("get_event_port\n".getBytes());
            out.flush();
            // The answer is a 4-byte big-endian int.
            assertEquals(10311, new DataInputStream(client.getInputStream()).readInt());
        }
    }
}
