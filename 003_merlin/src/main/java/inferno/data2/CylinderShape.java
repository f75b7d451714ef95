/*
 * Models an agent's body as an upright cylinder: a circle of radius around center in the x-y
 * plane, extending height upward from center.z. A separate geometry radius is carried unchanged
 * into every derived shape. move, orientTo and adjust return new shapes, or the same instance when
 * nothing changes, while update mutates center and direction in place. The static hash and
 * toShapeGen describe only the size, so shapes at different positions or facing different ways
 * share a static hash.
 */
package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;

public class CylinderShape implements IAgentBodyShape{

    private static final long serialVersionUID = -1955554314623830289L;
    private static final double MIN_TURNAROUND_TIME = 1;

    private final int occId;

    // 2D
    private Point3d center;
    private final double radius, geometryRadius;

    // 3D
    private final double height;

    private Vector3d dir;

    public CylinderShape(Point3d center, double radius, double geometryRadius, double height, Vector3d dir, int occId) {
        this.center = center;
        this.radius = radius;
        this.geometryRadius = geometryRadius;
        // Height is rounded to float precision before being stored as a double.
        this.height = (float) height;
        this.dir = dir;
        this.occId = occId;
    }

    @Override public String getName() { return "Cylinder"; }

    @Override
    public double getProjectedArea() { return Math.PI*radius*radius; }

    @Override
    public Point3d getCenter() { return center; }

    @Override
    public IAgentBodyShape adjust(Point3d pos, double sizeFactor) {
        // Only the body radius scales; geometryRadius keeps its value, so after adjust the two can
        // differ.
        return new CylinderShape(pos, radius*sizeFactor, geometryRadius, height, dir, occId);
    }

    @Override
    public double getNearDist2d(Point3d p) {
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        double distsq = dx*dx + dy*dy;
        // Zero inside the circle, otherwise the distance to its rim: radius 0.3 and a point 0.5
        // away gives 0.2.
        if (distsq < radius*radius)
            return 0;
        return Math.sqrt(distsq) - radius;
    }

    @Override
    public AABox getAABox3D() {
        Point3d loc = center;
        double minx = loc.x - radius;
        double miny = loc.y - radius;
        double maxx = loc.x + radius;
        double maxy = loc.y + radius;

        // The box spans the circle's square footprint and rises from center.z to center.z +
        // height.
        return new AABox(new Point3d(minx, miny, loc.z), new Point3d(maxx, maxy, loc.z + height));
    }

    @Override
    public Point3d[] getAABox2DVerts() {
        Point3d lb = new Point3d(center.x - radius, center.y - radius, center.z);
        Point3d lt = new Point3d(center.x - radius, center.y + radius, center.z);
        Point3d rb = new Point3d(center.x + radius, center.y - radius, center.z);
        Point3d rt = new Point3d(center.x + radius, center.y + radius, center.z);

        // Corners run left-bottom, right-bottom, right-top, left-top, all at center.z.
        Point3d[] box = new Point3d[] { lb, rb, rt, lt };

        return box;
    }

    @Override
    public boolean contains2d(Point3d p) {
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        double distsq = dx*dx + dy*dy;
        // Points on the rim count as inside.
        return distsq <= radius*radius;
    }

    @Override
    public double getEnclosingRadius() { return radius; }

    @Override
    public double getOccRadius() { return radius; }

    @Override
    public double getGeomRadius() { return geometryRadius; }

    @Override
    public double getDistToFront() { return radius; }

    @Override
    public double getLength() { return 2*radius; }

    @Override
    public double getWidth() { return 2*radius; }

    @Override
    public double getHeight() { return height; }

  @Override
  public double getMinTurnaroundTime() {
      return MIN_TURNAROUND_TIME;
  }

    public void update(Point3d center, Vector3d dir) {
        this.center = center;
        this.dir = dir;
    }

    @Override
    public boolean canRotate360(KB world) {
        return true;
    }

    @Override
    public boolean canTravel360() {
        return true;
    }

    @Override
    public int getOccId() { return occId; }

    @Override
    public List<TriPoint> getVisibilityPoints(KB kb, OccAgent agent) {
        // The single visibility point is the agent's own location, not derived from this shape.
        return Collections.singletonList(agent.getLoc());
    }

    @Override
    public IAgentBodyShape moveInDirBy(double distOffset) {
        // Uses the shape's current direction with the two-argument overload.
        return moveInDirBy(dir, distOffset);
    }

    @Override
    public Vector3d getDir() { return dir; }

    @Override
    public IAgentBodyShape move(Vector3d moveVec) {
        // A zero move returns this instance instead of a copy.
        if (moveVec.lengthSquared() == 0)
            return this;
        Point3d newCenter = Util3D.add(center, moveVec);

        // The direction is copied so the new shape does not share this vector.
        return new CylinderShape(newCenter, radius, geometryRadius, height, new Vector3d(dir), occId);
    }

    @Override
    public CylinderShape orientTo(Vector3d dir) {
        // Vector3d.equals compares components exactly, so any difference yields a new shape.
        if (dir.equals(this.dir))
            return this;

        return new CylinderShape(center, radius, geometryRadius, height, dir, occId);
    }

    @Override
    public boolean getPrefersLateralAvoidance() { return false; }

    @Override
    public String toString() {
        return String.format("CylinderShape: radius=%g, geomRadius=%g, height=%g", radius, geometryRadius, height);
    }

    private static ICurve cc(double val, Unit unit){ return new ConstantCurve(new UnitDouble(val, unit)); }

    @Override
    public OccProfileSim.CylShapeGen toShapeGen() {
        // Radius and height become constant curves in meters, the radius doubled to a diameter;
        // the geometry diameter is passed only when it differs from the radius, otherwise null.
        return new OccProfileSim.CylShapeGen(cc(radius * 2, SI.METER),
                geometryRadius != radius ? new UnitDouble(geometryRadius * 2, SI.METER) : null,
                cc(height, SI.METER));
    }

  @Override
  public Object getStaticHash() {
      return new StaticHash(this);
  }

  public static class StaticHash {
      public final CylinderShape shape;
      public StaticHash(CylinderShape shape){ this.shape = shape; }

      @Override
    public int hashCode() {
          // Hash and equality both use only height, radius and geometryRadius.
          return 0x9A9F83 ^ Objects.hash(shape.height, shape.radius, shape.geometryRadius);
      }

      @Override
    public boolean equals(Object obj) {
          if(obj == this)
              return true;
          else if(!(obj instanceof StaticHash))
              return false;

        StaticHash hash = (StaticHash) obj;
          return shape.height == hash.shape.height &&
                  shape.radius == hash.shape.radius &&
                  shape.geometryRadius == hash.shape.geometryRadius;
      }
  }
}
