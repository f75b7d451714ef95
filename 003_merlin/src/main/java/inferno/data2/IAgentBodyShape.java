package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;

/**
 * General occupant body shape methods.
 */
public interface IAgentBodyShape extends Serializable
{
  /** Returns this occupant shape's unique ID */
  int getOccId();

  /** Returns this occupant shape's name */
  String getName();

  /** Returns the object's axis-aligned bounding box.
   * This method returns an axis-aligned bounding box that's valid for the current
   * shape position/orientation.
   */
  AABox getAABox3D();

  /** Returns the center point of the shape */
  Point3d getCenter();

  /** Returns the radius of the bounding circle */
  double getEnclosingRadius();

  /** Returns a radius which encloses the geometric shape */
  double getGeomRadius();

  /** Returns the occupancy radius */
  double getOccRadius();

  double getLength();

  double getWidth();

  double getHeight();

  double getProjectedArea();

  /** Returns the distance from the center to the front of the shape */
  double getDistToFront();

  /**
   * Both the knowledge base and the agent are passed in, so the points may depend on the current
   * simulation state.
   */
  List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent);

  /** Returns the direction the shape is facing */
  Vector3d getDir();

  /** Returns a new shape which is the current shape moved forward (in direction shape is facing) some distance */
  IAgentBodyShape moveInDirBy(double distOffset);

  /** Returns a new shape which is the current shape moved in the given direction some distance */
  default IAgentBodyShape moveInDirBy(Vector3d dir, double distOffset)
  {
    // A zero-length direction cannot be normalized, so the shape comes back unmoved instead of
    // dividing by zero.
    double lensq = dir.lengthSquared();
    if (lensq == 0) return this;
    Vector3d add = new Vector3d(dir);
    // Normalizes dir and then scales it, so the move is exactly distOffset long whatever the
    // length of dir.
    add.scale(distOffset / (double)Math.sqrt(lensq));
    return move(add);
  }

  IAgentBodyShape move(Vector3d dir);

  /** Returns true if the specified (3D) point falls within the 2D view of this shape - although the point may be elevated vertically */
  boolean contains2d(Point3d p);

  /** Returns a new shape oriented (but not moved) to the specified direction */
  IAgentBodyShape orientTo(Vector3d dir);

  /** Returns a new shape centered (but not oriented) around the specified center point */
  default IAgentBodyShape moveTo(Point3d loc)
  {
    // A size factor of 1 moves the shape to loc without resizing it.
    return adjust(loc, 1);
  }

  /** Returns a new shape which is the current shape adjusted by the specified size factor */
  default IAgentBodyShape adjust(double sizeFactor)
  {
    // Returns this same instance when no scaling is needed, so callers cannot count on getting a
    // new object.
    if (sizeFactor == 1) return this;
    return adjust(getCenter(), sizeFactor);
  }

  /** Returns a new shape adjusted to be at the given location by the specified size factor */
  IAgentBodyShape adjust(Point3d loc, double sizeFactor);

  /** Returns the near distance to the specified point */
  double getNearDist2d(Point3d p);

  /** Returns true if shape prefers lateral avoidance for oncoming agents */
  boolean getPrefersLateralAvoidance();

  Object getStaticHash();

  OccProfileSim.IShapeGen toShapeGen();

  /** Returns the minimum time needed to turn around */
  double getMinTurnaroundTime();

  /** Boolean is true if this shape can rotate a full 360 degrees */
  boolean canRotate360(KB kb);

  /** Boolean is true if this shape can travel in any direction */
  boolean canTravel360();

  Point3d[] getAABox2DVerts();

}
