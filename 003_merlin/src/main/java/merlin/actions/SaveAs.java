/*
 * Always prompts for a destination by calling Save.saveToFile with forcePrompt true; the rest of
 * saving is shared with Save.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Saves the model to a user-specified file.
 *
 * @see Save
 */
public class SaveAs extends AMerlinOp {

    public static final UIHook UI_HOOK =
        new UIHook(new SaveAs(), 
                   Intl.intl("Save &As...,-,Save model as,Save the current model to a new file"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Save.saveToFile(app, md, true);
    }
}
