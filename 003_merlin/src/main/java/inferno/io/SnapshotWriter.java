/*
 * Appends Engine snapshots to one file as records SnapshotReader can list. Each write puts down a
 * placeholder header and then the serialized Engine. It then goes back and fills in the payload
 * size and time, so a record cut short keeps the placeholder that ends a scan.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SnapshotWriter implements Serializable {
    static final long serialVersionUID = 1L;

    private String d_filename;

    public SnapshotWriter(final String filename) throws FileNotFoundException {
        d_filename = filename;
        try {
            final Path path = Paths.get(filename);
            // A new writer starts from an empty file.
            if (Files.exists(path)) {
                Files.delete(path);
            }
        } catch ( final FileNotFoundException fnfe) {
            throw fnfe;
        } catch ( final IOException ioe) {
            // Other I/O failures, e.g. from delete, are reported as FileNotFoundException with the
            // same message.
            throw new FileNotFoundException( ioe.getLocalizedMessage() );
        }
    }

    public String getFilename() {
        return d_filename;
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebases the file name next to the snapshot file being read.
        d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
    }

    public void write(final Engine engine) throws IOException {
        try (final RandomAccessFile ras = new RandomAccessFile(d_filename, "rw")) {
            try (final BufferedOutputStream bas = new BufferedOutputStream(Channels.newOutputStream(ras.getChannel()))) {
                final FileChannel channel = ras.getChannel();
                // Starting at the end of the file makes each record an append.
                channel.position(channel.size());
                // pos is where we are writing at
                final long begin = channel.position();
                final DataOutputStream dos = new DataOutputStream(bas);
                dos.writeLong(-1L); // size
                dos.writeDouble(Double.NaN); // t
                // Flushing pushes the buffered header into the channel, so its position now lies
                // past it: dataBegin is begin + 16.
                dos.flush();
                final long dataBegin = channel.position();
                // now save the snapshot
                final InfernoOOS oos = new InfernoOOS(bas);
                oos.writeSnapshot(engine);
                oos.flush();
                // go back and write the size
                final long end = channel.position();
                // E.g. begin 0, dataBegin 16 and end 516 store size 500, and the final flush
                // writes these 16 bytes over the placeholder.
                channel.position(begin);
                dos.writeLong(end - dataBegin); // size
                dos.writeDouble(engine.t()); // t
                dos.flush();
            }
        } catch (final IOException ioe) {
            throw ioe;
        } catch (final Throwable t) {
            throw new IOException(t);
        }
    }
}
