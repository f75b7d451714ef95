/*
 * Renders a RasterImage as a raster object in the scene. Each call to update copies the source's
 * image, local-to-world transform and opacity, so the display matches the image.
 */
package merlin.mv.displays;

import javax.vecmath.Matrix4d;

import merlin.data.image.RasterImage;

import melvotra.image.IImage;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.NativeImageMgr;
import melvotra.scene3d.nativebuffered.RasterObj;

public class ImageDisplay extends RasterObj implements IMerlinDisplay, IDisplayable
{
    private final RasterImage d_bgImage;

    public ImageDisplay(RasterImage image) {
        d_bgImage = image;
        
        // Running update here gives the new display the source's current image, placement and
        // opacity before anyone calls it.
        update();
    }

    @Override
    public IDisplayable[] getDisplayObjs() {
        return new IDisplayable[] { this };
    }

    private IImage getBaseImg() {
        return (getImage() != null) ? getImage().getBaseImage() : null;
    }
    
    @Override
    public void update() {
        if (d_bgImage.getImage() != null) {
            // The source image is compared by reference with the base image already shown, and the
            // native image is fetched again only when they differ.
            if (d_bgImage.getImage() != getBaseImg()) {
                setImage(NativeImageMgr.getImage(d_bgImage.getImage()));
            }
        } else {
            // If the source has no image, the raster is cleared instead of keeping a stale one.
            setImage(null);
        }
        Matrix4d xform = d_bgImage.getLWXform();
        setTransform(xform);
        setOpacity(d_bgImage.getOpacity());
    }
}
