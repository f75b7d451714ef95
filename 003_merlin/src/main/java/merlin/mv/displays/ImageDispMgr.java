/*
 * Creates an ImageDisplay for each RasterImage and places it in the given scene through
 * DefSceneFinder. The requested visible and selected states are applied before the base class
 * receives the display.
 */
package merlin.mv.displays;

import merlin.data.MerlinData;
import merlin.data.image.RasterImage;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.scene3d.nativebuffered.ModelScene;

public class ImageDispMgr extends AMerlinDispMgr<RasterImage, IMerlinDisplay> {
    public ImageDispMgr(MerlinData data, ModelView mv, ModelScene scene) {
        super(data, RasterImage.class, new DefSceneFinder(scene));
    }

    @Override
    protected IMerlinDisplay createDisplay(RasterImage obj, boolean visible, boolean selected) {
        // The ImageDisplay constructor already copies the source's image, transform and opacity.
        ImageDisplay id = new ImageDisplay(obj);
        id.setVisible(visible);
        id.setSelected(selected);

        return id;
    }

}
