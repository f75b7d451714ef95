package prilenor;

import inferno.data2.ANode;
import inferno.data2.IAnimSrc;
import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.sim.Engine;
import inferno.sim.GeomVisWriter;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;
import inferno.sim.OccAgent;
import inferno.sim.OccTracker;
import inferno.sim.OccVisWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Publishes simulation changes to the async clients on each run(), in two broadcasts. The first
 * carries add/remove/change deltas and is never merged. The second carries the latest snapshots
 * and is merged under UPDATE_ID.
 */
public class AsyncUpdates implements Runnable {

    /**
     * Passed as the merge id to broadcast in order
     * to combine with previous messages so only
     * the latest data for each message type is
     * sent to the clients.
     */
    public static final Object UPDATE_ID = new Object();

    /**
     * Set in the constructor. Used by each call to run().
     */
    private Engine d_engine;
    /**
     * Set in the constructor. IServer used to send messages
     * from this object's run() method.
     */
    private IServer d_asyncServer;
    /**
     * Set in the constructor. Used by each call to run().
     */
    private final OccTracker d_occs;
    /**
     * Used to track which occ-to-occ relations were 
     * published in a previous iteration.
     */
    private final OccVisWriter.RelationTracker d_occRelations;
    /**
     * Used to track which dynamic geometry was published
     * in a previous iteration.
     */
    private final ObjectTracker<IAnimSrc> d_geomTracker;

    /**
     * Message types to identify the contained information.
     * Before adding values to this enum, see if they can
     * be added to an existing message type.
     */
    public static enum Message {
        /**
         * The ids are written to the wire by MessageStream.begin and read back through find(), so
         * existing values must stay as they are for clients.
         */
        UPDATE_AGENTS(1),
        ADD_AGENTS(2),
        REMOVE_AGENTS(3),
        UPDATE_GEOM(4),
        UPDATE_STATS(5),
        ADD_GEOMS(6),
        REMOVE_GEOMS(7),
        ADD_AGENT_RELATIONS(8),
        REMOVE_AGENT_RELATIONS(9),
        UPDATE_STATE(10),
        AGENTS_CHANGED(11);
        ;
        /**
         * Unique ID for a particular type of message.
         * Used to extract the message type.
         */
        int id;

        /**
         * Assigns an ID to a message type.
         * @param id Unique value
         */
        Message(int id) {
            this.id = id;
        }

        /**
         * Locate the message type with the corresponding id.
         *
         * @param id ID of the message to return.
         * @return The corresponding Message enum, or null if none found.
         */
        public static Message find(int id) {
            // This is a linear scan over a small enum. An unknown id gives null, so callers must
            // check for it.
            for (Message msg : Message.values()) {
                if (msg.id == id) { return msg; }
            }
            return null;
        }
    }

    /**
     * Both trackers start empty, so the first run() reports every current agent relation and
     * dynamic geometry as added.
     */
    public AsyncUpdates(Engine engine, IServer asyncServer, OccTracker occTracker) {
        d_engine = engine;
        d_asyncServer = asyncServer;
        d_occs = occTracker;
        d_occRelations = new OccVisWriter.RelationTracker();
        d_geomTracker = new ObjectTracker<IAnimSrc>();
    }

    private void sendAgentUpdate(MessageStream data, KB kb, Collection<OccAgent> activeAgents) {
        try {
            data.begin(Message.UPDATE_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeAgentUpdate(data, d_occs, activeAgents);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendGeomUpdate(MessageStream data, KB kb) {
        Collection<? extends IAnimSrc> animNodes = GeomVisWriter.getAnimatedObjs(kb);
        if (animNodes.isEmpty()) { return; }
        try {
            data.begin(Message.UPDATE_GEOM, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomUpdate(data, animNodes);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendStatsUpdate(MessageStream data, Engine engine) {

        try {
            KB kb = engine.getKB();

            //calc total num agents exited
            int totalExited = 0;
            // Counts every non-controlled occupant that used an exit door. An occupant recorded at
            // more than one exit door is counted once per door.
            for (ANode node : kb.getNodes()) {
                if (node.isDoor() && node.doorQueue.isExitDoor()) {
                    for (Occupant occ : node.getTotalUsageSet()) {
                        if (!isControlled(occ)) {
                            totalExited++;
                        }
                    }
                }
            }

            //get num active agents
            int totalActive = 0;
            for (OccAgent agent : kb.getActiveAgents()) {
                if (!isControlled(agent.getOcc())) {
                    totalActive++;
                }
            }

            //calc total num of agents
            int totNumAgents = totalActive + totalExited;

            // The body is two ints (total and exited) followed by two doubles (current dt and
            // previous wall dt), in that order.
            data.begin(Message.UPDATE_STATS, engine.getKB().getCurrentSimTime());
            data.writeInt(totNumAgents);
            data.writeInt(totalExited);
            data.writeDouble(engine.getCurrentDt());
            data.writeDouble(engine.getPreviousWallDt());
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void sendStateUpdate(MessageStream data, Engine engine) {
        try {
            ServerState state = ServerState.get(engine);
            data.begin(Message.UPDATE_STATE, engine.getKB().getCurrentSimTime());
            // Sends the ordinal, so reordering ServerState changes what clients receive.
            data.writeInt(state.ordinal());
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendAgentAdded(MessageStream data, KB kb, Collection<OccAgent> agents) {

        if (agents.isEmpty()) { return; }

        try {
            data.begin(Message.ADD_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeAgentsAdded(data, d_occs, agents);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendAgentRemoved(MessageStream data, KB kb, Collection<OccAgent> agents) {

        if (agents.isEmpty()) { return; }

        try {
            data.begin(Message.REMOVE_AGENTS, kb.getCurrentSimTime());
            OccVisWriter.writeAgentsRemoved(data, d_occs, agents);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendAgentChanged(MessageStream data, KB kb, Collection<OccAgent> agents) {

        if (agents.isEmpty()) { return; }

        try {
            data.begin(Message.AGENTS_CHANGED, kb.getCurrentSimTime());
            OccVisWriter.writeAgentsChanged(data, d_occs, agents);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An occupant with no goals, or whose first goal is a ControlledOccGoal, counts as controlled.
     * Controlled occupants are left out of the stats counts.
     */
    private static boolean isControlled(Occupant occ) {
        return occ.behavior.goals.isEmpty() || (occ.behavior.get(0) instanceof ControlledOccGoal);
    }

    private void sendAgentRelationsAdded(MessageStream data, KB kb, Collection<OccVisWriter.Relation> relations) {

        if (relations.isEmpty()) { return; }

        try {
            data.begin(Message.ADD_AGENT_RELATIONS, kb.getCurrentSimTime());
            OccVisWriter.writeRelationsAdded(data, relations);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendAgentRelationsRemoved(MessageStream data, KB kb, Collection<OccVisWriter.Relation> relations) {

        if (relations.isEmpty()) { return; }

        try {
            data.begin(Message.REMOVE_AGENT_RELATIONS, kb.getCurrentSimTime());
            OccVisWriter.writeRelationsRemoved(data, relations);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendGeomAdded(MessageStream data, KB kb, Collection<? extends IAnimSrc> objs) {
        if (objs.isEmpty()) { return; }
        try {
            data.begin(Message.ADD_GEOMS, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomsAdded(data, objs);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendGeomRemoved(MessageStream data, KB kb, Collection<? extends IAnimSrc> objs) {
        if (objs.isEmpty()) { return; }
        try {
            data.begin(Message.REMOVE_GEOMS, kb.getCurrentSimTime());
            GeomVisWriter.writeGeomsRemoved(data, objs);
            data.end();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        KB kb = d_engine.getKB();

        /*
         * OccAgents
         */

        MessageStream stream = new MessageStream();

        List<OccAgent> added = new ArrayList<OccAgent>();
        List<OccAgent> removed = new ArrayList<OccAgent>();
        List<OccAgent> changed = new ArrayList<OccAgent>();

        // beginUpdate fills the three lists. endUpdate is called with the removed list only after
        // those messages have been written, so the removed agents are still present in d_occs
        // while they are being serialised.
        d_occs.beginUpdate(kb.getActiveAgents(), added, removed, changed);

        sendAgentAdded(stream, kb, added);
        sendAgentRemoved(stream, kb, removed);
        sendAgentChanged(stream, kb, changed);

        d_occs.endUpdate(removed);

        /*
         * Occ relations
         */
        Set<OccVisWriter.Relation> occRelations = OccVisWriter.getRelations(kb.getActiveAgents());
        List<OccVisWriter.Relation> addedRelations = new ArrayList<OccVisWriter.Relation>();
        List<OccVisWriter.Relation> removedRelations = new ArrayList<OccVisWriter.Relation>();

        d_occRelations.beginUpdate(occRelations, addedRelations, removedRelations);
        {

            sendAgentRelationsAdded(stream, kb, addedRelations);
            sendAgentRelationsRemoved(stream, kb, removedRelations);
        }
        d_occRelations.endUpdate(removedRelations);

        /*
         * Dynamic Geometry
         * The ObjectTracker requires the current set of geometry to be passed in.
         */
        List<IAnimSrc> addedGeom = new ArrayList<IAnimSrc>();
        List<IAnimSrc> removedGeom = new ArrayList<IAnimSrc>();

        d_geomTracker.beginUpdate(GeomVisWriter.getDynamicGeom(kb), addedGeom, removedGeom);
        {
            sendGeomAdded(stream, kb, addedGeom);
            sendGeomRemoved(stream, kb, removedGeom);
        }
        d_geomTracker.endUpdate(removedGeom);

        // Deltas are broadcast with a null merge id so that none of them are merged away. A client
        // would go out of sync if an add or remove were dropped.
        stream.broadcast(d_asyncServer, null);

        /*
         * Everything else
         * We just send off a batch of updates containing the latest data for each type.
         */

        stream = new MessageStream();

        sendStateUpdate(stream, d_engine);
        sendStatsUpdate(stream, d_engine);
        sendAgentUpdate(stream, kb, kb.getActiveAgents());
        sendGeomUpdate(stream, kb);

        stream.broadcast(d_asyncServer, UPDATE_ID);
    }

    /**
     * MessageStream is a DataOutputStream that makes it easy to transfer a collection
     * of messages. The client needs to know how many bytes a message contains.
     * The rule is, all integers are in big endian order. Messages begin with
     * an int containing the message length (excluding the header), followed by an
     * int indicating the message type and a double with the sim time. Then 0 or more
     * message type specific data. Double values are assumed to be seconds.
     */
    private static class MessageStream extends DataOutputStream {

        private int d_messageBegin = 0;

        /**
         * Uses a ByteArrayOutputStream to store the
         * messages.
         */
        public MessageStream() {
            super(new SeekableByteOutputStream());
        }

        /**
         * Covers the length int, the type int and the time double, which is four ints' worth:
         * 32/8*4 = 16 bytes.
         */
        private static int getHeaderSize() { return Integer.SIZE/8*4; }

        /**
         * Writes a zero length placeholder and records where it sits, so end() can patch it once
         * the body size is known.
         */
        public void begin(Message message, double time) throws IOException {
            d_messageBegin = ((SeekableByteOutputStream)out).size();
            writeInt(0);
            writeInt(message.id);
            writeDouble(time);
        }

        /**
         * Seeks back to the placeholder, writes the body length, and then restores the write
         * position. Example: begin at 0 with 8 body bytes gives end=24, so 24-0-16 = 8 is written.
         * A begin must come before every end.
         */
        public void end() throws IOException {
            SeekableByteOutputStream stream = (SeekableByteOutputStream)out;
            int end = stream.size();
            int headerSize = getHeaderSize();
            stream.seek(d_messageBegin);
            writeInt(end-d_messageBegin-headerSize);
            stream.seek(end);
        }

        public void broadcast(IServer server, Object mergeId) {
            SeekableByteOutputStream stream = (SeekableByteOutputStream)out;
            final int size = stream.size();
            // An empty stream sends nothing. Every send method skips begin() when its collection
            // is empty, so a quiet tick can send nothing at all.
            if (size == 0) { return; }
            server.broadcast(stream.getBuffer(), 0, size, mergeId);
        }
    }

    /**
     * ByteArrayOutputStream lets you determine current buffer size, but it
     * doesn't let you alter the count. This class let's you alter the count
     * to persist data beyond stream's endpoint.
     */
    private static class SeekableByteOutputStream extends ByteArrayOutputStream {

        /**
         * This is the high-water mark. It lets seek() move count backwards without losing the
         * bytes already written past it. size() reports this mark and not count.
         */
        private int size = 0;

        /**
         * Returns the backing array itself, which may be longer than size(). Callers must pass
         * size() as the length.
         */
        public synchronized byte[] getBuffer() { return buf; }

        public synchronized void seek(int pos) {
            count = pos;
        }

        @Override
        public synchronized void write(int b) {
            super.write(b);
            if (count > size) { size = count; }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            if (count > size) { size = count; }
        }

        @Override
        public synchronized int size() {
            return size;
        }

        @Override
        public synchronized void reset() {
            super.reset();
            size = 0;
        }
    }
}
