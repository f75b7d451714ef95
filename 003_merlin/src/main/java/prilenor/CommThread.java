package prilenor;

import java.util.Deque;

import melvotra.util.Pair;

public class CommThread extends Thread {
    
    /**
     * Used to process incoming packets from the clients.
     * And to notify the clients of the result of operations.
     */
    private final Api d_api;

    private final IServer d_server;

    /**
     * 
     * @param api Api must be fully constructed before being used as an argument.
     */
    public CommThread(Api api, IServer server, String desc) {
        super(String.format("[Comm Thread]: %s", desc));
        d_api = api;
        d_server = server;
    }

    @Override
    public void run() {
        IPacket pkt = null;
        Deque<IPacket> input = d_server.getMessageQueue();
        // The loop never exits, so this thread runs for the life of the process. An interrupt is
        // printed and the wait continues.
        for(;;) {
            /*
             * Wait until a message is available on the input
             * queue.
             */
            synchronized(input) {
                while (input.isEmpty()) {
                    try {
                        input.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                pkt = input.removeFirst();
            }
            // The packet is processed outside the lock, so producers can keep queueing while it
            // runs. The message is printed only when the result text is non-empty.
            Pair<Integer, String> result = d_api.invoke(d_server, pkt);
            if (!result.v2.isEmpty()) {
                System.out.printf("[%d] %s%n", result.v1, result.v2);
            }
        }
    }
}
