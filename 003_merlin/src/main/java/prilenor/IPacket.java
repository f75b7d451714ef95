/*
 * A received text message together with the id of the client that sent it.
 */
package prilenor;

public interface IPacket {
    public String getMsg();
    public int getClientId();
}
