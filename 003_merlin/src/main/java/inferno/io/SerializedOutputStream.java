/*
 * Gives an owner a file-backed OutputStream that survives serialization. Saving records the file's
 * length and write position. Loading rebases the name next to the snapshot being read and reopens
 * the file without deleting it. It then truncates the file to the saved length and restores the
 * position, so later writes continue as at save time. The file is opened lazily on first use.
 */
package inferno.io;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;

public class SerializedOutputStream implements Serializable {
    private String                   d_filename;
    private transient RandomAccessFile d_raf     = null;
    private transient OutputStream     d_stream  = null;

    public SerializedOutputStream(final String filename) {
        d_filename = filename;
    }

    public OutputStream stream() throws FileNotFoundException {
        initStreams(true);
        return d_stream;
    }

    private void initStreams(final boolean deleteExisting) throws FileNotFoundException {
        // Opens once; deleteExisting only matters on that first open, so later calls never clear
        // an open file.
        if (d_stream == null || d_raf == null) {
            final File file = new File(d_filename);
            if (deleteExisting) {
                file.delete();
            }
            d_raf = new RandomAccessFile(file, "rw");
            d_stream = new StreamedDataOutput(d_raf);
        }
    }

    public FileChannel getChannel() throws FileNotFoundException {
        initStreams(true);
        return d_raf.getChannel();
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // If the file was never opened this creates it empty, so length and position 0 are
        // recorded.
        initStreams(true);
        // RandomAccessFile is not Flushable, so this flush does nothing; its writes reach the file
        // directly.
        d_stream.flush();
        out.writeLong(d_raf.getChannel().size());
        out.writeLong(d_raf.getChannel().position());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        final long fileLen = in.readLong();
        final long filePos = in.readLong();
        // Must run before initStreams, which opens the file by d_filename.
        d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
        initStreams(false);
        d_raf.getChannel().truncate(fileLen);
        d_raf.getChannel().position(filePos);
    }

    /**
     * Adapts a DataOutput to an OutputStream, passing flush and close on only when the target
     * supports them.
     */
    private static class StreamedDataOutput extends OutputStream {
        private final DataOutput d_output;

        public StreamedDataOutput(final DataOutput output) {
            d_output = output;
        }

        @Override
        public void write(final int b) throws IOException {
            d_output.write(b);
        }

        @Override
        public void write(final byte[] b) throws IOException {
            d_output.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            d_output.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            if (d_output instanceof Flushable) {
                ((Flushable) d_output).flush();
            }
        }

        @Override
        public void close() throws IOException {
            if (d_output instanceof Closeable) {
                ((Closeable) d_output).close();
            }
        }
    }
}
