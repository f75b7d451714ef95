/*
 * Writes a binary visualisation file: version, flags, a session id and subclass header data, then
 * frame data that subclasses write through getStream. A frame index is stored in fixed-size blocks
 * interleaved with the frame data; each block starts with an 8-byte link to the next block.
 * writeFrameIx seeks into the current block, appends an entry and returns to the end of the file.
 * writeHeader must run before any writeFrameIx, because it reserves the first block. After
 * deserialization, readObject reopens the stream, writes a fresh session id over the old one and
 * re-terminates the last block.
 */
package inferno.sim;

import inferno.InfernoPrefs;
import inferno.io.SerializedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import melvotra.util.SystemProps;

public abstract class AVisWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;

    private static final Logger LOGGER = Logger.getLogger(AVisWriter.class.getName());

    /**
     * Each index block is 30720 bytes, including the 8-byte link to the next block.
     */
    private static final int MAX_FRAME_IX_BLOCK = 30 * 1024;

    private final int d_version;
    private final int d_flags;
    private final SerializedOutputStream d_stream;
    private transient DataOutputStream d_dataStream;
    /**
     * Offset of the session id, stored so readObject can rewrite it in place; it is -1 until
     * writeHeader runs.
     */
    private long d_sessionIdLoc = -1;

    private final InterleavedBlockWriter d_frameIxBlockWriter;

    public AVisWriter(String filename, int version, int flags) throws FileNotFoundException {
        d_version = version;
        d_flags = flags;
        d_stream = new SerializedOutputStream(filename);
        d_dataStream = Output.openBinStream(d_stream);

        d_frameIxBlockWriter = new InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
        d_frameIxBlockWriter.setWriteInSingleBlock(true);
    }

    /**
     * The data stream is transient, so it is reopened over d_stream. The position is saved and
     * restored around the session-id rewrite so that frame writing resumes where it stopped.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_dataStream = Output.openBinStream(d_stream);

        long currpos = getPos();
        setPos(d_sessionIdLoc);
        writeSessionId(d_dataStream);
        setPos(currpos);

        d_frameIxBlockWriter.deserialize();
    }

    protected DataOutputStream getStream() {
        return d_dataStream;
    }

    @Override
    public void close() {
        Output.close(d_dataStream);
    }

    protected abstract void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException;

    public void writeHeader(KB kb) {
        DataOutputStream oos = d_dataStream;
        try {
            oos.writeInt(d_version);
            oos.writeInt(d_flags);
            d_sessionIdLoc = getPos();
            writeSessionId(oos);
            writeCustomHeaderData(kb, d_dataStream);

            // Writes the block size and reserves the first index block right after the header;
            // frame data begins after that block.
            d_frameIxBlockWriter.init();

            oos.flush();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }

    protected void writeSessionId(DataOutputStream oos) throws IOException {
        long sessionid = Calendar.getInstance().getTimeInMillis();
        if (SystemProps.isDefined(InfernoPrefs.SID_OVERRIDE)) {
            sessionid = (long) SystemProps.get(InfernoPrefs.SID_OVERRIDE);
        }
        oos.writeLong(sessionid);
    }

    /**
     * Flushes first so bytes still held by the data stream reach the channel and count in the
     * position. setPos flushes for the same reason, so pending bytes land at the old position.
     */
    protected long getPos() throws IOException {
        d_dataStream.flush();
        return d_stream.getChannel().position();
    }

    protected void setPos(long pos) throws IOException {
        d_dataStream.flush();
        d_stream.getChannel().position(pos);
    }

    // writes an index entry: byte count, frame location, time
    protected void writeFrameIx(double t, long frameix) throws IOException {
        // An entry is a count byte, then that many little-endian bytes of the frame location, then
        // the time as a 4-byte float. For example, frameix 300 needs 9 bits, so it takes 2 bytes
        // (0x2C, 0x01) and the entry is 7 bytes. The entry is built in memory so the block writer
        // receives it as a single write.
        byte numBytesForLoc = numBytesToWriteVal(frameix);
        int numBytes = 1 + numBytesForLoc + 4;

        ByteArrayOutputStream os = new ByteArrayOutputStream(numBytes);
        DataOutputStream ds = new DataOutputStream(os);

        // LE
        ds.writeByte(numBytesForLoc);
        for (byte i = 0; i < numBytesForLoc; ++i) {
            ds.writeByte((byte) ((frameix >>> (i * 8)) & 0xFFL));
        }
        ds.writeFloat((float) t);

        d_frameIxBlockWriter.beginWrite();
        d_frameIxBlockWriter.write(os.toByteArray());
        d_frameIxBlockWriter.endWrite();

        d_dataStream.flush();
    }

    /**
     * Returns how many bytes the significant bits need: 0 gives 0, 255 gives 1, 256 gives 2, and
     * any negative value gives 8.
     */
    private static byte numBytesToWriteVal(long val) {
        int numBits = 64 - Long.numberOfLeadingZeros(val);
        byte numBytes = (byte) (numBits / Byte.SIZE);
        return numBits % Byte.SIZE == 0 ? numBytes : ++numBytes;
    }

    /**
     * Writes into the chain of index blocks instead of at the end of the file. beginWrite stores
     * the current file end in d_newBlockPos, so a block opened during the write is placed there.
     * endWrite then seeks to d_newBlockPos, which nextBlock has moved past any newly reserved
     * block.
     */
    protected static class InterleavedBlockWriter extends OutputStream implements Serializable {
        static final long serialVersionUID = 1L;

        private final AVisWriter d_writer;
        private final List<Long> d_blockPositions;
        private final long d_blockSize;
        private int d_currBlock = 0;
        private long d_nextWritePos = -1;
        private long d_newBlockPos = -1;
        private boolean d_fitWritesInSingleBlock = false;

        public InterleavedBlockWriter(AVisWriter writer, int blockSize) {
            d_blockPositions = new ArrayList<>();
            d_writer = writer;
            d_blockSize = blockSize;
        }

        public void setWriteInSingleBlock(boolean status) {
            d_fitWritesInSingleBlock = status;
        }

        public void init() throws IOException {
            d_writer.d_dataStream.writeInt((int) d_blockSize);
            d_newBlockPos = d_writer.getPos();
            // nextBlock increments before use, so starting at -1 makes it create block 0; the
            // writer then skips past that block so frame data does not overwrite it.
            d_currBlock = -1;
            nextBlock();
            d_writer.setPos(d_blockPositions.get(d_currBlock) + d_blockSize);
        }

        private void nextBlock() throws IOException {
            ++d_currBlock;
            // A block that already exists, reached after setPos moved back, is reused from just
            // past its link. Otherwise a new block is appended: the previous block's link is
            // pointed at it, and its own link is set to -1 and its payload zeroed.
            if (d_currBlock < d_blockPositions.size()) {
                long currBlockPos = d_blockPositions.get(d_currBlock);
                d_nextWritePos = currBlockPos + Long.BYTES;
                d_writer.setPos(d_nextWritePos);
            } else {
                assert d_currBlock == d_blockPositions.size();
                long currBlockPos = d_newBlockPos;
                d_blockPositions.add(currBlockPos);

                if (d_currBlock > 0) {
                    d_writer.setPos(d_blockPositions.get(d_currBlock - 1));
                    d_writer.d_dataStream.writeLong(currBlockPos);
                }

                d_nextWritePos = currBlockPos + Long.BYTES;
                d_newBlockPos = currBlockPos + d_blockSize;

                LOGGER.log(Level.FINER, "writing new block " + currBlockPos);
                d_writer.setPos(currBlockPos);

                DataOutputStream oos = d_writer.d_dataStream;
                oos.writeLong(-1);
                long numBytesLeft = d_blockSize - Long.BYTES;
                for (long i = 0; i < numBytesLeft; ++i) {
                    oos.writeByte((byte) 0);
                }

                d_writer.setPos(d_nextWritePos);
            }
        }

        public void deserialize() throws IOException {
            long pos = d_writer.getPos();
            // Sets the last block's link back to -1 and zero-fills its bytes after the write
            // position, then returns to the writer's earlier position.
            assert d_currBlock == d_blockPositions.size() - 1;
            long currBlockPos = d_blockPositions.get(d_currBlock);
            long numBytesLeft = d_blockSize - (d_nextWritePos - currBlockPos);

            d_writer.setPos(currBlockPos);
            d_writer.d_dataStream.writeLong(-1);
            d_writer.setPos(d_nextWritePos);
            for (long i = 0; i < numBytesLeft; ++i) {
                d_writer.d_dataStream.writeByte((byte) 0);
            }

            d_writer.setPos(pos);
        }

        public void beginWrite() throws IOException {
            d_newBlockPos = d_writer.getPos();
            d_writer.setPos(d_nextWritePos);
        }

        public void endWrite() throws IOException {
            d_writer.setPos(d_newBlockPos);
        }

        public long getPos() {
            return d_nextWritePos;
        }

        public void setPos(long pos) throws IOException {
            // A pos before the first block is clamped to block 0. For example, with blocks at 100
            // and 50000, pos 30000 makes the search return -2, which maps to index 0.
            int i = Collections.binarySearch(d_blockPositions, pos);
            if (i < 0) {
                // pos lies inside a block: use the block starting before it
                i = Math.max(0, -i - 2);
            }
            d_currBlock = i;
            d_nextWritePos = pos;
            d_writer.setPos(d_nextWritePos);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b });
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // In single-block mode, an entry shorter than a block's payload moves whole to the
            // next block when it does not fit; otherwise it is split across blocks. For example, a
            // 7-byte entry with 5 bytes left goes entirely into the next block. A full block
            // (toWrite 0) always advances.
            boolean fitInSingleBlock = d_fitWritesInSingleBlock && len < d_blockSize - Long.BYTES;
            int remaining = len;
            long currBlockPos = d_blockPositions.get(d_currBlock);
            while (remaining > 0) {
                long blockRemaining = currBlockPos + d_blockSize - d_nextWritePos;
                int toWrite = (int) Math.min(blockRemaining, remaining);
                if (toWrite == 0 || fitInSingleBlock && blockRemaining < remaining) {
                    nextBlock();
                    currBlockPos = d_blockPositions.get(d_currBlock);
                } else {
                    d_writer.d_dataStream.write(b, off, toWrite);
                    off += toWrite;
                    remaining -= toWrite;
                    d_nextWritePos += toWrite;
                }
            }
        }
    }
}
