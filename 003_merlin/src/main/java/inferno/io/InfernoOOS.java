/*
 * Writes the int version right after the serialization header, then the Engine, the order
 * InfernoOIS reads them back.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class InfernoOOS extends ObjectOutputStream {
    public InfernoOOS(final OutputStream out) throws IOException {
        super(out);
        writeInt(InfernoIO.VER_CURRENT);
    }

    public boolean writeSnapshot(final Engine engine) throws IOException {
        writeObject(engine);
        return true;
    }
}
