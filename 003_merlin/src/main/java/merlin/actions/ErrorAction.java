/*
 * Debug command that fails on purpose: running it throws a RuntimeException from several nested
 * calls, giving the error dialog a stack trace several frames deep to display.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class ErrorAction extends AMerlinOp {

    public static final Icon ICON = UIHook.loadIcon("merlin/icons/stop.png");
    public static final UIHook UI_HOOK = new UIHook(
            new ErrorAction(),
            Intl.intl("Error,-,Create an Error,[DEBUG] Test Error Dialog"), ICON);

    @Override
    public void run(MerlinApp app, MerlinData md) {
        recurse(4);
    }

    /**
     * Counts depth down to zero and then throws; run starts at 4, so five recurse frames are on
     * the stack.
     */
    private void recurse(int depth) {
        if (depth == 0) {
            throw new RuntimeException("Recursion Terminated");
        } else {
            recurse(depth - 1);
        }
    }

}
