/*
 * Base for tools that move or copy objects through a TransformMgr, drawing a preview in a separate
 * tool scene. The preview GeomDisplay is added to that scene on activate and removed on
 * deactivate, and updateToolDisplay replaces its geometry. The pick filter keeps selected objects
 * from being snapped to while they are being moved. A Ctrl toggle, or the mode items in the
 * context menu, switch between copy and move. finish ends the transform with true and cancel ends
 * it with false, and both then reset the preview to empty geometry.
 */
package eltabex.mv.tools;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.gui.MenuBuilder;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;
import eltabex.mv.PyroNativeProps;
import eltabex.mv.manip.TransformMgr;
import eltabex.mv.snappers.ModelGridSnapper;

import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.BooleanAction;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.util.theUtil;

/* View tool that can be used to transform objects */
public abstract class ATransformTool extends APyroTool
{
    private final TransformMgr d_xformMgr;
    private final ModelScene d_toolScene;
    private final GeomDisplay d_geomDisp;

    public ATransformTool(final ModelView mv, final TransformMgr xformMgr,
                          final ModelScene toolScene, final DrawProps dp) {
        super(mv, dp);
        d_xformMgr = xformMgr;
        d_toolScene = toolScene;
        d_geomDisp = new GeomDisplay
            (new PyroDrawProps(new PyroNativeProps(), () -> null), new GenericGeomSrc("", DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props));
        // In copy mode everything is pickable; while moving, selected objects are rejected so the
        // moving geometry cannot snap to itself. A grid snapper is tested through its grid.
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter() {
            @Override
            public boolean acceptPickObject(Object obj) {
                if (d_xformMgr.getCopyMode())
                    return true;
                // in move mode, allow transformation
                // manipulators still
                if (d_xformMgr.isTransforming()) {
                    if (obj instanceof ModelGridSnapper) {
                        obj = ((ModelGridSnapper)obj).getGrid();
                    }
                    return !d_xformMgr.getDomain().getSelectionModel().isSelected(obj);
                }
                return true;
            }
        });
        // The Ctrl toggle from APyroTool flips between copy and move mode and repaints so the
        // preview reflects the change.
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IPyroTool tool) {
                d_xformMgr.setCopyMode(!d_xformMgr.getCopyMode());
                repaintSurface();
            }
        });
    }

    public TransformMgr getXformMgr() {
        return d_xformMgr;
    }

    @Override
    public Point3d getAngledSnapBasis() {
        // Angle snapping is measured from the last committed click.
        return getClickHistory().getLastCommitted();
    }
    
    /**
     * Reuses one GeomDisplay: its GenericGeomSrc gets the new geometry and props, then update and
     * a repaint show the change.
     */
    protected void updateToolDisplay(final IGeomNode g, final IPropsSrc ps)
    {
        final GenericGeomSrc src =
            (GenericGeomSrc)d_geomDisp.getSource();
        src.setGeom(g.bakeIfRecommended());
        src.setDisplayProps(ps);
        d_geomDisp.update();
        repaintSurface();
   }

    @Override
    protected void addContextMenuActions(final MenuBuilder mb)
    {
        mb.addSeparator();
        mb.addMutuallyExclusive(new ModeAction(false), new ModeAction(true));
        mb.addSeparator();
        super.addContextMenuActions(mb);
    }

    /**
     * A menu item for one mode; it starts selected when the manager's current mode matches it, and
     * selecting it sets that mode.
     */
    protected class ModeAction extends BooleanAction
    {
        private static final long serialVersionUID = -2264843991704589282L;
        private final boolean d_copyMode;

        public ModeAction(final boolean copy)
        {
            super((copy ? Intl.intl("Copy Mode") :
                          Intl.intl("Move Mode")),
                  copy == d_xformMgr.getCopyMode());
            d_copyMode = copy;
        }

        @Override
        protected void stateChanged()
        {
            d_xformMgr.setCopyMode(d_copyMode);
        }
    }

    @Override
    public void reset()
    {
        super.reset();
        updateToolDisplay(DisplayGeom.EMPTY.node, DisplayGeom.EMPTY.props);
    }

    @Override
    public void activate()
    {
        // Repaint is paused so adding the preview and activating the tool cause a single repaint
        // at the end.
        pauseRepaint();
        super.activate();
        d_toolScene.addObjects(d_geomDisp);
        resumeRepaint(true);
    }

    @Override
    public void deactivate()
    {
        pauseRepaint();
        d_toolScene.removeObjects(d_geomDisp);
        super.deactivate();
        resumeRepaint(true);
    }

    @Override
    public void finish()
    {
        pauseRepaint();
        if (d_xformMgr.isTransforming()) {
            d_xformMgr.end(true);
        }
        reset();
        super.finish();
        resumeRepaint();
    }

    @Override
    public void cancel()
    {
        pauseRepaint();
        if (d_xformMgr.isTransforming()) {
            d_xformMgr.end(false);
        }
        reset();
        super.cancel();
        resumeRepaint();
    }

    /**
     * Casts a ray from p1 along view and returns the nearest point where it meets a frustum plane
     * ahead of p1. For example, hits at t = NaN, -2, 3 and 7 give t = 3. With no positive hit the
     * ray is followed to t = 1e20.
     */
    protected Point3d projectToFrustum(Point3d p1, Vector3d view)
    {
        final View v = getView();
        final Box3d fs = v.getFrustum();
        double mint = 1.0e20;

        for (int m = 0; m < 6; ++m) {
            final double t = Inter3D.linePlaneIntersectionT
                (p1, view, fs.getPlanes()[m], 1.0e-6);
            if (!Double.isNaN(t)) {
                // Intersections at or behind p1, within 1e-6, are ignored so the start point
                // itself is not picked.
                if (!theUtil.le0(t, 1.0e-6)) {
                    if (t < mint) {
                        mint = t;
                    }
                }
            }
        }

        return Util3D.linePoint(p1, view, mint);
    }

    @Override
    protected String getStatusMessage()
    {
        return getValueEditor().getStatusMessage();
    }
}
