package eltabex.mv.tools;

import eltabex.unitsystem.UnitSystem;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.picking.GeomPicker;

/**
 * The handle manipulation function of the select tools: the library's
 * {@link melvotra.scene3d.navtools.ManipFunc} with the model view's pick
 * tolerance and length unit, and snapping angles about the manipulation start.
 */
public class ManipFunc extends melvotra.scene3d.navtools.ManipFunc implements IPyroFunc {
    /** pick tolerance in pixels */
    private static final double PICK_TOL = 10.0;

    /**
     * @param scene  the scene the transform tools draw their previews in; the handles are
     *               drawn by the view's handle manager
     */
    public ManipFunc(IToolController controller, ManipMgr manipMgr, GeomPicker picker, ModelScene scene) {
        // The library function gets the fixed 10-pixel pick tolerance and the unit system's source
        // 0 for the lengths it shows.
        super(controller, manipMgr, picker, PICK_TOL, UnitSystem.getSource(0));
    }
}
