/*
 * Lists the model's controls and edits the selected one in a ControlPnl, with the list, editor and
 * actions run by ManagerDlg. Its three actions are enabled from the bound manager and the list
 * selection: New needs only a manager, while Rename and Delete also need a selected row. init must
 * run before use; it binds the rename action to the manager first, then hands the editor and
 * actions to ManagerDlg.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.guiAction;

/**
 * Edits the model's controls (CTRL): list, new, rename, delete, and the control editor.
 */
public class ControlDlg extends ManagerDlg<ControlBridge, ControlMgr> {
    private static final long serialVersionUID = -3396006905811413052L;

    private final ControlPnl d_editor;
    private final Action[] d_actions;

    public ControlDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Controls"), true);
        d_editor = new ControlPnl(true);
        // updateActions and init find the actions by position, so the order must stay New, Rename,
        // Delete.
        d_actions = new Action[] { new NewAction(), new RenameAction<ControlBridge, ControlMgr>(this, Intl.intl("control")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // The selected index is -1 when no row is selected, so Rename and Delete stay off then,
        // and also while no manager is bound.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the model's controls and selects the given one (null for the first). */
    @SuppressWarnings("unchecked")
    public void init(ControlMgr mgr, ControlBridge init) {
        ((RenameAction<ControlBridge, ControlMgr>) d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        // Refreshes enablement after binding, because the list listener alone may not run for the
        // first selection.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // If preSave returns false, for example on invalid pending edits, no new control is
            // created.
            if (!preSave())
                return;
            NewControlDlg dlg = new NewControlDlg(getManager());
            if (dlg.doModal() != OK)
                return;
            // The new bridge takes the name entered in the dialog; the second argument is the
            // label of the add operation.
            addNew(new ControlBridge(dlg.getName()), Intl.intl("New Control"));
        }
    }
}
