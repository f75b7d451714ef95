/*
 * Supplies the snap setup for a point-pick listener. When the view's camera is orthographic and
 * looks along the z axis in either direction, picking runs in filtered one-pass mode with a filter
 * that rejects grid-snapper objects. In every other view it snaps to anything, with no filter.
 * Subclasses supply the rest of the listener behaviour.
 */
package merlin.mv.tools;

import javax.vecmath.Vector3d;

import merlin.mv.Snappers.GridSnapper;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

public abstract class ZPickListener implements IPointPickListener
{
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
    {
        Camera cam = tool.getView().getCamera();
        if (cam instanceof OrthoCamera)
        {
            // The view vector is normalized first, so the 1e-6 comparison against the unit z
            // vectors holds whatever its length; for example (0,0,-5) becomes (0,0,-1) and matches
            // the negative z case.
            Vector3d viewVec = Util3D.normalize(cam.getViewVector());
            // looking straight along the z axis: ignore the snap grid
            if (viewVec.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6) ||
                    viewVec.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6))
            {
                return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_ONE_PASS, new IgnoreSnapGridFilter());
            }
        }

        // by default, snap to everything
        return new Pair<SnapMode, IIsectFilter>(SnapMode.ANY, null);
    }

    private static class IgnoreSnapGridFilter extends DefaultFilter
    {
        @Override
        public boolean acceptPickObjType(Class type)
        {
            // Rejects GridSnapper and every subclass of it, by checking assignability rather than
            // exact class.
            return !GridSnapper.class.isAssignableFrom(type);
        }
    }
}
