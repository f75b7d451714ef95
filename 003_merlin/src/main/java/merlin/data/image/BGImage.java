/*
 * Places a raster image in the model from a few inputs. An image anchor point is set onto a model
 * anchor, and image points A and B set the scale through their model distance and the rotation
 * through their model angle about Z. setTransformInfo stores these inputs and at once rebuilds the
 * inherited lwXform through the static generateTransform, which falls back to simpler placements
 * when A, B, distance or angle are missing. BGImageGeom carries the same inputs as plain doubles
 * in Geometry units and derives its own matrix from them. After a transform it recomputes distance
 * and angle, so setGeom can feed them back through setTransformInfo.
 */
package merlin.data.image;

import java.awt.Dimension;
import java.io.File;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.BGImageXform;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.HashPool;

/**
 * A background image loaded from a file and placed in the model by mapping
 * image points onto model points.
 */
public class BGImage extends RasterImage {
  static final long serialVersionUID = 1L;
  
  /**
   * Event key passed to changedEvt when opacity changes, so listeners can tell an opacity change
   * from other edits.
   */
  public static final Object OPACITY = "BGImage.OPACITY";
  

  /**
   * Full file path; the object name is derived from its last component for as long as the name
   * still equals that component.
   */
  private String d_filename;
  
  // fields to track how the background image is offset
  private Point2d  d_anchorImage; // this is relative to which point in the image?
  private UnitPoint3D  d_anchorModel; // place that point here in model space
  private Point2d d_aImage; // point along the A-B line that maps to point (0,0)
  private Point2d d_bImage; // point along the A-B line that maps to point (1,0)
  private UnitDouble d_distABModel; // distance between A and B in model space
  private UnitDouble d_abAngle; // angle in XY plane between A->B line and the X axis
  
  /**
   * Stored as given, without clamping; RasterImage documents 0 as transparent and 1 as opaque.
   */
  private float d_opacity = 1f;

  public BGImage(String filename, Image baseImage) {
    super(nameFromFile(filename), baseImage);
    d_filename = filename;
  }
  
  /**
   * Last path component, e.g. "/plans/floor1.png" gives "floor1.png".
   */
  private static String nameFromFile(String filename) {
    return new File(filename).getName();
  }

  /**
   * super.restoreFrom runs inside the outer pause, and setTransformInfo afterwards recomputes the
   * lwXform the superclass just copied, using the copied anchor, A, B, distance and angle.
   */
  @Override public void restoreFrom(Object obj) {
    if (!(obj instanceof BGImage))
      return;

    BGImage img = (BGImage)obj;

    pauseUpdates(); // buffer changes until all stored values have been set...

    super.restoreFrom(obj);    

    setImage(img.getImage());
    setFilename(img.d_filename);
    setTransformInfo(
        img.d_anchorImage, img.d_anchorModel,
        img.d_aImage, img.d_bImage, img.d_distABModel, img.d_abAngle);
    setOpacity(img.d_opacity);
    
    resumeUpdates(); // now that all values have been copied, send changed evt
  }

  /**
   * Builds a geometry snapshot sized to the current image; it expects the anchor model and the
   * distance to be set, since both are dereferenced. With a null angle the fallback keeps A->B at
   * its image angle, so the matrix the geometry derives matches the one updateXform stored.
   */
  @Override public BGImageGeom getRasterGeom() {
    // A null stored angle falls back to the signed image angle of A->B, as in getTransformInfo.
    double angle = d_abAngle != null ?
        d_abAngle.getValue(Geometry.ANGLE_UNIT) :
          Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage, d_bImage));
    Unit lu = Geometry.LENGTH_UNIT;
    return new BGImageGeom(
        new Dimension(getImage().getWidth(), getImage().getHeight()),
        d_anchorImage, d_anchorModel.getPoint3dValue(lu),
        d_aImage, d_bImage, d_distABModel.getValue(lu), angle);
  }

  /**
   * Converts the geometry's plain doubles back into unit values in Geometry units and reapplies
   * them, so a previously null angle becomes explicit; other geometry types are ignored.
   */
  @Override public void setGeom(IGeom geom) {
    if (!(geom instanceof BGImageGeom))
      return;

    BGImageGeom bg = (BGImageGeom)geom;
    Unit lu = Geometry.LENGTH_UNIT;
    setTransformInfo(
        bg.anchorImg, new UnitPoint3D(bg.anchorMdl, lu),
        bg.aImg, bg.bImg,
        new UnitDouble(bg.distABMdl, lu), new UnitDouble(bg.abAngle, Geometry.ANGLE_UNIT));
  }
  
  public String getFilename() { return d_filename; }
  
  /**
   * If the name still equals the one derived from the old file, it follows the new file, e.g.
   * "a.png" becomes "b.png" when the file changes from .../a.png to .../b.png; a name set by hand
   * is kept.
   */
  public void setFilename(String filename) {
    pauseUpdates();
    
    boolean nameFromFile = getName().equals(nameFromFile(d_filename)); 
    if (nameFromFile) setName(nameFromFile(filename));
    d_filename = filename;
    
    changedEvt();
    resumeUpdates();
  }
  
  
  /** 
   * Sets how the image is placed in the model: the image point <i>anchorPtImage</i>
   * is placed at <i>anchorModel</i>, and the image is scaled so that the image points
   * <i>aImage</i> and <i>bImage</i> end up <i>distABModel</i> apart, with the A-B line
   * rotated to <i>abAngle</i> about the Z axis (or keeping its image angle when
   * <i>abAngle</i> is null).
   */
  public void setTransformInfo(
      Point2d  anchorPtImage,
      UnitPoint3D  anchorModel,
      Point2d  aImage,
      Point2d  bImage, 
      UnitDouble distABModel,
      UnitDouble  abAngle) {
    
    // The points are copied, so later edits to the caller's points do not move the image; the unit
    // values are kept by reference.
    d_anchorImage = new Point2d(anchorPtImage);
    d_anchorModel = anchorModel;
    d_aImage = new Point2d(aImage);
    d_bImage = new Point2d(bImage);
    d_distABModel = distABModel;
    d_abAngle = abAngle;

    // Recomputes and stores the lwXform right away, which also fires a change event through
    // setLWXform.
    updateXform();
  }
  
  public BGImageXform getTransformInfo() {
    // Uses Util2D.angle for the fallback, as getRasterGeom does.
    double angle = d_abAngle == null ?  
        Util2D.angle(new Vector2d(1, 0), Util2D.vector(d_aImage,d_bImage)) : 
          d_abAngle.getValue(Geometry.ANGLE_UNIT);
        
    return new BGImageXform(
        d_anchorImage, d_anchorModel.getPoint3dValue(Geometry.LENGTH_UNIT), 
        d_aImage, d_bImage, d_distABModel.getValue(Geometry.LENGTH_UNIT), angle);
  }

  private void updateXform() {
    setLWXform(generateTransform(
        d_anchorImage, d_anchorModel, 
        d_aImage, d_bImage, d_distABModel, d_abAngle));
  }

  /**
   * Picks the placement from what is set: without A, B or a distance only the anchor is matched;
   * without an angle A->B keeps its image angle; otherwise the angle is applied as well.
   */
  public static Matrix4d generateTransform(
      Point2d  anchorPtImage,
      UnitPoint3D  anchorModel,
      Point2d  aImage,
      Point2d  bImage, 
      UnitDouble distABModel,
      UnitDouble  abAngle) {
    
    Unit lu = Geometry.LENGTH_UNIT;
    Unit au = Geometry.ANGLE_UNIT;

    assert(anchorPtImage != null && anchorModel != null);
    
    Point3d am = anchorModel.getPoint3dValue(lu);
    if (aImage == null || bImage == null || distABModel == null) 
      return BGImageGeom.generateTransform(anchorPtImage, am);
    
    Double dab = distABModel == null ? null : distABModel.getValue(lu);

    return abAngle == null ?
      BGImageGeom.generateTransform(anchorPtImage, am, aImage, bImage, dab) : 
        BGImageGeom.generateTransform(anchorPtImage, am, aImage, bImage, dab, abAngle.getValue(au));
  }
  
  
  public void setOpacity(float opacity) {
    d_opacity = opacity;
    changedEvt(OPACITY);
  }
  
  @Override public float getOpacity() { return d_opacity; }
  
  public UnitPoint3D getAnchorModel() { return d_anchorModel; }
  
  public Point2d getAnchorImage() { return d_anchorImage; }
  
  public UnitDouble getDistABModel() { return d_distABModel; }
  
  public UnitDouble getABAngle() { return d_abAngle; }
  
  public Point2d getAImage() { return d_aImage; }
  
  public Point2d getBImage() { return d_bImage; }
  
  /**
   * Immutable geometry class for tracking background image info.
   */
  public static class BGImageGeom extends RasterImageGeom {
    /**
     * Placement inputs in Geometry length and angle units; the matrix handed to the superclass is
     * derived from them in the constructor, so inputs and matrix agree.
     */
    private final Point2d anchorImg;
    private final Point3d anchorMdl;
    private final Point2d aImg;
    private final Point2d bImg;
    private final double distABMdl;
    private final double abAngle;
    

    public BGImageGeom(
        Dimension imgSize,
        Point2d anchorImage,
        Point3d anchorModel,
        Point2d aImage,
        Point2d bImage, 
        double distABModel,
        double abAngle) {
      super(imgSize, generateTransform(
          anchorImage, anchorModel, aImage, bImage, distABModel, abAngle));
      
      this.anchorImg = anchorImage;
      this.anchorMdl = anchorModel;
      this.aImg = aImage;
      this.bImg = bImage;
      this.distABMdl = distABModel;
      this.abAngle = abAngle;
    }
    
    /**
     * Swaps anchorMdl for the equal instance held in the pool, and returns this when it already is
     * the pooled one, so unchanged geometry is not reallocated.
     */
    public IGeom optimize(HashPool<Point3d> pool) {
      Point3d am = pool.getExisting(anchorMdl);
      if (am == anchorMdl) return this;
      return new BGImageGeom(
          imgSize, anchorImg, am, aImg, bImg, distABMdl, abAngle);
    }
    
    /**
     * Accepts a transform with no rotation, or one whose rotation axis is closest to axis index 2,
     * the Z axis per the rule text; getDOF and getRetainingDOF both return it.
     */
    private static IDOF s_dof = new IDOF() {
      @Override public boolean accept(TransformInfo ti) {
        Matrix4d xform = ti.getMatrix();
        AxisAngle4d rot = GeomUtil.getRotation(xform);
        
        if (rot == null) return true;
        
        Vector3d axis = new Vector3d(rot.x, rot.y, rot.z);
        axis.normalize();
        
        return Util3D.getClosestAxis(axis) == 2;
      }

      @Override
      public void describeRules(Set<String> rules) {
        rules.add(
          Intl.intl("Rotation may only be about the Z axis."));
      }      
    };

    @Override public IDOF getDOF() { return s_dof; }
    @Override public IDOF getRetainingDOF() { return s_dof; }

    /**
     * The model anchor moves by ti alone, but A and B are image points, so they go through
     * ti*lwxform to reach their new model positions. The new distance and the angle about +Z are
     * measured there, while the image-space inputs stay unchanged; a uniform scale of 2, for
     * example, doubles newDist and keeps newAngle.
     */
    @Override public IGeom transform(
        TransformInfo ti, int options) {
      if (ti.isIdentity()) return this;
      
      Matrix4d xform = ti.getMatrix();
      Point3d newAnchor = Util3D.xform(xform, anchorMdl);

      // Copies before mul, because mul overwrites the matrix it is called on.
      xform = new Matrix4d(xform);
      xform.mul(lwxform);
      
      Point3d aMdl = Util3D.xform(xform, new Point3d(aImg.x, aImg.y, 0));
      Point3d bMdl = Util3D.xform(xform, new Point3d(bImg.x, bImg.y, 0));
      
      double newDist = aMdl.distance(bMdl);
      Vector3d abVec = Util3D.vector(aMdl, bMdl);
      double newAngle = Util3D.angle(GeomConstants.VEC3D_XPOS, abVec, GeomConstants.VEC3D_ZPOS);
      
      return new BGImageGeom(
          imgSize, anchorImg, newAnchor, aImg, bImg, newDist, newAngle);
    }
    
    
    /**
     * Anchor-only placement: A=(0,0), B=(1,0), distance 1 and angle 0 give scale 1 and no turn, so
     * the anchor image point is only moved onto the model anchor.
     */
    public static Matrix4d generateTransform(
        Point2d  anchorPtImage,
        Point3d  anchorModel) {
      return generateTransform(anchorPtImage, anchorModel, new Point2d(0,0), new Point2d(1,0), 1, 0);
    }

    /**
     * Uses A->B's own image angle as the target, so the rotation step is zero and only scale and
     * translation remain.
     */
    public static Matrix4d generateTransform(
        Point2d  anchorPtImage,
        Point3d  anchorModel,
        Point2d  aImage,
        Point2d  bImage, 
        double distABModel) {
      return generateTransform(anchorPtImage, anchorModel,
          aImage, bImage, distABModel, 
          Util2D.angle(new Vector2d(1, 0), Util2D.vector(aImage,bImage)));
    }
    
    /**
     * mul appends on the right, so a point passes the steps in reverse order of the lines: shift
     * by -anchorPtImage, rotate about Z, scale X and Y, then move to anchorModel. E.g. anchor
     * image (50,50), anchor model (10,0,0), A=(0,0), B=(100,0), distance 5, angle 0: image point
     * (150,50) becomes (100,0), is not turned, scales by 0.05 to (5,0) and ends at (15,0,0).
     */
    public static Matrix4d generateTransform(
        Point2d  anchorPtImage,
        Point3d  anchorModel,
        Point2d  aImage,
        Point2d  bImage, 
        double distABModel, 
        double abAngle) {
      
      assert(anchorPtImage != null && anchorModel != null);
      
      Matrix4d xform = new Matrix4d();
      xform.setIdentity();

      // without a usable A-B span the image is left untransformed
      if ( aImage.equals(bImage) || distABModel == 0) return xform;
  
      // Model units per pixel; the equality check above keeps the pixel distance from being zero.
      double scale = getBackgroundImageScale(aImage, bImage, distABModel);
      
      xform.setTranslation(new Vector3d(anchorModel.x,anchorModel.y,anchorModel.z));
      xform.mul(Util.scaleMat(scale,scale,1.0));
      

      double angle = getBGImageRotation(aImage, bImage, abAngle);
      xform.mul(Util.rotMat(0,0,1,angle));
      
      xform.mul(Util.translateMat(-anchorPtImage.x, -anchorPtImage.y, 0));
      
      
      return xform;
    }
    
    /**
     * E.g. A=(10,20) and B=(110,20) are 100 pixels apart, so a model distance of 5 gives 0.05
     * model units per pixel.
     */
    private static double getBackgroundImageScale(
        Point2d aImage, 
        Point2d bImage, 
        double distABModel) {
      
      double pixelDist = aImage.distance(bImage);
      return distABModel / pixelDist;
    }
    
    
    /**
     * Returns the turn that brings A->B from its image angle to desiredAngle; with A->B along
     * image +X and a desired quarter turn, the result is a quarter turn.
     */
    private static double getBGImageRotation(
        Point2d aImage, 
        Point2d bImage, 
        double desiredAngle) {
      
      Vector2d ab = Util2D.vector(aImage, bImage);
      double currAngle = Util2D.angle(new Vector2d(1, 0), ab);
      return desiredAngle - currAngle;
    }

  }
}
