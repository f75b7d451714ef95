/*
 * Writes a binary visualization stream of simulated occupants and their assisting relations, one
 * frame at a time. Each frame compares the active agents and relations with the trackers' previous
 * state. Added, removed and changed agents and relation changes are streamed into a status-flagged
 * record in an interleaved block writer. A fixed-layout update record for every active agent then
 * goes to the main stream, and its position is indexed by time. OccTracker holds the shared state
 * across calls: occupant ids, extra ids for agents riding a vehicle, recorded vehicle shapes and
 * shape ids. Descriptions must therefore be written before update records, and endUpdate must come
 * last.
 */
package inferno.sim;

import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.io.nativexfer.INativeStream;
import melvotra.util.Pair;
import melvotra.util.theUtil;

@SuppressWarnings("unused")
public class OccVisWriter extends AVisWriter implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Block size handed to the InterleavedBlockWriter that holds the agent description records.
	 */
	private static final int DEFAULT_AGENT_BLOCK_SIZE = 134000;
	/**
	 * Passed with FLAGS to AVisWriter when the stream is opened.
	 */
	private static final int VERSION = 17;
	private static final int FLAGS = 0;

	/**
	 * writeAgentDesc writes each of these keys as an int followed by its value, and ends the list
	 * with OCCPROP_DONE. Keys whose value is absent, such as a null color, are left out entirely,
	 * so both the set of keys and their count vary per agent.
	 */
	public static final int		OCCPROP_DONE = 0;
	public static final int		OCCPROP_RADIUS = 1;
	public static final int		OCCPROP_COLOR = 2;
	public static final int		OCCPROP_SEED = 3;
	public static final int		OCCPROP_MODELID = 4;
	public static final int		OCCPROP_HEIGHT = 5;
	public static final int		OCCPROP_OPTIONS = 6;			// options( int32 )
	public static final int		OCCPROP_MAXVEL = 7;
	public static final int		OCCPROP_SHAPE = 8;			// shape-id(int32)
	public static final int		OCCPROP_VISIBILITY = 9;		// visibilityFlags (int32)
	public static final int		OCCPROP_VIRTUALID = 10;			// int32, if present, this is a Virtual Id
	public static final int		OCCPROP_GROUP_COLOR = 11;
	public static final int		OCCPROP_GROUP_TEMPLATE_COLOR = 12;	
	public static final int		OCCPROP_BEHAVIOR_COLOR = 13;	
	public static final int		OCCPROP_PROFILE_COLOR = 14;	
	public static final int		OCCPROP_IS_HUMANOID = 15;	
	public static final int		OCCPROP_REALISTIC_SHAPE = 16;	
	
	/**
	 * Each view type maps to the bit at its ordinal, so reordering or inserting constants changes
	 * every flag value built from it.
	 */
	static public enum ViewType { VT_MD5_GENERIC, VT_MD5_CASUAL, VT_SIMPLE_DISKS, VT_SIMPLE_SPHERES, VT_SIMPLE_CYL, VT_MARKER_DIAMOND, VT_MARKER_FLAG }

	/**
	 * ORs one bit per type, e.g. VT_SIMPLE_DISKS (ordinal 2) and VT_SIMPLE_CYL (ordinal 4) give 4
	 * | 16 = 20.
	 */
	private static int getFlags(ViewType... types) {
		int flags = 0;
		for (ViewType vt : types)
			flags |= 1<<vt.ordinal();
		return flags;
	}
	
	/**
	 * Traced through getFlags: DISKS 4 + SPHERES 8 + CYL 16 + DIAMOND 32 + FLAG 64 = 124. Here -1
	 * sets every bit and 0 sets none.
	 */
	public static final int VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR			= getFlags(ViewType.VT_MARKER_DIAMOND, ViewType.VT_MARKER_FLAG, ViewType.VT_SIMPLE_CYL, ViewType.VT_SIMPLE_DISKS, ViewType.VT_SIMPLE_SPHERES);
	public static final int VIS_HUMAN_NO_H_AVATAR_V_AVATAR				= -1;
	public static final int VIS_HUMAN_H_AVATAR_NO_V_AVATAR				= -1;
	public static final int VIS_HUMAN_H_AVATAR_V_AVATAR					= -1;
	public static final int VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR			= 0;
	public static final int VIS_VEHICLE_NO_H_AVATAR_V_AVATAR			= 0;
	public static final int VIS_VEHICLE_H_AVATAR_NO_V_AVATAR			= 0;
	/**
	 * MD5_GENERIC (bit 0) plus MD5_CASUAL (bit 1) gives 3.
	 */
	public static final int VIS_VEHICLE_H_AVATAR_V_AVATAR				= getFlags(ViewType.VT_MD5_CASUAL, ViewType.VT_MD5_GENERIC );
	
	/**
	 * The branch with both avatars is tested first, so a true/true call never reaches the
	 * single-avatar cases.
	 */
	public static int getHumanoidFlags(boolean hasAvatar, boolean hasVehicleAvatar) {
		if (hasAvatar && hasVehicleAvatar)
			return VIS_HUMAN_H_AVATAR_V_AVATAR;
		else if (hasAvatar)
			return VIS_HUMAN_H_AVATAR_NO_V_AVATAR;
		else if (hasVehicleAvatar)
			return VIS_HUMAN_NO_H_AVATAR_V_AVATAR;
		else
			return VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR;
	}
	public static int getVehicleFlags(boolean hasAvatar, boolean hasVehicleAvatar) {
		if (hasAvatar && hasVehicleAvatar)
			return VIS_VEHICLE_H_AVATAR_V_AVATAR;
		else if (hasAvatar)
			return VIS_VEHICLE_H_AVATAR_NO_V_AVATAR;
		else if (hasVehicleAvatar)
			return VIS_VEHICLE_NO_H_AVATAR_V_AVATAR;
		else
			return VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR;
	}
	/**
	 * forHuman selects the humanoid table over the vehicle table; the two avatar booleans index
	 * the same way in both.
	 */
	public static int getVisFlags(boolean forHuman, boolean hasRealHumanAvatar, boolean hasRealVehicleAvatar) {
		if (forHuman)
			return getHumanoidFlags(hasRealHumanAvatar, hasRealVehicleAvatar);
		return getVehicleFlags(hasRealHumanAvatar, hasRealVehicleAvatar);
	}
	
	/**
	 * Bit set in the OCCPROP_OPTIONS value when the agent's behavior holds a ControlledOccGoal.
	 */
	public static final int OPT_CONTROLLED	= 1;

	/**
	 * Bit in the per-frame status byte of writeAgentFrame, set while the agent awaits assistance.
	 */
	public static final byte STATE_NEEDS_ASSISTANCE				= 0x01;

	/**
	 * Reference facing passed to convertRotation; a written orientation is the rotation from this
	 * vector to the agent's facing.
	 */
	public static final Vector3d OCC_ROT_REF						= GeomConstants.VEC3D_YNEG;

	/**
	 * writeShape writes the ordinal as the shape's type tag, so the declaration order is part of
	 * the file format.
	 */
	private enum ShapeType { POLY, CYL, REALISTIC };

	/**
	 * Shared by the description and update writers; its ids and recorded vehicle shapes carry over
	 * from frame to frame.
	 */
	private final OccTracker						d_occs;		// active agents
	private final RelationTracker					d_relations;
	private final InterleavedBlockWriter			d_agentDataBlockWriter;
	private static final Vector3f s_vec3f0	= new Vector3f();

	public OccVisWriter(String filename, KB kb) throws FileNotFoundException {
		super(filename, VERSION, FLAGS);
		this.d_occs = new OccTracker(kb);
		this.d_relations = new RelationTracker();
		this.d_agentDataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_AGENT_BLOCK_SIZE);
	}

	/**
	 * defaultReadObject restores the fields first; the block writer then gets its deserialize call
	 * to rebuild its own state.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_agentDataBlockWriter.deserialize();
	}

	/**
	 * Initializes the block writer when the header is written, before any frame can call
	 * beginWrite on it.
	 */
	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream oos) throws IOException {
		d_agentDataBlockWriter.init();
	}

	/**
	 * Write the current 'frame' of agent data. IO errors are printed and otherwise ignored.
	 *
	 * the set of agents in the updates should match the mapSet
	 */

	public void writeFrame(KB kb, double t, List<OccAgent> activeAgents)
	{	
		// The stream belongs to the base writer and stays open for later frames, so it is not
		// closed here.
		@SuppressWarnings("resource")
		DataOutputStream oos = getStream();
		try {
			// Relations are collected from the current agents before either tracker is updated.
			Set<Relation> relations = getRelations(activeAgents);

			List<OccAgent> added = new ArrayList<OccAgent>();
			List<OccAgent> removed = new ArrayList<OccAgent>();
			List<OccAgent> changed = new ArrayList<OccAgent>();
			List<Relation> addedRelations = new ArrayList<Relation>();
			List<Relation> removedRelations = new ArrayList<Relation>();
			// The trackers fill the empty lists with this frame's differences from what they last
			// saw.
			d_occs.beginUpdate(activeAgents, added, removed, changed);
			d_relations.beginUpdate(relations, addedRelations, removedRelations);
			writeAgentData(t, added, removed, changed, addedRelations, removedRelations);

			// write the frame index:
			long frameix = getPos();
			writeAgentUpdate(oos, d_occs, d_occs.getObjs());
			writeFrameIx(t, frameix);
			// Runs last, because writeAgentsRemoved still looks up vehicle ids of removed agents
			// before the tracker finishes with them.
			d_occs.endUpdate(removed);
		}
		catch (IOException e) {
			// The exception is only printed, so a frame may be left partly written and later
			// frames are still attempted.
			e.printStackTrace();
		}
	}

	private void writeAgentData(double time, List<OccAgent> added, List<OccAgent> removed, List<OccAgent> changed, List<Relation> addedRelations, List<Relation> removedRelations) throws IOException
	{
		// Nothing is written to the block when no agent was added, removed or changed.
		if (added.isEmpty() && removed.isEmpty() && changed.isEmpty())
			return;

		this.d_agentDataBlockWriter.beginWrite();

		DataOutputStream oos = new DataOutputStream( this.d_agentDataBlockWriter );

		/**
		 * if we just append generic meta info about the frame, we would need to buffer the data in memory.
		 *   to avoid this, we stream it out, and then later write the meta data at a spot in an indirectly indexed 'block'.
		 */

		long statusPos = this.d_agentDataBlockWriter.getPos();
		// Placeholder status 0, overwritten with 1 once the whole record is out, so a record cut
		// short stays marked unfinished.
		oos.writeByte(0);	// status (not finished yet)
		oos.writeFloat((float)time);
		
		// Sections follow a fixed order: added, removed, changed agents, then added and removed
		// relations; a reader must consume them in this order.
		writeAgentsAdded(oos, this.d_occs, added);
		writeAgentsRemoved(oos, this.d_occs, removed);
		writeAgentsChanged(oos, this.d_occs, changed);
		writeRelationsAdded(oos, addedRelations);
		writeRelationsRemoved(oos, removedRelations);

		// if we haven't written an entire block yet, the data should still be in memory, and random access writes are kosher
		long curPos = this.d_agentDataBlockWriter.getPos();
		// Seek back to the placeholder byte, overwrite it, then restore the end position so
		// endWrite sees the full record.
		this.d_agentDataBlockWriter.setPos(statusPos);		// go back to overwrite the status
		oos.writeByte(1);	// status(complete)
		this.d_agentDataBlockWriter.setPos(curPos);

		this.d_agentDataBlockWriter.endWrite();
	}

	/**
	 * Narrows each double coordinate to a float: x, y, z.
	 */
	private static void writePoint(DataOutput os, Point3d p) throws IOException
	{
		os.writeFloat((float)p.x);
		os.writeFloat((float)p.y);
		os.writeFloat((float)p.z);
	}
	
	/**
	 * Layout is an empty name string, an int type tag from ShapeType, then a type-specific
	 * payload. A cylinder writes radius and height. A polygon writes height, point count and x,y
	 * per point, dropping z. A realistic shape writes its model string, offset point and human
	 * flag.
	 */
	public static void writeShape(DataOutput os, OccTracker.ITrackerShape shape) throws IOException
	{
		String name = "";
		writeString(os, name );

		if (shape instanceof OccTracker.CylShape) {
			os.writeInt(ShapeType.CYL.ordinal());
			OccTracker.CylShape cyl = (OccTracker.CylShape)shape;
			os.writeFloat((float)cyl.radius);
			os.writeFloat((float)cyl.height);
		}
		else if (shape instanceof OccTracker.IPolyShape) {
			os.writeInt(ShapeType.POLY.ordinal());
			OccTracker.IPolyShape poly = (OccTracker.IPolyShape)shape;
			os.writeFloat((float)poly.getHeight());
			Point3d[] points = poly.getPoints();
			os.writeInt( points.length );
			for (Point3d p : points) {
				os.writeFloat((float)p.x);
				os.writeFloat((float)p.y);
			}
		}
		else if (shape instanceof OccTracker.RealisticShape) {
			OccTracker.RealisticShape rshape = (OccTracker.RealisticShape)shape;
			os.writeInt(ShapeType.REALISTIC.ordinal());
			writeString(os, rshape.model );
			writePoint(os, rshape.offset);
			os.writeBoolean(rshape.isHuman);
		}
		else
			assert false;
	}

	private static void writeShapes(DataOutput os, OccTracker tracker, Collection<? extends OccTracker.ITrackerShape> shapes) throws IOException
	{
		os.writeInt(shapes.size());
		for (OccTracker.ITrackerShape shape : shapes)
			writeShape(os, shape);
	}
	/**
	 * INativeStream uses its own string encoding. Other streams get UTF-16 chars plus a 0 char,
	 * e.g. "ab" takes 6 bytes.
	 */
	private static void writeString(DataOutput os, String str) throws IOException
	{
		if (os instanceof INativeStream)
			((INativeStream)os).writeString(str);
		else {
			os.writeChars(str);
			os.writeChar((char)0);
		}
	}

	/**
	 * Counts agents for which OccTracker reports a vehicle body.
	 */
	private static int getNumVehicles(Collection<? extends OccAgent> agents) {
		return theUtil.filter(agents, agent -> getVehicle(agent) != null).size();
	}
	
	private static VehicleBody getVehicle(OccAgent agent) { return OccTracker.getVehicleBody(agent); }
	/**
	 * Example: 3 agents, one of them riding a vehicle, gives 4 ids. This count prefixes the
	 * removed and update lists, which write an extra record per vehicle.
	 */
	private static int getNumOccIds(Collection<? extends OccAgent> agents)	{
		// one id per agent, plus one per vehicle
		int count = agents.size();
		count += getNumVehicles(agents);
		return count;
	}
	
	/**
	 * writeNewShapesOnly is passed to tracker.getShapes, which decides whether shapes already seen
	 * are repeated.
	 */
	private static void writeAddedShapes(
		DataOutputStream oos, 
		OccTracker tracker, 
		Collection<? extends OccAgent> occs, 
		boolean writeNewShapesOnly
	) throws IOException
	{		
		Collection<OccTracker.ITrackerShape> newShapes = tracker.getShapes( occs, writeNewShapesOnly );
		writeShapes(oos, tracker, newShapes);
	}
	
	/**
	 * Writes only shapes not yet written.
	 */
	public static void writeAgentsAdded(DataOutputStream oos, OccTracker tracker, Collection<? extends OccAgent> added) throws IOException {
		writeAgentsAdded(oos, tracker, added, true);
	}
	/**
	 * Shapes go first so the shape ids referenced by the descriptions that follow are already
	 * defined.
	 */
	public static void writeAgentsAdded(DataOutputStream oos, OccTracker tracker, Collection<? extends OccAgent> added, boolean writeNewShapesOnly) throws IOException {
		writeAddedShapes(oos, tracker, added, writeNewShapesOnly);

		oos.writeInt(getNumOccIds(added));
		for (OccAgent agent : added) {
			writeAgentDesc(oos, agent, tracker, false);		// write occ description
			// The shape must be recorded and a vehicle id created before writeAgentDesc(true),
			// which reads that id from the tracker.
			PolygonShape vehicleShape = tracker.recordVehicleShape(agent);				// if this occ has a vehicle, record it now and write out a vehicle description
			if (vehicleShape != null) {
				tracker.createVehicleId(agent);
				writeAgentDesc(oos, agent, tracker, true);
			}
		}
	}

	/**
	 * Writes a removed-vehicle id list, new shapes, then descriptions for new vehicle records.
	 * Plain occupant records are not rewritten.
	 */
	public static void writeAgentsChanged(DataOutputStream oos, OccTracker tracker, Collection<? extends OccAgent> changed) throws IOException {
		List<OccAgent> removedVehicles = new ArrayList<OccAgent>();
		List<OccAgent> addedVehicles = new ArrayList<OccAgent>();

		for (OccAgent agent : changed) {
			PolygonShape currShape = OccTracker.getVehicleShape(agent), prevShape = tracker.getRecordedVehicleShape(agent);
			// Shapes are compared by reference. Boarding (null to S) only adds; switching from S
			// to T both removes and adds; leaving (S to null) only removes.
			if (currShape != prevShape) {				// if I was riding a vehicle but now I'm not (or riding a new shape), I have to issue a vRemove.
				if (prevShape != null)	// vehicle shape being removed
					removedVehicles.add(agent);
				if (currShape != null) // vehicle shape being added
					addedVehicles.add(agent);
				tracker.recordVehicleShape(agent);				// this will record null if there is a non vehicle shape.
			}
		}

		// Remove vehicles that have been on/exited:
		oos.writeInt(removedVehicles.size());
		for (OccAgent agent : removedVehicles) {
			// Drops the tracker's id for this agent's old vehicle; the returned id is what the
			// stream removes.
			Integer vehicleId = tracker.removeVehicleId( agent );
			assert vehicleId != null;
			oos.writeInt(vehicleId);
		}

		// Write out new shape descriptions (for agents that boarded a new vehicle for example)
		writeAddedShapes(oos, tracker, changed, true);

		/// Write descriptions for newly added vehicles
		oos.writeInt(addedVehicles.size());
		for (OccAgent agent : addedVehicles) {
			VehicleBody vehicle = getVehicle(agent);
			assert vehicle != null;
			// A fresh vehicle id is created for each boarding, including a switch to another
			// shape.
			tracker.createVehicleId(agent);
			writeAgentDesc(oos, agent, tracker, true);
		}
	}

	/**
	 * A null color writes nothing, not even the key, so the property is simply absent.
	 */
	private static void writeColor(DataOutputStream oos, int key, Point3f c) throws IOException {
		if (c != null) {
			oos.writeInt( key );
			oos.writeFloat(c.x);
			oos.writeFloat(c.y);
			oos.writeFloat(c.z);
		}
	}
	/**
	 * Same tagged layout; each byte component goes through theUtil.toCCf before being written as a
	 * float.
	 */
	private static void writeColor(DataOutputStream oos, int key, Color3b c) throws IOException {
		if (c != null) {
			oos.writeInt( key );
			oos.writeFloat(theUtil.toCCf(c.x));
			oos.writeFloat(theUtil.toCCf(c.y));
			oos.writeFloat(theUtil.toCCf(c.z));
		}
	}
	/**
	 * Components are cast to byte first, so a red of 200 reaches toCCf as -56, as with Color3b
	 * bytes.
	 */
	private static void writeColor(DataOutputStream oos, int key, Color c) throws IOException {
		if (c != null) {
			oos.writeInt( key );
			oos.writeFloat(theUtil.toCCf((byte)c.getRed()));
			oos.writeFloat(theUtil.toCCf((byte)c.getGreen()));
			oos.writeFloat(theUtil.toCCf((byte)c.getBlue()));
		}
	}
	/**
	 * With vehicle true, the record uses the tracker's vehicle id and shapes for the vehicle. It
	 * stores the occupant's own id under OCCPROP_VIRTUALID to link the two records.
	 */
	protected static void writeAgentDesc(DataOutputStream oos, OccAgent agent, OccTracker tracker, boolean vehicle) throws IOException {
		Occupant occ = agent.getOcc();
		VehicleBody vehicleBody = getVehicle(agent);
		int id = vehicle ? tracker.getVehicleId(agent) : occ.id;

		oos.writeInt(id);
		writeString(oos, occ.name);

		Pair<OccTracker.ITrackerShape, Boolean> collShape = OccTracker.getTrackerShape(agent, vehicle, false);
		Pair<OccTracker.ITrackerShape, Boolean> realShape = OccTracker.getTrackerShape(agent, vehicle, true);

		//	Write properties
		oos.writeInt( OCCPROP_IS_HUMANOID );			oos.writeBoolean( vehicle ? false : realShape.v2 );
		writeColor( oos, OCCPROP_COLOR, occ.visColor);
		boolean groupColor = occ.occupantGroup != null;
		if (groupColor) writeColor( oos, OCCPROP_GROUP_COLOR, occ.occupantGroup.color);
		if (occ.occupantGroup != null && occ.occupantGroup.templateColor != null)	writeColor( oos, OCCPROP_GROUP_TEMPLATE_COLOR, occ.occupantGroup.templateColor);

		writeColor( oos, OCCPROP_BEHAVIOR_COLOR, getCurrentBehavior(occ).color );
		writeColor( oos, OCCPROP_PROFILE_COLOR, occ.parentProfile. getProperty(OccProfileSim.PROP_COLOR) );

		oos.writeInt( OCCPROP_SEED );					oos.writeLong(occ.rseed);
		// The collision shape id is always written; the realistic shape id only when one exists.
		assert collShape.v1 != null;
		oos.writeInt( OCCPROP_SHAPE );					oos.writeInt(tracker.getShapeId(collShape.v1));
		if (realShape.v1 != null) {
			oos.writeInt( OCCPROP_REALISTIC_SHAPE );	oos.writeInt(tracker.getShapeId(realShape.v1));
		}

		oos.writeInt( OCCPROP_MAXVEL );					oos.writeFloat(agent.getOcc().maxVel);
		
		int options = 0;
		if (isControlled(agent))												options |= OPT_CONTROLLED;
		// OCCPROP_OPTIONS is written only when some option bit is set.
		if (options != 0) 														{ oos.writeInt( OCCPROP_OPTIONS );			oos.writeInt( options ); }
		// The vehicle flag is inverted in getVisFlags below, so occupant records use the humanoid
		// table.
		oos.writeInt( OCCPROP_VISIBILITY );				oos.writeInt(getVisFlags(vehicle, agent, vehicleBody));
		if (vehicle) 								{ oos.writeInt( OCCPROP_VIRTUALID );		oos.writeInt( occ.id ); }

		oos.writeInt( OCCPROP_DONE );
	}
	
	/**
	 * Example: an occupant record (forVehicle false) whose agent has an avatar but whose vehicle
	 * has none selects VIS_HUMAN_H_AVATAR_NO_V_AVATAR, which is -1.
	 */
	private static int getVisFlags(boolean forVehicle, OccAgent agent, VehicleBody vehicleBody) {
		boolean hasAvatar = agent.getOcc().avatar != null;
		boolean hasVehicleAvatar = vehicleBody != null && vehicleBody.avatar != null;
		return getVisFlags(!forVehicle, hasAvatar, hasVehicleAvatar);
	}

	/**
	 * Writes each removed occupant id, followed by its vehicle id when the tracker still holds
	 * one.
	 */
	public static void writeAgentsRemoved(DataOutputStream oos, OccTracker tracker, Collection<? extends OccAgent> removed) throws IOException {
		oos.writeInt(getNumOccIds(removed));
		for (OccAgent agent : removed) {
			Occupant occ = agent.getOcc();
			oos.writeInt(occ.id);

			Integer vehicleId = tracker.getVehicleId(agent);		// occasionally if an agent is in diss state and doesn't have a vehicle, he does not get a vehicle id
			assert (vehicleId == null) == (getVehicle(agent) == null);
			if (vehicleId != null)
				oos.writeInt(vehicleId);
		}
	}

	/**
	 * Each relation is a type byte then the ids of helper and helped agent; removals use the same
	 * layout.
	 */
	public static void writeRelationsAdded(DataOutputStream oos, Collection<? extends Relation> added) throws IOException {
		oos.writeInt(added.size());
		for (Relation rel : added) {
			oos.writeByte(rel.type);
			oos.writeInt(rel.occ1.getId());
			oos.writeInt(rel.occ2.getId());
		}
	}
	public static void writeRelationsRemoved(DataOutputStream oos, Collection<? extends Relation> removed) throws IOException {
		oos.writeInt(removed.size());
		for (Relation rel : removed) {
			oos.writeByte(rel.type);
			oos.writeInt(rel.occ1.getId());
			oos.writeInt(rel.occ2.getId());
		}
	}

	/**
	 * Controlled if any goal in the occupant's base behavior is a ControlledOccGoal; the behavior
	 * stack is not checked.
	 */
	private static boolean isControlled(OccAgent agent) {
		for (IGoal goal : agent.getOcc().behavior) {
			if (goal instanceof ControlledOccGoal)
				return true;
		}
		return false;
	}

	/**
	 * Writes one record per agent, and straight after it a second record when the agent has a
	 * vehicle body.
	 */
	public static void writeAgentUpdate(DataOutputStream oos, OccTracker tracker, Collection<? extends OccAgent> agents) throws IOException
	{
		oos.writeInt( getNumOccIds(agents) );
		for (OccAgent oa : agents) {
			writeAgentFrame(oos, tracker, oa, false);
			if (getVehicle(oa) != null)
				writeAgentFrame(oos, tracker, oa, true);
		}
	}
	/**
	 * A riding vehicle's animation is used for vehicle records. Example: vel (3,4,12) gives 5
	 * under MOVEFLAT (horizontal only) or 13 otherwise. With terrainSpeed 2 that writes 3 or 11. A
	 * speed below terrainSpeed, or an idle animation, gives 0.
	 */
	private static float calcSpeed(OccAgent agent, boolean vehicle) {
		Occupant occ = agent.getOcc();
		OccAnim anim = (vehicle && agent.hasVehicle()) ? agent.getVehicle().getAnim() : occ.anim;
		if (anim.isIdle())
			return 0;

		float speed;
		if (anim == OccAnim.MOVEFLAT)
			speed = (float) Math.sqrt(occ.vel.x*occ.vel.x + occ.vel.y*occ.vel.y);
		else 
			speed = (float) occ.vel.length();
		if (speed >= occ.terrainSpeed)
			return speed - occ.terrainSpeed;

		return 0;
	}
	private static void write(DataOutputStream oos, Tuple3f t) throws IOException { oos.writeFloat(t.x);  oos.writeFloat(t.y);  oos.writeFloat(t.z); }
	private static void write(DataOutputStream oos, float x, float y, float z) throws IOException { oos.writeFloat(x);  oos.writeFloat(y);  oos.writeFloat(z); }
	private static void writef(DataOutputStream oos, Tuple3d dir) throws IOException { oos.writeFloat((float)dir.x);  oos.writeFloat((float)dir.y);  oos.writeFloat((float)dir.z); }
	private static void writef(DataOutputStream oos, Quat4d dir) throws IOException { oos.writeFloat((float)dir.x);  oos.writeFloat((float)dir.y);  oos.writeFloat((float)dir.z);  oos.writeFloat((float)dir.w); }

	/**
	 * The direction is flattened onto the XY plane and renormalized, e.g. (3,4,9) becomes
	 * (0.6,0.8,0), then turned into the shortest-arc rotation about +Z from ref. A near-zero
	 * direction is replaced by ref.
	 */
	public static Quat4d convertRotation(Vector3d dir, Vector3d ref)
	{
		if (theUtil.eq0(dir.lengthSquared(), 1e-12))
			dir = ref;
		else {
			dir = new Vector3d(dir);
			dir.z = 0;		// we don't use the facial pitch angle to calculate body orient..
			final double ilen = 1 / Math.sqrt(dir.x*dir.x + dir.y*dir.y);
			dir.x *= ilen;
			dir.y *= ilen;
		}
		return Util3D.shortestArcN( ref, dir, GeomConstants.VEC3D_ZPOS, 1e-5 );
	}

	/**
	 * Writes exactly three bytes for Color3b, Point3f (through toCCb) or AWT Color. Any other
	 * type, including null, writes no bytes.
	 */
	private static void writeColorB(DataOutputStream oos, Object c) throws IOException {
		if (c instanceof Color3b) {
			Color3b color3b = (Color3b)c;
			oos.writeByte(color3b.x);  oos.writeByte(color3b.y);  oos.writeByte(color3b.z);
		} else if (c instanceof Point3f) {
			Point3f point3f = (Point3f)c;
			oos.writeByte(theUtil.toCCb(point3f.x));  oos.writeByte(theUtil.toCCb(point3f.y));  oos.writeByte(theUtil.toCCb(point3f.z));
		} else if (c instanceof Color) {
			Color awtColor = (Color)c;
			oos.writeByte(awtColor.getRed());  oos.writeByte(awtColor.getGreen());  oos.writeByte(awtColor.getBlue());
		}
	}
	/**
	 * A null color falls back to backupColor, keeping the three-byte slot filled.
	 */
	private static void writeColorB(DataOutputStream oos, Object c, Color3b backupColor) throws IOException {
		if (c == null) {
			assert backupColor != null;
			writeColorB(oos, backupColor);
		} else {
			writeColorB(oos, c);
		}
	}
	
	/**
	 * Layout: id, location (3 floats), orientation quaternion (4 floats), terrain speed, relative
	 * speed, animation byte, status byte, five 3-byte colors, humanoid flag, collision and
	 * realistic shape ids, visibility short, social distance. Vehicle records use the occupant's
	 * location and animation.
	 */
	protected static void writeAgentFrame(DataOutputStream oos, OccTracker tracker, OccAgent agent, boolean vehicle) throws IOException {
		Occupant occ = agent.getOcc();
		int id = vehicle ? tracker.getVehicleId(agent) : occ.id;

		oos.writeInt(id);
		Point3d loc = occ.getDisplayLoc();
		writef(oos, loc);
		Vector3d dir = new Vector3d(occ.displayOrient);
		// Only directions longer than 0.01 are normalized; shorter ones fall through to
		// convertRotation's near-zero fallback.
		if (dir.length() > .01)
			dir.normalize();
		Quat4d orient = convertRotation(dir, OCC_ROT_REF);
		writef(oos, orient);
		oos.writeFloat((float)occ.terrainSpeed);
		oos.writeFloat(calcSpeed(agent, vehicle));
		OccAnim anim = occ.anim;
		VehicleBody vehicleBody = getVehicle(agent);
		oos.writeByte((byte)anim.ordinal());
		byte status = 0;
		if (agent.isAwaitingAssistance()) status |= STATE_NEEDS_ASSISTANCE;
		oos.writeByte(status);
			
		// Group colors fall back to visColor when there is no group or the group color is null.
		writeColorB(oos, occ.occupantGroup != null ? occ.occupantGroup.color : occ.visColor, occ.visColor);
		writeColorB(oos, occ.occupantGroup != null ? occ.occupantGroup.templateColor : occ.visColor, occ.visColor);
		
		writeColorB(oos, getCurrentBehavior(occ).color, occ.visColor);
		writeColorB(oos, occ.parentProfile.getProperty(OccProfileSim.PROP_COLOR), occ.visColor);
		
		writeColorB(oos, occ.visColor, occ.visColor);

		Pair<OccTracker.ITrackerShape, Boolean> collShape = OccTracker.getTrackerShape(agent, vehicle, false);
		Pair<OccTracker.ITrackerShape, Boolean> realShape = OccTracker.getTrackerShape(agent, vehicle, true);
		oos.writeBoolean(vehicle ? false : realShape.v2);
		oos.writeInt(tracker.getShapeId(collShape.v1));
		oos.writeInt(tracker.getShapeId(realShape.v1));
		// Narrowed to a short; -1 stays -1 and 124 stays 124.
		oos.writeShort((short)getVisFlags(vehicle, agent, vehicleBody));			// exporter flags.
		oos.writeFloat(occ.socialDist);
	}
	/**
	 * The top entry of the behavior stack overrides the base behavior when the stack is non-empty.
	 */
	private static BehaviorSim getCurrentBehavior(Occupant occ) {	
		return !occ.behaviorStack.isEmpty() ? occ.behaviorStack.peek().behavior : occ.behavior;
	}

	
	/**
	 * Equality compares type and agent identity, and hashCode uses identity hashes to match, so
	 * two Relations match only when they share the same agent objects.
	 */
	public static class Relation implements Serializable {
		static final long serialVersionUID = 1L;

		public static final byte OCCRELATION_ASSISTING = 0;

		public byte				type;
		public OccAgent			occ1;
		public OccAgent			occ2;
		public Relation(byte type, OccAgent occ1, OccAgent occ2) {
			this.type = type;
			this.occ1 = occ1;
			this.occ2 = occ2;
		}
		public boolean equals(Object obj) { return obj==this || obj instanceof Relation && ((Relation)obj).type == this.type && ((Relation)obj).occ1 == occ1 && ((Relation)obj).occ2 == occ2; }
		public int hashCode() { return 153239546 + type + System.identityHashCode(occ1) + System.identityHashCode(occ2); }

	}
	/**
	 * Helper and helped agent both report the same pair as (helper, helped), and the set keeps one
	 * copy in first-seen order.
	 */
	public static Set<Relation> getRelations(Collection<OccAgent> agents) {
		Set<Relation> relations = new LinkedHashSet<Relation>();
		for (OccAgent agent : agents) {
			for (IRelation rel : agent.getRelations()) {
				if (rel instanceof IRelation.AssistedBy) {
					IRelation.AssistedBy ab = (IRelation.AssistedBy)rel;
					relations.add(new Relation(Relation.OCCRELATION_ASSISTING, ab.agentHelping, agent));
				} else if (rel instanceof IRelation.Assisting) {
					IRelation.Assisting ab = (IRelation.Assisting)rel;
					relations.add(new Relation(Relation.OCCRELATION_ASSISTING, agent, ab.agentBeingHelped));
				}
			}
		}
		return relations;
	}

	/**
	 * Passes false to ObjectTracker instead of a full scan, since a full scan would miss relations
	 * that were deleted.
	 */
	public static class RelationTracker extends ObjectTracker<Relation> {
		public RelationTracker() {
			super(false);		// not full scan, because a full scan would be missing relations that have been deleted.
		}
	}
}
