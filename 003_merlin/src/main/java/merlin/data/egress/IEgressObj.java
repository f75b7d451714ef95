package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

/**
 * Common contract for the nodes and arcs of the egress topology, which also supply geometry and
 * take part in composites.
 */
public interface IEgressObj extends IMerlinObj, INamed, IRestorable,
	                                ICompElement, IMerlinGeomSrc {
	/**
	 * Lists the egress classes this object may connect to; hasOpenSpots is documented against this
	 * list.
	 */
	public Class<? extends IEgressObj>[] getTopoTypes();

	/**
	 * The objects this one is currently connected to.
	 */
	public Collection<? extends IEgressObj> getConnections();

	/**
	 * Returns true if this egress object may connect to other objects of the 
	 * specified type. Classes which may be part of the topology are listed in
	 * {@code getTopoTypes()}.
	 * If this object cannot connect with the requested class it will not be
	 * possible to connect to it.
	 * @param clazz An egress object class
	 * @return whether it is possible to connect to the class
	 */
	public boolean hasOpenSpots(Class<? extends IEgressObj> clazz);

	/**
	 * Removes the connection to target, if one exists.
	 */
	public void disconnectFrom(IEgressObj target);

	/**
	 * Adds a connection to target; callers can check hasOpenSpots for target's class first.
	 */
	public void connectTo(IEgressObj target);

	/**
	 * Writes the topology to the specified stream. This should write all of this 
	 * object's data such that it can be read (via {@link #readTopology(
	 * ObjectInputStream)} 
	 * @param oos
	 * @throws IOException
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException;

	/**
	 * Reads the topology from the specified stream. IMPORTANT: This should not
	 * modify the topology other than re-adding the connections stored in this
	 * object. In particular you should not cause additional connections to be
	 * created. This read topology data takes priority over anything specified by
	 * the topology of the object which is being read.
	 * @param ois
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readTopology(ObjectInputStream ois) throws IOException,
	                                                    ClassNotFoundException;

	/**
	 * Updates the topology of this object.
	 * @return Whether or not to run the exception topology update methods on 
	 * this object after the actual update happens
	 */
	public boolean updateTopo();

	/**
	 * Returns a test point which may be used to determine distance between
	 * objects. If the object is a node this point should be the center point of
	 * the object. For edges the object should be a point along the main path
	 * surface of this arc's center; preferably somewhere near the middle.
	 * @return A test point for this object
	 */
	public Point3d astarGetTestPoint();

	/**
	 * Projects the specified point at the exit point for this egress object, 
	 * when exiting onto the specified object. Nodes may simply return im,
	 * whereas arcs must project a movable point onto their valid path surface
	 * when moving to the specified object.
	 * @param obj the object that is traversed to
	 * @param im the point to project
	 * @return the point projected onto the valid surface for the specified object
	 */
	public Point3d astarProject(IEgressObj obj, Point3d im);

	/**
	 * Returns a point which is located on an object in the A* simulator which
	 * is shared by this object and the target object. This point may be used
	 * when determining the distance between an arc and an arc such that the
	 * entire distance is included in the heuristic.
	 * @param obj the other object or null
	 * @return a point which is on both objects or null
	 */
	public Point3d astarGetSharedPt(IEgressObj obj);
}
