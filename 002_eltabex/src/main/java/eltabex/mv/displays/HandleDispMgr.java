package eltabex.mv.displays;

import java.awt.Color;

import eltabex.EltaBex;
import eltabex.PyroMod;
import melvotra.geometry.AABox;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Draws the manipulation handles of the selected objects (blue; line handles
 * see-through) in the handle scene; the active handle shows selected.
 */
public class HandleDispMgr extends APyroDisplayMgr<IHandle, GeomDisplayMgr.CapDisplay> {

    public HandleDispMgr(PyroMod mod, ModelScene handleScene, DisplayFilter dispFilter) {
        // No model view is given here; the app's model view is reached through EltaBex.getApp()
        // instead.
        super(mod, null, newSceneMap(handleScene), IHandle.class, dispFilter);
    }

    @Override
    protected GeomDisplayMgr.CapDisplay createDisplay(IHandle obj, boolean visible, boolean selected) {
        GeomDisplayMgr.CapDisplay disp = new GeomDisplayMgr.CapDisplay(
                EltaBex.getApp().getModelView().getDrawProps(), new DisplayableHandle(obj), false, false);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    protected boolean isVisible(IHandle obj) { return true; }

    @Override
    protected void repaint() {
        // The model view's render component is repainted, reached through the app because this
        // manager holds no model view.
        EltaBex.getApp().getModelView().getRenderComp().repaint();
    }

    /** Handles come and go with the manipulation; there is no set of them to add at once. */
    @Override
    public void addAll() { }

    /** Marks the handle's display selected or not; a handle without display is skipped. */
    public void updateSelected(IHandle obj, boolean selected) {
        GeomDisplayMgr.CapDisplay disp = getDisplay(obj);
        if (disp != null)
            disp.setSelected(selected);
    }

    /** A handle as a drawable geometry source. */
    public static class DisplayableHandle implements IDisplayableGeomSrc {
        private final IHandle d_handle;
        private boolean d_visible = true;

        public DisplayableHandle(IHandle handle) {
            d_handle = handle;
        }

        public IHandle getHandle() { return d_handle; }

        public AABox getBounds() {
            return d_handle.getGeom().getBoundingBox(new AABox());
        }

        public DisplayGeom getDisplayGeom(IDisplayProps props) {
            IGeomNode geom = d_handle.getGeom();
            // A handle with any primitives of type 1 is drawn at alpha 50 of 255, the see-through
            // line handles; all others are opaque.
            int alpha = geom.getNumPrims(1) > 0 ? 50 : 255;
            IPrimProps dprops = new IPrimProps.GenericProps(new Color(0, 0, 255, alpha), null, 3.0, IPrimProps.DEF_STIPPLE, 7.0, 0);
            return new DisplayGeom(geom, dprops);
        }

        public boolean isVisible() { return d_visible; }

        public void setVisible(boolean visible) { d_visible = visible; }
    }
}
