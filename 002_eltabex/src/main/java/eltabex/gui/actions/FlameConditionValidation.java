/*
 * Finds the enabled obstructions and vents that use burner surfaces in a model with no active
 * reaction, and builds the prompt that reports their count. validateModel returns an empty list at
 * once when any reaction is active. Otherwise it scans obstructions, which carry several surfaces,
 * and vents, which carry one, through the shared isBurner test. The cancel button of the prompt is
 * relabelled Ignore.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Vent;
import melvotra.gui.guiDialog;

/**
 * A fire needs a combustion reaction: FDS stops when a surface releases heat
 * (a burner) and the model has no active reaction. The check finds the enabled
 * obstructions and vents that use burner surfaces in a model without one.
 */
public class FlameConditionValidation extends ARunFDSValidation {

    public FlameConditionValidation(EltaBex app, PyroMod mod) {
        super(app, mod);
    }

    /**
     * A null surface counts as not burning, so an object with an unset surface is never reported
     * for it.
     */
    private static boolean isBurner(Surface surf) {
        return surf != null && surf.getSurfDesc() instanceof BurnerSurfDesc;
    }

    @Override
    public Collection<IPyroObject> validateModel() {
        List<IPyroObject> result = new ArrayList<>();
        // With at least one active reaction nothing is reported, whatever surfaces the objects
        // use.
        if (!d_pyroMod.getReactions().getActiveReactions().isEmpty())
            return result;
        for (IObstruction obst : d_pyroMod.getObstructions().flatten(IObstruction.class, o -> o.isEnabled())) {
            for (Surface surf : obst.getSurfaces()) {
                if (isBurner(surf)) {
                    result.add(obst);
                    // Stopping at the first burner surface lists an obstruction with several
                    // burner faces only once.
                    break;
                }
            }
        }
        for (Vent vent : d_pyroMod.getObstructions().flatten(Vent.class, v -> v.isEnabled()))
            if (isBurner(vent.getSurface()))
                result.add(vent);
        return result;
    }

    @Override
    public Prompt getPrompt(Window owner, int issueSize) {
        String instructions = String.format(Intl.intl(
                "The model contains %d objects with surfaces that release heat, but no\n" +
                "combustion reaction is active. FDS cannot run a fire without a reaction.\n\n" +
                "Click OK to select the burning objects.\n\n" +
                "Click Ignore to continue."), issueSize);
        Prompt p = new Prompt(owner, instructions);
        p.overrideButtonDesc(guiDialog.CANCEL, Intl.intl("Ignore"));
        return p;
    }

    @Override
    public String getValidationDescription() {
        return Intl.intl("Flame Condition Validation");
    }
}
