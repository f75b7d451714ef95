package eltabex.mv.displays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.ModelImage;
import melvotra.geometry.AABox;
import melvotra.image.IImage;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.RasterObj;

/**
 * Draws a model image (e.g. a floor's background image) as a raster object
 * placed by the image's transform.
 */
public class ModelImageDisplay extends RasterObj implements IDisplayable {
    private ModelImage d_image;

    /** @param image  the image, or null for none */
    public ModelImageDisplay(ModelImage image) {
        setImage(image);
    }

    /** Shows the given image, or nothing for null. */
    public void setImage(ModelImage image) {
        d_image = image;
        if (image == null || image.getImage() == null) {
            // The cast picks the NativeImage overload; an untyped null would not. With no image,
            // transform and opacity keep their old values.
            setImage((melvotra.scene3d.nativebuffered.NativeImage) null);
            return;
        }
        setImage(NativeImageMgr.getImage(image.getImage()));
        setTransform(image.getLWTransform().toMatrix(false));
        setOpacity(image.getOpacity());
    }

    /** @return the world bounds of the image's pixel rectangle; empty with no image */
    public AABox getBoundingBox() {
        AABox box = new AABox();
        if (d_image == null || d_image.getImage() == null)
            return box;
        IImage img = d_image.getImage();
        // The same transform as the drawn raster, so the box matches what is shown.
        Matrix4d xform = d_image.getLWTransform().toMatrix(false);
        double w = img.getWidth(), h = img.getHeight();
        // The image's pixel corners in the Z=0 plane, taken to world; e.g. 100 by 50 pixels gives
        // corners (0,0), (100,0), (100,50), (0,50).
        for (Point3d p : new Point3d[] { new Point3d(0, 0, 0), new Point3d(w, 0, 0), new Point3d(w, h, 0), new Point3d(0, h, 0) }) {
            xform.transform(p);
            box.add(p);
        }
        return box;
    }
}
