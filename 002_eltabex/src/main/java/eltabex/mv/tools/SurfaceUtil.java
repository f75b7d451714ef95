package eltabex.mv.tools;

import java.awt.Color;
import java.util.List;

import melvotra.gui.colorscheme.ColorHistory;

/**
 * Helpers of the surface painting and picking tools.
 */
public class SurfaceUtil {

    /**
     * Makes the surface specification the painting tools apply usable: a colour to be applied
     * but not yet chosen takes the colour chosen last, or, with no colour chosen yet, the
     * surface is applied instead; with neither surface nor colour to apply, the surface is.
     */
    public static void chooseNextSurfaceSpecs(DrawProps props) {
        if (props.get(DrawProps.SPECIFY_COLOR) && props.get(DrawProps.COLOR) == null) {
            // The last entry is taken as the colour chosen last.
            List<Color> history = ColorHistory.get();
            if (history.isEmpty())
                props.set(DrawProps.SPECIFY_COLOR, false);
            else
                props.set(DrawProps.COLOR, history.get(history.size() - 1));
        }
        // This runs after the colour step, so a colour spec dropped for an empty history falls
        // back to the surface.
        if (!props.get(DrawProps.SPECIFY_COLOR))
            props.set(DrawProps.SPECIFY_SURFACE, true);
    }
}
