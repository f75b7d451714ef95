/*
 * Interactive mirror transform. The first click fixes a point on the mirror plane and the second
 * sets its direction, so the plane holds both points and the working-plane normal. Every mouse
 * point redraws a red guide line through the first point, running both ways to the view frustum,
 * plus red point markers. It also sends the current mirror, or identity, to the transform manager.
 * The tool finishes at two committed points.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.mv.ModelView;
import eltabex.mv.manip.TransformMgr;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Tool which mirrors across a plane through two clicked points, perpendicular
 * to the working plane.
 */
public class MirrorTool extends ATransformTool
{
  public MirrorTool(ModelView mv, TransformMgr xformMgr, ModelScene toolScene,
      DrawProps props)
  {
    super(mv, xformMgr, toolScene, props);
  }

  protected ITransform getXform(Point3d p1, Point3d p2)
  {
    Plane3d workingPlane = getWorkingPlane();
    
    // construct mirror plane perpendicular to working plane
    Vector3d u = workingPlane.getNormal();
    Vector3d v = Util3D.vector(p1, p2);
    // The normal is workingNormal × (p2−p1), so the plane is perpendicular to the working plane.
    // For normal (0,0,1), p1 at the origin and p2 at (1,0,0), the normal is (0,1,0), giving a
    // mirror that flips y. Coincident points or a direction parallel to the working normal give a
    // zero cross product and thus identity.
    Vector3d normal = Util3D.cross(u, v);
    if (normal.lengthSquared() == 0)
      return TransformUtil.IDENTITY;
    normal.normalize();
    Plane3d plane = new Plane3d(normal, p1);
    return TransformUtil.mirror(plane);
  }

  @Override
  public void pointAdded(MouseHistory history, MouseHistory.Point p)
  {
    List<Point3d> points = history.getAllPoints();
    
    List<IGeom> geoms = new ArrayList<>();
    PropsBuilder props = new PropsBuilder();

    if (points.size() > 1)
    {
      // Projecting from the first point along the direction and then along its negation makes the
      // guide line span the whole view, not just the two clicks.
      Vector3d dir = Util3D.vector(points.get(0), points.get(1));
      Point3d p1 = projectToFrustum(points.get(0), dir);
      dir.negate();
      Point3d p2 = projectToFrustum(points.get(0), dir);

      geoms.add(new LineSeg(p1, p2));
      props.add(new IPrimProps.Edge(Color.RED, 3.0, IPrimProps.DEF_STIPPLE, 0));
      
      geoms.add(new Point(points.get(1)));
      props.add(new IPrimProps.Vertex(Color.RED, 10.0));
    }

    if (points.size() > 0)
    {
      geoms.add(new Point(points.get(0)));
      props.add(new IPrimProps.Vertex(Color.RED, 10.0));
    }
    
    updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)), props.finalizeProps());

    
    // Identity is passed to modify whenever there are fewer than two points or the degrees of
    // freedom reject the mirror.
    ITransform newXform = TransformUtil.IDENTITY;
    if (points.size() > 1)
    {
      TransformInfo ti = getXform(points.get(0), points.get(1)).getInfo();
      
      // only apply transforms accepted by the current degrees of freedom
      if (ti.isAccepted(getXformMgr().getDOF()))
        newXform = ti.xform;
    }
    getXformMgr().modify(newXform);
    
    // finish runs after modify, so the last computed transform is in place when the tool ends.
    if (history.committedSize() == 2)
      finish();
    
    repaintSurface();
  }
}
