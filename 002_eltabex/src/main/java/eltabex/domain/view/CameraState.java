/*
 * Wraps a CameraRecord as a view property that can be edited through the generic geometry API. The
 * record is exposed as a point geometry placed at the camera location. Transforms and point
 * pooling applied to that point rebuild a new record, carrying the location, reference point and
 * up vector along. Setting geometry accepts either such a camera geometry, which replaces the
 * record outright, or a plain point, which translates the whole camera so its location lands on
 * that point.
 */
package eltabex.domain.view;

import java.awt.Color;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.CameraRecord;
import melvotra.scene3d.nativebuffered.OrthoCamera;

/**
 * Properties of a camera view.
 *
 */
public class CameraState extends AViewGeomProp<CameraRecord> {
  
  static final long serialVersionUID = 1;
  
  public CameraState(final CameraRecord camera) {
    super(camera);
  }
  
  @Override
  public CameraState clone() {
    return (CameraState) super.clone();
  }
  
  @Override
  public void setGeom(final IGeomNode node) {
    // The node is flattened to one local geometry and handed to the IGeom overload, so nested
    // nodes are handled like a single geometry.
    setGeom(node.flatten().getLocalGeom());
  }
  
  /** Translates the camera so that its location moves to the given point. */
  public void setGeom(final IGeom geom) {
    if (geom instanceof CameraGeom) {
      set(((CameraGeom) geom).record);
    } else if (geom instanceof Point) {
      final Point coi = (Point) geom;
      // The vector runs from the current camera location to the target point. For example, loc
      // (1,2,3) and target (4,2,3) give (3,0,0), which shifts loc and ref alike and so keeps the
      // view direction.
      final Vector3d moveDir = Util3D.vector(get().loc, coi.loc);
      final ITransform xform = TransformUtil.translate(moveDir.x, moveDir.y, moveDir.z);
      // The move goes through CameraGeom.transform, so the up vector is re-orthogonalized as for
      // any other transform.
      final CameraGeom newGeom = getCameraGeom().transform(xform.getInfo(), 1);
      // The transformed result is a CameraGeom, so this recursive call takes the first branch and
      // stores its record via set.
      setGeom(newGeom);
    }
  }
  
  @Override
  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getCameraGeom());
  }
  
  private CameraGeom getCameraGeom() {
    return new CameraGeom(get());
  }

  public CameraRecord getCameraRecord() {
    return getCameraGeom().record;
  }
  
  public ViewMode getViewMode() {
    // Only an orthographic frustum record yields 2D. Any other frustum, including null (for which
    // instanceof is false), yields 3D.
    return (get().frustum instanceof OrthoCamera.FrustumRecord) ?
        ViewMode.MV_2D : ViewMode.MV_3D;
  }
  
  @Override
  public DisplayGeom getDisplayGeom(final IDisplayProps props) {
    return new DisplayGeom(getGeom(), new IPrimProps.Vertex(Color.GREEN, 10));
  }
  
  /**
   * A point at the camera location that also carries the full record, so point-level operations
   * can rebuild the whole camera.
   */
  private static class CameraGeom extends Point {
    
    private static final long serialVersionUID = -2076150722662797833L;
    
    public final CameraRecord record;
    
    public CameraGeom(final CameraRecord record) {
      super(record.loc);
      this.record = record;
    }
    
    @Override
    public CameraGeom optimize(final IPointOptimizer pool) {
      final Point3d loc = pool.getExisting(record.loc);
      final Point3d ref = pool.getExisting(record.ref);
      // Reference comparisons detect whether the pool substituted either point. If neither
      // changed, no new record is built; otherwise all other fields are shared with the old
      // record.
      if (loc == record.loc && ref == record.ref) return this;
      else {
        final CameraRecord rec = new CameraRecord(loc, ref, record.up, record.zoom, record.zoomLoc, record.near, record.far, record.frustum);
        return new CameraGeom(rec);
      }
    }
    
    @Override
    public CameraGeom transform(final TransformInfo ti, final int options)
    {
      
      if (ti.isIdentity()) return this;
      
      final Matrix4d xform = ti.getMatrix();
      
      final Point3d loc = Util3D.xform(xform, record.loc);
      final Point3d ref = Util3D.xform(xform, record.ref);
      final Vector3d up = Util3D.xform(xform, record.up);
      final Vector3d view = Util3D.vector(loc, ref);
      // right = view × up, and then up = right × view makes up perpendicular to the view
      // direction. For example, view (0,0,-1) and up (0,1,0.5) give right (1,0,0) and then up
      // (0,1,0).
      final Vector3d right = Util3D.cross(view, up);
      up.cross(right, view);
      final double upLen = Util3D.safeNormalize(up, 1e-6);
      // A zero length, as when the transformed up is parallel to the view direction, keeps the
      // untransformed camera instead of storing a degenerate up vector.
      if (upLen == 0) return this;
      
      return new CameraGeom(new CameraRecord(loc, ref, up, record.zoom, record.zoomLoc, record.near, record.far, record.frustum));
      
    }
    
  }
  
  @Override
  public boolean isEquiv(final Object otherObj) {
    // Equivalence is identity only; two states with equal records are not equivalent.
    return this == otherObj;
  }

}
