/*
 * Adds a background image to the scene. run reads the active floor's working height and shows the
 * image dialog through md.ui. From the result it builds a BGImage and, under the write lock and
 * one undo step, puts it in the scene's first image group, creating that group at the front of the
 * scene if there is none. The same dialog setup serves editing: the image's transform and opacity
 * prefill it, and its anchor height becomes the default height.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;

import melvotra.geometry.objs.BGImageXform;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.image.ImageManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;

public class AddBGImage extends AMerlinOp {  
  public static final UIHook UI_HOOK = new UIHook(new AddBGImage(), Intl.intl("Add a Background Image...")); //$NON-NLS-1$

  public AddBGImage() {} 
  
  @Override      
  public void run(MerlinApp app, MerlinData md) {
    IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<String>();
    try {
      UnitDouble defZ = md.activeFloor().getWorkingZ();
      // A null result ends run without any change to the data.
      BGImageDlg.ImageInfo info = md.ui(()->newBGImage(app.getMainFrame(), defZ, igx));
      if (info == null)
        return;
      // The file name is taken from the loaded image, then applyBGInfo copies the image, transform
      // and opacity from the dialog result onto the new object.
      RasterImage newImg = new BGImage(info.image.getFilename(), info.image);
      applyBGInfo( (BGImage)newImg, info);
      
      // The write lock covers the whole undo block, so the undo entry and the insertion are made
      // together, and endWrite still runs if the insert throws.
      md.beginWrite();
      try {
        Undo.begin(Intl.intl("New Image")); //$NON-NLS-1$
        addBGImage(md, newImg);
        Undo.end(md);
      } finally {
        md.endWrite();
      }
    } finally {
      // Released in the outer finally, so this also happens on an early return or an exception.
      igx.release();
    }
  }
  
  public static BGImageDlg.ImageInfo newBGImage(Window parent, UnitDouble defZ, IntermediateGraphicsXfer<String> igx) {
    return showBGImageDlg(parent, null, igx, defZ);
  }
  
  public static BGImageDlg.ImageInfo editBGImage(Window parent, BGImage img, IntermediateGraphicsXfer<String> igx) {
    // For an edit, the default height is the z of the image's current model anchor, wrapped in the
    // geometry length unit.
    double defZ = img.getAnchorModel().z();
    return showBGImageDlg(parent, img, igx, new UnitDouble(defZ, Geometry.LENGTH_UNIT));
  }
  private static BGImageDlg.ImageInfo showBGImageDlg(Window parent, BGImage img, 
      IntermediateGraphicsXfer<String> igx, UnitDouble defZ) {
    MerlinApp app = MerlinApp.getApp();
    
    // Binds each dialog color role to a MerlinColors property.
    Map<BGImageDlg.Colors, IPropertySet.Prop<Color>> colorMap = new HashMap<>();
    colorMap.put(BGImageDlg.Colors.AXIS, MerlinColors.AXIS_COLOR);
    colorMap.put(BGImageDlg.Colors.AXIS_BOX, MerlinColors.AXIS_BOX_COLOR);
    colorMap.put(BGImageDlg.Colors.AXIS_TEXT, MerlinColors.AXIS_TEXT_COLOR);
    colorMap.put(BGImageDlg.Colors.BACKGROUND, MerlinColors.BACKGROUND_COLOR);
    colorMap.put(BGImageDlg.Colors.ORIGIN, MerlinColors.ORIGIN2D_COLOR);
    
    BGImageDlg.IImageLoader imgLoader = new ImageLoader(defZ);
    
    // For a new image, existing stays null when it is passed to the dialog. For an edit, it holds
    // the image, transform and opacity.
    BGImageDlg.ImageInfo existing = null;
    if (img != null) {
      existing = new BGImageDlg.ImageInfo(img.getImage(), img.getTransformInfo(), img.getOpacity());
    }
    
    BGImageDlg.ImageInfo info = BGImageDlg.editImage(parent,
        app.getModelView().getRenderComp(),
        app.getColorManager(),
        colorMap,
        imgLoader,
        app.getUnitSystem().getLength(),
        igx, existing);
    return info;
  }
  
  /**
   * Applies the image, filename, transform info and opacity from the dialog result to the given image.
   * 
   * @param img the image to update
   * @param info the dialog result
   */
  public static void applyBGInfo(BGImage img, BGImageDlg.ImageInfo info) {
    img.setImage(info.image);
    img.setFilename(info.image.getFilename());
    // The model anchor and the A-B distance get the geometry length unit and the angle gets the
    // geometry angle unit. Image-space points are passed unchanged.
    img.setTransformInfo(info.xform.anchorImage, 
        new UnitPoint3D(info.xform.anchorModel, Geometry.LENGTH_UNIT), 
        info.xform.aImage, info.xform.bImage, 
        new UnitDouble(info.xform.distABModel, Geometry.LENGTH_UNIT), 
        new UnitDouble(info.xform.abAngle, Geometry.ANGLE_UNIT));
    img.setOpacity(info.opacity);
  }
  
  /**
   * The caller must hold the write lock and an open undo block, as run does. The undo entry, a
   * delete of the image from the group, is recorded before the add so that undoing removes the
   * image. The new image then becomes the selection.
   */
  public static void addBGImage(MerlinData md, RasterImage image) {
    ImageGroup ig = getBGGroup(md);
    Undo.insertUndoEntry_delete(md, ig, image);
    ig.add(image);
    md.selection.set(image);
  }
  
  /**
   * When several image groups exist, only the first one the iterator returns is used.
   */
  private static ImageGroup getBGGroup(MerlinData md) {
    Collection<ImageGroup> igroups = md.sceneGeom.getMembers(ImageGroup.class);
    if (!igroups.isEmpty()) {
      // use the first existing image group
      return igroups.iterator().next();
    }
    
    // no image group yet, so create one and insert it at the beginning of the scene
    ImageGroup ig = new ImageGroup();
    // The new group gets its own delete undo entry, so one undo removes it together with the
    // image.
    Undo.insertUndoEntry_delete(md, md.sceneGeom, ig);
    md.sceneGeom.insert(Arrays.asList(ig), 0);
    return ig;
  }
  
  private static class ImageLoader implements BGImageDlg.IImageLoader {
    /**
     * Holds extension and label pairs. Several extensions share the JPEG and TARGA labels.
     */
    private static final String[] FILTERS = {
      "bmp", Intl.intl("BMP Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "gif", Intl.intl("GIF Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "jpg", Intl.intl("JPEG Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "jpeg", Intl.intl("JPEG Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "jif", Intl.intl("JPEG Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "jpe", Intl.intl("JPEG Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "png", Intl.intl("PNG Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "tif", Intl.intl("TIF Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "tga", Intl.intl("TARGA Files"), //$NON-NLS-1$ //$NON-NLS-2$
      "targa", Intl.intl("TARGA Files"), //$NON-NLS-1$ //$NON-NLS-2$
    };
    
    public final UnitDouble d_defZ;
    
    public ImageLoader(UnitDouble defZ) {
      d_defZ = defZ;
    }
    
    @Override
    public File choose(Component parent, File currFile) {
      // The current file's absolute path, if there is one, is passed as an Optional, together with
      // the OPEN_DIR_PREF preference key.
      return guiUtil.getOpenFile(parent, 
          Optional.ofNullable(currFile).map(f->f.getAbsolutePath()), 
          MerlinPrefs.OPEN_DIR_PREF,
          FILTERS);
    }
    
    @Override
    public Pair<Image, BGImageXform> load(File file) throws IOException {
      String filename = file.getAbsolutePath();
      IImage img = ImageManager.getImage(filename);
      // A null from ImageManager becomes an IOException carrying a translated message.
      if (img == null)
        throw new IOException(Intl.intl("Could not load image.")); //$NON-NLS-1$
      
      // Only the model anchor is set, at (0, 0, defZ) in length units. The image anchor and both
      // image points are null, the distance is NaN and the angle is 0.
      BGImageXform xform = new BGImageXform(null, new Point3d(0, 0, d_defZ.getValue(Geometry.LENGTH_UNIT)),
          null, null, Double.NaN, 0);
      return new Pair<Image, BGImageXform>((Image)img, xform);
    }
  }
}
