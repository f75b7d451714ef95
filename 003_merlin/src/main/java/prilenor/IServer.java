/*
 * Transport that queues incoming packets and sends byte ranges to one client or to all clients,
 * each send carrying a merge id object.
 */
package prilenor;

import java.net.InetSocketAddress;
import java.util.Deque;

public interface IServer {

    public Deque<IPacket> getMessageQueue();
    
    public void addClient(InetSocketAddress client);

    public void broadcast(byte[] msg, int offset, int length, Object mergeId);

    public void asyncSend(IPacket recvPacket, byte[] msg, int offset, int length, Object mergeId);

}
