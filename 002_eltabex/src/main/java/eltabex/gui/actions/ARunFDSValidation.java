package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Optional;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.tasks.SelectTask;
import melvotra.gui.guiDialog;

/**
 * A check of the model run before FDS is started. When it finds problem
 * objects, the user is asked whether to ignore them; OK stops the run and
 * selects the objects, Ignore (the Cancel button) goes on.
 */
public abstract class ARunFDSValidation {
    protected final EltaBex d_app;
    protected final PyroMod d_pyroMod;

    protected ARunFDSValidation(EltaBex app, PyroMod mod) {
        d_app = app;
        d_pyroMod = mod;
    }

    /** @return the objects the check warns about; empty when the model passes */
    public abstract Collection<IPyroObject> validateModel();

    /** @return the question shown for the given number of problem objects */
    public abstract Prompt getPrompt(Window owner, int issueSize);

    /** @return the check's name */
    public abstract String getValidationDescription();

    /**
     * Acts on the user's answer to the prompt.
     * @return whether to ignore the warning and go on with the run
     */
    public Optional<Boolean> getResponse(int userSelection, Collection<IPyroObject> warnFor) {
        // OK stops the run and selects the warned objects through the task manager, under the
        // check's name.
        if (userSelection == guiDialog.OK) {
            d_pyroMod.getTaskManager().exec(new SelectTask(d_pyroMod, warnFor), getValidationDescription());
            return Optional.of(Boolean.FALSE);
        }
        // Only CANCEL (Ignore) goes on; any other answer stops the run. The result is never empty
        // here.
        return Optional.of(userSelection == guiDialog.CANCEL);
    }
}
