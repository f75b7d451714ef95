/*
 * Acts as an infinite snapping grid in the pick system: it has no bounds, display geometry or
 * stored geometry, and it contributes only to point picking. pickPoints picks a coordinate axis
 * from the ray direction, intersects the ray through the matching plane helper, and rounds the
 * hit's other two coordinates to the grid spacing. Vertex picks snap both coordinates, giving a
 * grid crossing; edge picks snap one, giving a point on the nearest grid line. Setters mark the
 * object changed and notify its observers.
 */
package merlin.mv.Snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.theObservable;

public class GridSnapper extends theObservable implements IMerlinGeomSrc
{
  /**
   * Grid pitch, converted to Geometry.LENGTH_UNIT each time a snap is computed, so a new spacing
   * takes effect on the next pick.
   */
  private UnitDouble d_spacing;
  private boolean d_visible = true;
  /**
   * When true, every snapped coordinate becomes 0, so vertices snap to the origin and edges snap
   * to the two lines through it.
   */
  private boolean d_originOnly = false;

  public GridSnapper(UnitDouble spacing)
  {
    d_spacing = spacing;
  }

  /**
   * @param originOnly if true grid is only snapped to origin.
   */
  public void setOriginOnly(boolean originOnly)
  {
    d_originOnly = originOnly;
    changed();
  }

  /**
   * Returns null rather than throwing when the superclass refuses to clone.
   */
  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }

  /**
   * Each of the three setters routes through here: the object is marked changed, then
   * theObservable is asked to notify.
   */
  private void changed()
  {
    setChanged();
    tryFireNotification();
  }

  @Override
  public void setVisible(boolean visible)
  {
    d_visible = visible;
    changed();
  }

  @Override
  public boolean isVisible()
  {
    return d_visible;
  }

  public void setSpacing(UnitDouble spacing)
  {
    d_spacing = spacing;
    changed();
  }

  public UnitDouble getSpacing()
  {
    return d_spacing;
  }

  /**
   * The grid is unbounded, so callers get null rather than a box.
   */
  @Override
  public AABox getBounds()
  {
    return null;
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props)
  {
    return DisplayGeom.EMPTY;
  }

  @Override
  public IGeomNode getGeom()
  {
    return GeomNodeUtil.EMPTY_NODE;
  }

  /**
   * There is no stored geometry, so assignment is ignored and getGeom keeps returning the empty
   * node.
   */
  @Override
  public void setGeom(IGeomNode geom)
  {

  }

  /**
   * Box selection never picks the grid.
   */
  @Override
  public void pickBox(IBoxCollector result, IIsectFilter filter,
      ConvexHull region)
  {
  }

  @Override
  public void pickPoints(IIsectCollector isects, IIsectFilter filter,
      Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
  {
    if (!filter.acceptPickObject(this))
    {
      return;
    }
    boolean edges = filter.acceptGeomType(this, GeomType.EDGE);
    boolean verts = filter.acceptGeomType(this, GeomType.VERTEX);
    // Returns early when neither edges nor vertices are accepted, so no intersection work is done.
    if (!edges && !verts)
    {
      return;
    }
    // The switch below expects 0, 1 or 2 for x, y or z; both accepted types are collected against
    // this same axis, edge first.
    int axis = Util3D.getClosestAxis(rayDirN);
    if (edges)
    {
      getClosestPoints(isects, GeomType.EDGE, axis, rayBegin, rayEnd, rayDirN);
    }
    if (verts)
    {
      getClosestPoints(isects, GeomType.VERTEX, axis, rayBegin, rayEnd, rayDirN);
    }
  }

  private void getClosestPoints(IIsectCollector isects, GeomType type,
      int axis, Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN)
  {
    // Each result goes to addInfinite with null as the last argument, and a null point from a
    // plane helper is passed through unchanged.
    switch (axis)
    {
      case 0:// Using x-3d axis
      {
        isects.addInfinite(this, getXPlaneSnapPoint(type, rayBegin, rayEnd, rayDirN), type, null);
        break;
      }
      case 1:// Using y-3d axis
      {
        isects.addInfinite(this, getYPlaneSnapPoint(type, rayBegin, rayEnd, rayDirN), type, null);
        break;
      }
      case 2:// Using z-3d axis
      {
        isects.addInfinite(this, getZPlaneSnapPoint(type, rayBegin, rayEnd, rayDirN), type, null);
        break;
      }
      default:
      {

        // Reached only if getClosestAxis returns something other than 0, 1 or 2; with assertions
        // off, nothing is added.
        assert false;
      }
    }
  }

  /**
   * @return the closest point to the given geom on the specified plane
   */
  public Point3d getXPlaneSnapPoint(GeomType snapType, Point3d rayBegin,
      Point3d rayEnd, Vector3d rayDirN)
  {
    Point3d isect = new Point3d();
    // When Inter3D reports no intersection this returns null; otherwise the hit's y and z are
    // snapped and x is kept.
    if (!Inter3D.lineXPlaneIntersection(isect, rayBegin, rayDirN, 0, 0))
    {
      return null;
    }
    Point2d localSnap = getPlaneSnapPoint(snapType, isect.y, isect.z);
    return (localSnap == null) ? null : new Point3d(isect.x, localSnap.x,
        localSnap.y);
  }

  /**
   * @return the closest point to the given geom on the specified plane
   */
  public Point3d getYPlaneSnapPoint(GeomType type, Point3d rayBegin,
      Point3d rayEnd, Vector3d rayDirN)
  {
    Point3d isect = new Point3d();
    // Same scheme as the X version, with x and z snapped and y kept.
    if (!Inter3D.lineYPlaneIntersection(isect, rayBegin, rayDirN, 0, 0))
    {
      return null;
    }
    Point2d localSnap = getPlaneSnapPoint(type, isect.x, isect.z);
    return (localSnap == null) ? null : new Point3d(localSnap.x, isect.y,
        localSnap.y);
  }

  /**
   * @return the closest point to the given geom on the specified plane
   */
  public Point3d getZPlaneSnapPoint(GeomType type, Point3d rayBegin,
      Point3d rayEnd, Vector3d rayDirN)
  {
    Point3d isect = new Point3d();
    // Here x and y are snapped and z is kept.
    if (!Inter3D.lineZPlaneIntersection(isect, rayBegin, rayDirN, 0, 0))
    {
      return null;
    }
    Point2d localSnap = getPlaneSnapPoint(type, isect.x, isect.y);
    return (localSnap == null) ? null : new Point3d(localSnap.x, localSnap.y,
        isect.z);
  }

  /**
   * Works in the plane's two local coordinates. With spacing 1 and (2.3, 5.9), the nearest
   * crossing is (2, 6), which is returned for a vertex. For an edge, dx² = 0.09 exceeds dy² =
   * 0.01, so only y snaps, and (2.3, 6) lies on the line y = 6.
   */
  private Point2d getPlaneSnapPoint(GeomType snapType, double x, double y)
  {
    final double spacing = getSpacing().getValue(Geometry.LENGTH_UNIT);
    // Math.round rounds halves up, so with spacing 1, 2.5 gives 3 and -2.5 gives -2. A spacing of
    // 0 makes the quotient infinite or NaN; Math.round turns that into a long and the product is
    // 0, so every point snaps as if originOnly were set.
    final double x2 = d_originOnly ? 0 : (Math.round(x / spacing) * spacing);
    final double y2 = d_originOnly ? 0 : (Math.round(y / spacing) * spacing);
    // see if they just want a point
    if (snapType == GeomType.VERTEX)
    {
      return new Point2d(x2, y2);
    }
    double dx = x - x2;
    double dy = y - y2;
    double xDistSq = (dx * dx);
    double yDistSq = (dy * dy);
    // The coordinate nearer its grid line is snapped and the other is kept; on a tie, the x
    // coordinate is the one snapped.
    if (xDistSq <= yDistSq)
    {
      return new Point2d(x2, y);
    }
    return new Point2d(x, y2);
  }
}
