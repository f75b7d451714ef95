package eltabex.gui.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Collects the entries of a context menu: only the enabled actions, with
 * separators (null entries) between groups, never two in a row nor at the ends.
 */
public class ActionListBuilder {
    private final List<Action> d_actions = new ArrayList<>();
    private boolean d_pendingSeparator;

    /** Adds the action when it is enabled. */
    public void add(Action action) {
        if (action == null || !action.isEnabled())
            return;
        // A separator is placed only once an enabled action follows and never first, so empty
        // groups, leading or trailing separators and repeated addSeparator() calls leave no extra
        // entries.
        if (d_pendingSeparator && !d_actions.isEmpty())
            d_actions.add(null);
        d_pendingSeparator = false;
        d_actions.add(action);
    }

    /** Puts a separator before the next action added. */
    public void addSeparator() {
        d_pendingSeparator = true;
    }

    /** @return the entries; null stands for a separator */
    public List<Action> finalizeList() {
        // A copy, so later adds do not change the returned list.
        return new ArrayList<>(d_actions);
    }
}
