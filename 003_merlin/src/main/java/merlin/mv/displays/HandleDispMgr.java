/*
 * Builds and tracks scene displays for handle objects, drawing each one as blue geometry in the
 * handle scene. The base class links each IHandle to a GeomDispMgr.Display and places it through
 * DefSceneFinder. createDisplay wraps the handle in a DisplayableHandle, whose getDisplayGeom
 * picks the colour and drawing settings. updateSelected changes only the selection state of a
 * display that already exists.
 */
package merlin.mv.displays;

import java.awt.Color;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.geometry.AABox;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.ModelScene;

public class HandleDispMgr extends AMerlinDispMgr<IHandle, GeomDispMgr.Display> {
    public HandleDispMgr(MerlinData md, ModelScene handleScene) {
        super(md, IHandle.class, new DefSceneFinder(handleScene));
    }

    @Override
    protected GeomDispMgr.Display createDisplay(IHandle obj, boolean visible, boolean selected) {
        // The display props are read from the application's model view, so every handle display
        // built here shares that one props object.
        MerlinDispProps dispProps = MerlinApp.getApp().getModelView().getDisplayProps();
        DisplayableHandle dh = new DisplayableHandle(obj);
        GeomDispMgr.Display disp = new GeomDispMgr.Display(dispProps, dh);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    /**
     * If the handle has no display yet, getDisplay returns null and nothing happens.
     */
    public void updateSelected(IHandle obj, boolean selected) {
        GeomDispMgr.Display disp = getDisplay(obj);
        if (disp != null) {
            disp.setSelected(selected);
        }
    }

    /*
     * Inner Classes
     */

    public static class DisplayableHandle implements IDisplayableGeomSrc {
        private final IHandle d_handle;
        private boolean d_visible;

        public DisplayableHandle(IHandle handle) {
            d_handle = handle;
            // A new wrapper starts visible. Visibility is tracked only in this flag.
            d_visible = true;
        }

        public IHandle getHandle() {
            return d_handle;
        }

        public AABox getBounds() {
            // A fresh AABox is passed in for the geometry to fill with its bounds.
            return d_handle.getGeom().getBoundingBox(new AABox());
        }

        public DisplayGeom getDisplayGeom(IDisplayProps props) {
            IGeomNode geom = d_handle.getGeom();
            int alpha = 255;
            // If the geometry reports any prims for kind 1, alpha drops from 255 to 50, so the
            // blue becomes mostly see-through; otherwise it stays opaque.
            if (geom.getNumPrims(1) > 0) {
                alpha = 50;
            }
            IPrimProps dprops = new IPrimProps.GenericProps(new Color(0,0,255,alpha), null, 3.0, IPrimProps.DEF_STIPPLE, 7.0, 0);
            return new DisplayGeom(geom, dprops);
        }

        public boolean isVisible() {
            return d_visible;
        }
        public void setVisible(boolean visible) {
            d_visible = visible;
        }

    }
}
