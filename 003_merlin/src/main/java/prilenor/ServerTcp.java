/*
 * Runs a TCP server that collects newline-terminated text from every connected client into one
 * shared queue and sends raw bytes back to clients. A listener thread accepts incoming
 * connections, and addClient opens outgoing ones; both go through addClientImpl. Each client then
 * gets two threads: a reader that turns each line into a TcpPacket on the message queue, and a
 * Broadcaster that drains that client's own outgoing queue onto the socket. Consumers take packets
 * by locking the deque returned by getMessageQueue and waiting on it, since readers call notify on
 * that same object.
 */
package prilenor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerTcp implements IServer {
	private ServerSocket d_serverSkt;
	/**
	 * Wrapped in a synchronized list because reader and broadcaster threads remove clients while
	 * other threads add to it or iterate it.
	 */
	private List<ClientTcp> d_clients;
	/**
	 * Filled by every reader thread and drained by whoever calls getMessageQueue, so all access
	 * must hold this deque's monitor.
	 */
	private Deque<IPacket> d_msgQueue;
	private int d_nextClientId;
	
	private final String d_desc;
	/**
	 * The port is bound before the listener thread starts, so a bind failure surfaces as a
	 * RuntimeException from the constructor and no thread is left running.
	 */
	public ServerTcp(int port, String desc) {
		d_desc = desc;
		try {
            d_serverSkt = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
		d_clients = Collections.synchronizedList(new ArrayList<>());
		d_msgQueue = new ArrayDeque<>();
		
		String tname = String.format("[%s] Client Listener", desc);
		Thread t = new Thread(new Runnable() {
			@Override public void run() { listenForClients(); }
		}, tname);
		t.start();
	}
	
	/**
	 * Callers must synchronize on the returned deque themselves, both to read it and to wait for
	 * the notify sent when a line arrives.
	 */
	public Deque<IPacket> getMessageQueue() { return d_msgQueue; }
	
	/**
	 * Loops for the life of the process, and an IOException from accept is printed before the loop
	 * goes on to the next connection.
	 */
	private void listenForClients() {
        System.out.println("TCP Server Listening on port: " + d_serverSkt.getLocalPort());
        while(true) {
	        try {
	            Socket clientSkt = d_serverSkt.accept();
	            
	            System.out.printf("Connected to: %s:%d%n", 
	                clientSkt.getInetAddress().getHostName(), clientSkt.getPort());
	            
	            addClientImpl(clientSkt);
	        } catch(IOException e) {
	            e.printStackTrace();
	        }
        }
	}

	/**
	 * Opens an outgoing connection and registers it exactly like an accepted one, so the peer can
	 * both send lines and receive broadcasts; a failed connect is only printed.
	 */
	@Override
	public void addClient(InetSocketAddress addr) {
		try {
			Socket clientSkt = new Socket(addr.getAddress(), addr.getPort());
			System.out.printf("Connected to: %s:%d%n", 
	                clientSkt.getInetAddress().getHostName(), clientSkt.getPort());
			addClientImpl(clientSkt);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One BroadcastData holding a reference to msg is shared by all clients' queues, so each
	 * client writes the same slice. The list lock is required because iterating a synchronizedList
	 * is not guarded by the list itself.
	 */
	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId) {
		BroadcastData bd = new BroadcastData(msg, offset, length, mergeId);
		synchronized(d_clients) {
			for(ClientTcp client : d_clients) { client.broadcaster.broadcast(bd); }
		}
	}

	/**
	 * Replies only to the client that sent recvPacket, through that client's own queue, so the
	 * reply stays in order with its broadcasts; the cast means recvPacket must be a TcpPacket.
	 */
	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId) {
		TcpPacket packet = (TcpPacket)recvPacket;
		packet.getSender().broadcaster.broadcast(new BroadcastData(msg, offset, length, mergeId));
	}
	
	/**
	 * Registration and the id counter share the d_clients lock, so ids are handed out one at a
	 * time.
	 */
	private void addClientImpl(Socket clientSocket) throws IOException {
		final ClientTcp client;
		synchronized(d_clients) {
			// The id comes from a counter that only grows, so no two clients share an id.
			int clientId = d_nextClientId++;
			client = new ClientTcp(clientId, clientSocket);
			String bcName = String.format("[%s] out: %s", d_desc, client.name);
            // The broadcaster is started before the client joins the list, so broadcast never sees
            // a client whose broadcaster field is still null.
            client.beginBroadcast(this, bcName);
            d_clients.add(client);
		}
		
        Runnable runner = new Runnable() {
            @Override public void run() {
                try {
                    System.out.println("Listening to: " + client.name);
                    BufferedReader reader = new BufferedReader(
                    		new InputStreamReader(clientSocket.getInputStream()));
                    // Each line is decoded with the platform default charset and loses its
                    // terminator; null means the peer closed the stream, which ends the loop.
                    String line = reader.readLine();
                    while(line != null) {
                    	// notify wakes a single consumer waiting on the queue, which is enough
                    	// because one packet is added per call.
                    	synchronized(d_msgQueue) {
	                    	d_msgQueue.add(new TcpPacket(client, line));
	                    	d_msgQueue.notify();
                    	}
                    	line = reader.readLine();
                    }
                } catch (SocketException se) {
                	System.err.printf("[%s] %s%n", client.name, se.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs after both normal end of stream and read errors, so the broadcaster thread
                // always stops and the client leaves the list.
                client.broadcaster.stop();
                removeClient(client);
                try { clientSocket.close(); } catch (IOException e) { }
            }
        };
        Thread t = new Thread(runner, String.format("[%s] in : %s", d_desc, client.name));
        t.start();
	}
	
	/**
	 * May run twice for one client, from the reader and from a failed broadcaster write; removing
	 * a client that is already gone leaves the list unchanged.
	 */
	private void removeClient(ClientTcp client) {
		System.out.printf("[%s] %s%n", client.name, "<disconnected>");
		d_clients.remove(client);
	}
	
	/**
	 * The name is built as host:port when the client is created, and broadcaster stays null until
	 * beginBroadcast is called.
	 */
	public static class ClientTcp {
		public final int id;
		public final String name;
    	public final Socket socket;
    	public Broadcaster broadcaster;
    	public ClientTcp(int id, Socket socket) throws IOException { 
    		this.id = id;
    		name = String.format("%s:%d", socket.getInetAddress().getHostName(), socket.getPort());
    		this.socket = socket; 
    		// Turns off Nagle's algorithm so small writes are sent at once rather than held for
    		// batching.
    		socket.setTcpNoDelay(true);
    	}
    	public Thread beginBroadcast(ServerTcp server, String threadName) {
    		broadcaster = new Broadcaster(server, this);
            Thread t = new Thread(broadcaster, threadName);
            t.start();
            return t;  
    	}
    }
    
    /**
     * Owns one client's outgoing queue: producers add under the queue lock, and run removes items
     * and writes them to the socket.
     */
    private static class Broadcaster implements Runnable {
    	private final ServerTcp d_server;
    	private final ClientTcp d_client;
    	private final AtomicBoolean d_running;
    	private final Deque<BroadcastData> d_dataQueue;
        public Broadcaster(ServerTcp server, ClientTcp client) { 
            d_server = server;
            d_client = client; 
            d_running = new AtomicBoolean(true);
            d_dataQueue = new ArrayDeque<>();
        }
        public void broadcast(BroadcastData data) { 
        	synchronized(d_dataQueue) {
        		// Drop the first queued item with the same merge id before queueing the new one.
        		merge:
        		if(data.mergeId != null) {
        			// Example: with queued items A(id 1), B(no id), C(id 2), adding D(id 1)
        			// removes A and leaves B, C, D, so at most one item per merge id is ever
        			// pending.
        			Iterator<BroadcastData> it = d_dataQueue.iterator();
        			while(it.hasNext()) {
        				BroadcastData next = it.next();
        				if(next.mergeId != null && next.mergeId.equals(data.mergeId)) {
        					it.remove();
        					break merge;
        				}
        			}
        		}
	        	// The new item always goes to the tail, even when it replaced an older one further
	        	// ahead.
	        	d_dataQueue.add(data);
	        	d_dataQueue.notifyAll(); 
	        }
        }
        /**
         * The flag is set before notifyAll, so a thread waking in run sees false and returns;
         * anything still queued is dropped.
         */
        public void stop() { 
        	d_running.set(false); 
        	synchronized(d_dataQueue) { d_dataQueue.notifyAll(); }
        }
        /**
         * Waits while the queue is empty and ends once stop has cleared d_running.
         */
        @Override public void run() {
        	while(d_running.get()) {
        		BroadcastData bd = null;
        		synchronized(d_dataQueue) {
        			while(d_dataQueue.isEmpty()) {
        				try { d_dataQueue.wait(); }
        				catch (InterruptedException e) { }
        				// An interrupt is ignored here; only a stop ends the wait early, and any
        				// other wakeup goes back to waiting while the queue is empty.
        				if(!d_running.get()) return;
        			}
        			bd = d_dataQueue.removeFirst();
        		}
        		
        		// The write happens outside the queue lock, so a slow socket does not block
        		// threads calling broadcast.
        		try {
        			OutputStream strm = d_client.socket.getOutputStream();
        			strm.write(bd.data, bd.offset, bd.len);
	                strm.flush();
        		} catch(IOException e) {
        			System.err.printf("Error sending to client %s:%s. Disconnecting.%n", 
        					d_client.socket.getInetAddress(), d_client.socket.getPort());
        			// A failed write removes the client and ends this thread; later broadcasts to
        			// it are no longer made because it is gone from the list.
        			d_server.removeClient(d_client);
        			break;
        		}
        	}
        }
    }
    
    /**
     * Keeps the caller's array and bounds without copying them, so the bytes written are whatever
     * the array holds when this client's turn comes.
     */
    private static class BroadcastData {
    	public final byte[] data;
    	public final int offset, len;
    	public final Object mergeId;
    	public BroadcastData(byte[] data, int offset, int len, Object mergeId) {
    		this.data = data;
    		this.offset = offset;
    		this.len = len;
    		this.mergeId = mergeId;
    	}
    }
    
    /**
     * Inner class carrying one received line and the client that sent it; the client id comes from
     * that ClientTcp.
     */
    public class TcpPacket implements IPacket {
    	private ClientTcp d_sender;
    	private String d_msg;
    	public TcpPacket(ClientTcp sender, String msg) { 
    		d_sender = sender;
    		d_msg = msg;
    	}
    	@Override public String getMsg() { return d_msg; }
    	public ClientTcp getSender() { return d_sender; }
		@Override public int getClientId() { return d_sender.id; } 
    }
}
