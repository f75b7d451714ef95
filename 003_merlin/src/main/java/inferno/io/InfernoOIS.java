/*
 * Reads a snapshot written by InfernoOOS: the serialization header, then an int version, then the
 * Engine. It also keeps the file being read, so stored file names can be rebased next to it.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import merlin.Intl;

public class InfernoOIS extends ObjectInputStream {
    private final File d_readFilename;
    private final int  d_version;

    public InfernoOIS(final InputStream in, final File readFilename) throws IOException {
        // super reads the serialization header, so readInt picks up the version InfernoOOS wrote
        // right after it.
        super(in);
        d_readFilename = readFilename;
        final int version = readInt();
        d_version = version;
        enableResolveObject(true);
    }

    public String getReadDir() {
        return d_readFilename.getParent();
    }

    public boolean canOpenVersion() {
        return true;
    }

    public int getVersion() {
        return d_version;
    }

    public Engine readSnapshot() throws IOException, ClassNotFoundException {
        System.out.println("Loading snapshot (v " + d_version + ")...");
        // As written, canOpenVersion returns true, so this check does not throw here.
        if (!canOpenVersion()) {
            throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."), this.getClass().getName()));
        }
        final Engine engine = (Engine) readObject();
        return engine;
    }

    @Override
    protected Class<?> resolveClass(final ObjectStreamClass osc) throws IOException, ClassNotFoundException {
        return super.resolveClass(osc);
    }

    @Override
    protected Object resolveObject(final Object obj) throws IOException {
        return super.resolveObject(obj);
    }

    /**
     * E.g. a stored /old/out.bin read through a stream on /new/snap.dat becomes the absolute
     * /new/out.bin; other streams, or a read file with no parent, keep the path.
     */
    public static String adjustOutputPath(final ObjectInputStream in, final String serPath) {
        if (in instanceof InfernoOIS) {
            final String readDir = ((InfernoOIS) in).getReadDir();
            if (readDir != null) {
                final File file = new File(serPath);
                final File tempFile = new File(readDir, file.getName());
                return tempFile.getAbsolutePath();
            }
        }
        return serPath;
    }
}
