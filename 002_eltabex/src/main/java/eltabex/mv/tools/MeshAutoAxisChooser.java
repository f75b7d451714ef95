/*
 * Picks a drawing axis for a DrawPlaneGeomTool. It finds the grid boundary edge nearest to the
 * pick ray through a screen point and takes that edge's closest coordinate axis. Grids come from
 * the current selection or from all grids, depending on the constructor flag. Each grid's bounding
 * box is exploded into faces, the faces into boundary curves, and the curves into straight
 * segments, each tested against the ray. A shared collector lambda keeps the best candidate, and
 * null is returned when no allowable edge qualifies.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.picking.RayPointProx;
import melvotra.util.theUtil;

public class MeshAutoAxisChooser implements DrawPlaneGeomTool.IAutoAxisChooser
{
  private final PyroMod d_domain;
  private final boolean d_selGridsOnly;
  
  public MeshAutoAxisChooser(PyroMod mediator, boolean selGridsOnly)
  {
    d_domain = mediator;
    d_selGridsOnly = selGridsOnly;
  }
  
  @Override
  public Geometry.Axis chooseAxis(DrawPlaneGeomTool tool, Point3d p)
  {
    // Find nearest mesh edge and use its axis
    
    List<Geometry.Axis> allowableAxes = tool.getAllowableAxes();
    // With a single allowed axis there is nothing to choose, so the geometry search is skipped.
    if (allowableAxes.size() == 1)
      return (allowableAxes.get(0));
    
    CursorTool.Ray pickRay = tool.getPickRay(p);
    Point3d rayBeginSc = tool.getView().worldToScreen(pickRay.begin);
    
    // One-element arrays let the lambda update the best result, because captured locals must be
    // effectively final.
    RayPointProx[] closestProx = {null};
    Geometry.Axis[] bestAxis = {null};
    
    // collector of (intersection:point-on-parent-line, link:parent-line)
    BiConsumer<Point3d, LineSeg> isectColl = (ap, ls) -> {
      double t = Inter3D.nearestTOnLine(pickRay.begin, pickRay.dir, ap);
      // Points behind the ray origin (negative parameter beyond the tolerance) are ignored.
      if (theUtil.lt0(t, 1e-9))
        return;
      Point3d pSc = tool.getView().worldToScreen(ap);
      // Candidates are ranked by RayPointProx from the ray parameter and this screen-plane
      // distance between the candidate and the projected ray origin.
      double rDist = new Point2d(pSc.x, pSc.y).distance(new Point2d(rayBeginSc.x, rayBeginSc.y));
      RayPointProx prox = new RayPointProx(t, rDist);
      if (closestProx[0] == null || prox.compareTo(closestProx[0]) < 0)
      {
        Vector3d dir = ls.getTangent(0.0, ICurve.Orient.POSITIVE, true);
        Geometry.Axis result = Geometry.Axis.values()[Util3D.getClosestAxis(dir)];
        // A closer edge replaces the current best only if its axis is allowed, so a farther
        // allowed edge can still win over a nearer disallowed one.
        if (allowableAxes.contains(result))
        {
          bestAxis[0] = result;
          closestProx[0] = prox;
        }
      }
    };
    
    Collection<Grid> grids = d_selGridsOnly ? d_domain.getSelectionModel().flatten(Grid.class) : d_domain
        .getGridManager().flatten();
    
    // convert grid boundaries to polygons
    List<ICurve> boundary = new ArrayList<>();
    Vector3d lsDir = new Vector3d();
    Point3d nearp = new Point3d();

    for (Grid grid : grids)
    {
      AABoxGeom box = new AABoxGeom(grid.getBounds());
      for (IPolygon poly : GeomUtil.explode(Collections.singleton(box), IPolygon.class))
      {
        boundary.clear();
        poly.getBoundary(boundary);
        for (ICurve bedge : boundary)
        {
          Mesh segs = bedge.getSegments(0.0);
          if (segs.indices.length == 0)
            continue;
          // Starting from the final index closes the loop: the first segment runs from the last
          // vertex back to the first, so n indices give n segments.
          Point3d last = segs.vertices[segs.indices[segs.indices.length - 1]];
          for (int m = 0; m < segs.indices.length; m++)
          {
            Point3d curr = segs.vertices[segs.indices[m]];
            lsDir.sub(curr, last);
            // nearp and lsDir are reused buffers; the collector reads nearp immediately and stores
            // only derived values, so overwriting it on the next segment is harmless.
            if (Inter3D.lineLineSegProximity(null, nearp, pickRay.begin, pickRay.dir, last, curr, lsDir))
            {
              isectColl.accept(nearp, new LineSeg(last, curr));
            }
            last = curr;
          }
        }
      }
    }
    
    return (bestAxis[0]);
  }
}
