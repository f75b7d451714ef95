/*
 * Lists and loads the snapshots SnapshotWriter appends to one file. Each record is a long payload
 * size and a double time, followed by the serialized Engine. getSnapshots walks the headers and
 * jumps over the payloads. openSnapshot seeks to one record's payload and reads it.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;

public class SnapshotReader {
    public static List<SnapshotInfo> getSnapshots(final File file) {
        @SuppressWarnings("CollectionWithoutInitialCapacity")
        final List<SnapshotInfo> infos = new ArrayList<>();
        try (final FileInputStream fis = new FileInputStream(file)) {
            for (;;) {
                // DataInputStream does not buffer, so after the header the channel position is
                // exactly the payload start.
                final DataInputStream ois = new DataInputStream(fis);
                final long size = ois.readLong();
                final double t = ois.readDouble();
                // Size -1 or NaN time is the placeholder of a record whose write never finished,
                // so listing stops there.
                if (size == -1 || Double.isNaN(t)) {
                    break;
                }
                // store all the relevant stuff
                final long pos = fis.getChannel().position();
                infos.add(new SnapshotInfo(pos, size, t));
                // E.g. a header at 0 ends at 16, and with size 1000 the next header is read at
                // 1016.
                long nextPos = pos + size;
                fis.getChannel().position(nextPos);
            }
        } catch (final Throwable t) {
            // ignore
        }
        // End of file, or any other failure, ends the scan silently, so this holds the records
        // found before it.
        return infos;
    }

    public static Engine openSnapshot(final File file, final SnapshotInfo snapshot, final boolean truncate) throws IOException {
        try {
            try (final RandomAccessFile fis = new RandomAccessFile(file, "rw")) {
                fis.getChannel().position(snapshot.pos);
                final BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(fis.getChannel()));
                final InfernoOIS ois = new InfernoOIS(bis, file);
                if (!ois.canOpenVersion()) {
                    throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
                }

                final Engine engine = ois.readSnapshot();
                // Truncating drops every record after this one, so later appends follow it.
                if (truncate)
                    fis.getChannel().truncate(snapshot.pos + snapshot.size);
                return engine;
            }
        } catch (final IOException ioe) {
            throw ioe;
        } catch (final Throwable t) {
            // Anything but an IOException is rethrown wrapped in one, keeping only its message.
            throw new IOException(t.getLocalizedMessage());
        }
    }

    public static class SnapshotInfo {
        public final long pos;
        public final long size;
        public final double t;

        public SnapshotInfo(final long pos, final long size, final double t) {
            this.pos = pos;
            this.size = size;
            this.t = t;
        }
    }
}
