/*
 * Represents an image placed in the model by a 4x4 matrix, lwXform, that maps pixel coordinates
 * into model space. RasterImageGeom is a snapshot of image size and matrix; bounds, picking,
 * searches and explode all turn it into a quad of the image rectangle pushed through that matrix.
 * The owning object keeps the image, name, enabled and visible flags and the matrix, and exchanges
 * geometry through getGeom and setGeom. It exposes name and flags through the generic property
 * methods, while getRestoreObj and restoreFrom let a clone serve as a snapshot that can be copied
 * back.
 */
package merlin.data.image;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.geom.IMerlinGeomSrc;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.image.Image;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.EventChannel;
import melvotra.util.Sets;

/**
 * Abstracts a raster image that is transformable like Polyline, Polygon
 */

public class RasterImage
  extends NamedMerlinObj implements IMerlinGeomSrc, IRestorable, ICompElement {

  static final long serialVersionUID = 1L;

  /**
   * Geometry of a rasterized image...
   */
  public static class RasterImageGeom implements IGeom {
    public final Dimension imgSize;
    /**
     * Maps pixel coordinates, with z=0, into model space; the quad corners are pushed through it.
     */
    public final Matrix4d lwxform;
    
    public RasterImageGeom(Dimension imgSize, Matrix4d xform) {
      this.imgSize = imgSize;
      this.lwxform = xform;
    }

    @Override public IGeom optimize(IPointOptimizer pointOptimizer) {
      return this;      
    }

    @Override public boolean isShell() { return true; }
    public boolean isAxisAlignedBlock(TransformInfo parentXform) { return false; }
    
    public IDOF getDOF() { return IDOF.FREE; }
    public IDOF getRetainingDOF() { return IDOF.FREE; }

    /**
     * Composes ti*lwxform, so the old placement is applied first and ti after it; an identity
     * returns this object unchanged.
     */
    @Override public IGeom transform(TransformInfo ti, int options) {
      if (ti.isIdentity()) return this;
      Matrix4d xform = new Matrix4d(ti.getMatrix());
      xform.mul(lwxform);
      return new RasterImageGeom(imgSize, xform);
    }
    
    /**
     * Reports one primitive only when the lowest bit of types is set, matching the single quad
     * that explode adds.
     */
    @Override public int getNumPrims(int types) { return (types & 1) != 0 ? 1 : 0; }

    public boolean canExplode() { return true; }

    public Collection<IGeom> explode(Collection<IGeom> prims) {
      prims.add(toQuad());
      return prims;
    }
    
    public Quad toQuad() {
      return toQuad(lwxform);
    }
    
    /**
     * Corners (0,0), (w,0), (w,h), (0,h) in pixels; a 640x480 image gives corners up to
     * (640,480,0) before the transform. A new quad is built on each call.
     */
    protected Quad toQuad(Matrix4d xform) {
      Quad q = new Quad(
          new Point3d(0,0,0),
          new Point3d(imgSize.width, 0,0),
          new Point3d(imgSize.width, imgSize.height, 0),
          new Point3d(0, imgSize.height, 0)
          );
      
      return q.transform(new TransformInfo(xform), 0);
    }
    
    @Override public AABox getBoundingBox(AABox aabb) {
      return toQuad().getBoundingBox(aabb);
    }

    @Override public void pickBox(Object source, IIsectFilter filter, ConvexHull region,
        melvotra.geometry.objs.IBoxCollector isects) throws CancelledException {
      toQuad().pickBox(source, filter, region, isects);
    }

    @Override public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
        Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester) {
      toQuad().pickPoints(isects, filter, source, rayBegin, rayEnd, rayDirN, tester);
    }

    /**
     * Marks the quad as intersecting without evaluating the test.
     */
    @Override public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
      // since a rasterized image has no height, there's no way to get an inside hit.
      result.mark(toQuad(), Containment.INTERSECTS);
    }

    /**
     * Marks the quad as inside on every call.
     */
    @Override public void getAll(IResult<? super IPrimitive> result) {
      result.mark(toQuad(), Containment.INSIDE);
    }

  }
  
  
  // ----------
  // static fields
  // ----------
  
  public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(
      MerlinData.VISIBILITY, NamedMerlinObj.NAME, MerlinData.ENABLED);

  // ----------
  // instance variables
  // ----------
  
  private Image d_image;
  private boolean d_enabled;
  private boolean d_visible;
  /**
   * Stays null until setLWXform, setGeom or restoreFrom provides a matrix; restoreFrom handles a
   * null source matrix.
   */
  private Matrix4d d_lwXform;
  
  // ----------
  // instance methods
  // ----------
  
  public RasterImage(String name, Image baseImage) {
    super(name);
    
    d_image = baseImage;
    d_enabled = true;   
    d_visible = true;
  }
  
  /**
   * The matrix is copied, so later edits to the source do not change this object; the image is
   * shared by reference.
   */
  @Override public void restoreFrom(Object obj) {
    if (!(obj instanceof RasterImage))
      return;

    RasterImage ri = (RasterImage)obj;

    // The name, image, flags and transform are copied here.
    pauseUpdates(); // buffer changes until all stored values have been set...

    setName(ri.getName());
    
    d_image = ri.d_image;
    d_enabled = ri.d_enabled;
    d_visible = ri.d_visible;
    d_lwXform = ri.d_lwXform == null ? null : new Matrix4d(ri.d_lwXform);
    
    resumeUpdates(); // now that all values have been copied, send changed evt
  }
  
  /**
   * Returns a clone to use as a snapshot for restoreFrom; SneakyThrows rethrows a clone failure
   * without declaring it.
   */
  @SneakyThrows
  @Override public Object getRestoreObj() {
    return clone();
  }
  
  
  /** 0 == transparent. 1 == opaque */
  public float getOpacity() { return 1; }
  
  
  public boolean isEnabled() { return d_enabled; }
  /**
   * Fires only on an actual change, and includes VISIBILITY because isVisible depends on this flag
   * too.
   */
  public void setEnabled(boolean enabled) {
    if (enabled != d_enabled) {
      d_enabled = enabled;
      changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
    }
  }

  /**
   * Both flags are needed, e.g. visible true and enabled false reports false.
   */
  @Override public boolean isVisible() { return d_visible && d_enabled; }

  /**
   * Unlike setEnabled, fires the event even when the value is unchanged.
   */
  @Override public void setVisible(boolean visible) {
    d_visible = visible;  
    changedEvt(MerlinData.VISIBILITY);
  }

  /**
   * A new image changes the pixel size used for the quad.
   */
  public void setImage(Image image) { d_image = image; changedEvt(); }
  public Image getImage() { return d_image; }
  
  public Matrix4d getLWXform() { return d_lwXform; }
  /**
   * Stores the given matrix itself rather than a copy, then fires a general change event.
   */
  public void setLWXform(Matrix4d lwXform) { d_lwXform = lwXform; changedEvt(); }

  /**
   * Contributes no display geometry of its own.
   */
  @Override public DisplayGeom getDisplayGeom(IDisplayProps props) {
    return DisplayGeom.EMPTY;
  }
  
  /**
   * Wraps getRasterGeom in a node, so subclasses that override getRasterGeom, such as BGImage,
   * supply their own geometry here.
   */
  @Override public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getRasterGeom());
  }

  public RasterImageGeom getRasterGeom() {
    return new RasterImageGeom(
        new Dimension(d_image.getWidth(), d_image.getHeight()),
        d_lwXform);
  }

  /**
   * Flattens the node and passes on its local geometry, so the IGeom overload, which BGImage
   * overrides, does the work.
   */
  @Override public void setGeom(IGeomNode geom) {
    setGeom(geom.flatten().getLocalGeom());
  }
  
  /**
   * Geometry of any other type is ignored; otherwise only the matrix is taken, and the image size
   * is not changed.
   */
  public void setGeom(IGeom geom) {
    if (!(geom instanceof RasterImageGeom))
      return;

    RasterImageGeom rig =((RasterImageGeom)geom); 
    setLWXform(rig.lwxform);
  }

  /**
   * These three entry points report nothing.
   */
  @Override public void getAll(Consumer<Object> result, IIsectFilter filter) {
  }

  @Override public void pickBox(
      IBoxCollector result, IIsectFilter filter, ConvexHull box) {
  }

  public void pickPoints(
      IIsectCollector isects, 
      IIsectFilter filter, 
      Point3d rayBegin, 
      Point3d rayEnd, 
      Vector3d rayDirN, 
      ITest<AABox> tester) {
  }

  /**
   * Returns the same set whatever the options.
   */
  @Override public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

  /**
   * Keys are compared by identity; unknown keys are ignored, and a value of the wrong type fails
   * at the cast.
   */
  @SuppressWarnings("unchecked")
  @Override public <T> void setProperty(Object property, T value) {
    if (property == MerlinData.VISIBILITY)
      setVisible((Boolean)value);
    else if (property == NamedMerlinObj.NAME)
      setName((String)value);
    else if (property == MerlinData.ENABLED)
      setEnabled((Boolean)value);  
  }

  /**
   * VISIBILITY returns the combined isVisible result, not the stored flag; any other key gives
   * NOT_SUPPORTED.
   */
  @Override public Object getProperty(Object property) {
    if (property == MerlinData.VISIBILITY) return isVisible();
    if (property == NamedMerlinObj.NAME) return getName();
    if (property == MerlinData.ENABLED) return isEnabled();
    return NOT_SUPPORTED;
  }

}
