package eltabex.gui.output;

import javax.swing.JFrame;

import eltabex.domain.output.Plot3d;
import melvotra.util.Task;
import melvotra.util.TypedProp;

/**
 * Chooses the quantities of the Plot3D output (DUMP PLOT3D_QUANTITY), at most
 * the given number, and the velocity sign.
 */
public class Plot3dDlg extends QuantitySetDlg {
    private static final long serialVersionUID = -3326651040874860513L;

    public Plot3dDlg(JFrame owner, String title, Plot3d plot3d, int maxQuantities,
            TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY) {
        super(owner, title, plot3d, maxQuantities, prefSizeX, prefSizeY);
    }

    /** @return the undoable task that stores the chosen quantities in the Plot3D output */
    public Task taskSaveValues() {
        // The superclass's save task is returned unchanged, and running it is left to the caller.
        return getSaveTask();
    }
}
