package prilenor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Can be used as an IServer, but whenever a messages are sent
 * to the client, it's simply written to System.out.
 *
 */
public class ServerConsole implements IServer, Runnable {

    private Deque<IPacket> d_msgQueue;

    /**
     * The constructor starts a reader thread on System.in right away, so stdin lines may be queued
     * before a consumer exists.
     */
    public ServerConsole() {
        d_msgQueue = new ArrayDeque<IPacket>();
        /*
         * Read from System.in until EOF is found.
         */
        new Thread(this).start();
    }

    public void exec(final String line) {
        /*
         * Add raw command string to d_msgQueue.
         */
        IPacket pkt = new IPacket() {

            public String getMsg() { return line; }

            // Console commands always report client id 0.
            public int getClientId() { return 0; }
        };

        // Adding and notifying under the queue lock wakes the CommThread that waits on that same
        // queue.
        synchronized(d_msgQueue) {
            d_msgQueue.add(pkt);
            d_msgQueue.notify();
        }
    }

    public void run() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        String line = null;
        try {
            line = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reading stops at EOF. An IOException keeps the previous line, so that same line is
        // executed again.
        while(line != null) {
            exec(line);
            try {
                line = reader.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Deque<IPacket> getMessageQueue() {
        return d_msgQueue;
    }

    @Override
    public void addClient(InetSocketAddress client) {
        //no need for adding a client
    }

    /**
     * The mergeId is ignored, and the bytes are decoded as text in the platform charset.
     */
    public void broadcast(final byte[] msg, final int offset, final int length, Object mergeId) {
        System.out.println(new String(msg, offset, length));
    }

    public void asyncSend(final IPacket recvPacket, final byte[] msg, final int offset, final int length, Object mergeId) {
        broadcast(msg, offset, length, mergeId);
    }

    /**
     * This type of OutputStream does nothing until it's flush()
     * method is called. When flush() is called, the stored contents
     * of the stream are written to System.out.
     */
    private class SendOnFlushOutputStream extends ByteArrayOutputStream {
        @Override
        public void flush() throws IOException {
            System.out.println(this.toString());
        }
    }
}
