/*
 * Runs a UDP server whose listener thread receives datagrams, gives each new source address the
 * next integer client id, and queues each datagram as a UdpPacket on a shared deque. Consumers
 * lock and wait on the deque from getMessageQueue, as in the TCP server. addClient registers an
 * address ahead of time so it keeps the id it gets now. send writes a datagram back to the address
 * a received packet came from.
 */
package prilenor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class ServerUdp implements IServer {
	private DatagramSocket d_socket;
	private Deque<IPacket> d_msgQueue;
	/**
	 * Maps each source address to its client id; an address keeps the same id for all its later
	 * datagrams.
	 */
	private Map<InetSocketAddress, Integer> d_clientMap;
	private int d_nextClientId;
	private int d_port;
	
	public ServerUdp(int port) {
		d_port = port;
		d_msgQueue = new ArrayDeque<>();
		d_clientMap = new HashMap<>();
		d_nextClientId = 0;
		
		// If the bind fails, the constructor throws and the listener thread is never
		// started.
		try { d_socket = new DatagramSocket(d_port); } 
		catch(IOException e) { throw new IllegalStateException("Could not bind UDP port " + d_port, e); }
		
		Thread t = new Thread(new Runnable() {
			@Override public void run() { listen(d_port); }
		});
		t.start();
	}
	
	private void listen(int port) {
		System.out.println("Listening on port: " + port);
		while(true) {
			// A fresh buffer is needed for every datagram because the UdpPacket holds on to the
			// DatagramPacket; bytes past 512 in a longer datagram are discarded by receive.
			byte buffer[] = new byte[512];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				d_socket.receive(packet);
				InetSocketAddress addr = (InetSocketAddress)packet.getSocketAddress();
				// Example: with d_nextClientId at 3, the first datagram from a new address maps it
				// to 3 and the counter becomes 4; later datagrams from it reuse 3.
				if(!d_clientMap.containsKey(addr)) {
					d_clientMap.put(addr, d_nextClientId++);
				}
				int clientId = d_clientMap.get(addr);
				
				synchronized(d_msgQueue) {
					d_msgQueue.add(new UdpPacket(clientId, packet));
					d_msgQueue.notify();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public Deque<IPacket> getMessageQueue() { return d_msgQueue; }

	@Override
	public void addClient(InetSocketAddress client) { 
		// Uses the same counter as listen, so an address added here gets no second id when it
		// later sends.
		if(!d_clientMap.containsKey(client)) {
			d_clientMap.put(client, d_nextClientId++);
		}
	}
	
	@Override
	public void broadcast(byte[] msg, int offset, int length, Object mergeId) { }
	
	
	@Override
	public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId) { }

	/**
	 * Buffers everything written to it and, on each flush, sends the buffered bytes as one
	 * datagram to the packet's sender, then resets.
	 */
	private class SendOnFlushOutputStream extends ByteArrayOutputStream {
		private UdpPacket d_recvPacket;
		public SendOnFlushOutputStream(UdpPacket recvPacket) { d_recvPacket = recvPacket; }
		@Override public void flush() throws IOException {
			byte data[] = toByteArray();
			send(d_recvPacket, data);
			reset();
		}
	}
	/**
	 * Sends to the source address of recvPacket, which must be a UdpPacket; a send failure is only
	 * printed.
	 */
	private void send(IPacket recvPacket, byte[] data) {
		SocketAddress sktAdr = ((UdpPacket)recvPacket).getSocket();
		
		try {
			DatagramPacket dp = new DatagramPacket(data, data.length, sktAdr);
	    	d_socket.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public class UdpPacket implements IPacket {
		private String d_msg;
		private DatagramPacket d_packet;
		private int d_clientId;
		public UdpPacket(int clientId, DatagramPacket dp) { 
			d_packet = dp; 
			// Decodes only the received length of the buffer, with the platform default charset.
			d_msg = new String(d_packet.getData(), 0, d_packet.getLength());
			d_clientId = clientId;
		}
		@Override public String getMsg() { return d_msg; }
		public SocketAddress getSocket() { return d_packet.getSocketAddress(); }
		@Override public int getClientId() { return d_clientId; } 
	}
}
