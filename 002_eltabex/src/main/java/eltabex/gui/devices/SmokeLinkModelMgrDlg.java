/*
 * Lists the model's smoke detector models and edits the selected one in a SmokeLinkModelEditor,
 * with list handling and deletion left to ManagerDlg. The New action needs only a bound manager,
 * while Rename and Delete also need a selected row, and all three are refreshed on every list
 * change. init has to be called before use; it gives the manager to the rename action and then to
 * the base dialog.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.gui.NewDlg;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's smoke detector models: list, new, rename, delete, and the detector model editor.
 */
public class SmokeLinkModelMgrDlg extends ManagerDlg<SmokeLinkModel, SmokeLinkModelMgr> {
    private static final long serialVersionUID = 5492961813720846894L;

    private final IEditor<SmokeLinkModel> d_editor;
    private final Action[] d_actions;

    public SmokeLinkModelMgrDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Smoke Detector Models"), true);
        // The editor needs no reference to the dialog, unlike the heat and sprinkler link panels.
        d_editor = new SmokeLinkModelEditor();
        // The order is fixed: updateActions and init reach the actions by index, 0 New, 1 Rename,
        // 2 Delete.
        d_actions = new Action[] { new NewAction(), new RenameAction<SmokeLinkModel, SmokeLinkModelMgr>(this, Intl.intl("smoke detector model")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // With no selected row the index is -1, so only New can stay enabled.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the smoke detector models of the model and selects the given one (null for the first). */
    public void init(SmokeLinkModelMgr mgr, SmokeLinkModel init) {
        ((RenameAction<SmokeLinkModel, SmokeLinkModelMgr>) d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        // Refreshes the buttons once the manager is bound, since the list may not report a change.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When preSave returns false, the pending edits block creating a new model.
            if (!preSave())
                return;
            // The manager is handed to the name dialog so it can compare the name with existing
            // smoke models.
            NewDlg<SmokeLinkModel> dlg = new NewDlg<>(getManager(), SmokeLinkModel.class, Intl.intl("Smoke Detector Model"));
            if (dlg.doModal() != OK)
                return;
            addNew(new SmokeLinkModel(dlg.getName()), Intl.intl("New Smoke Detector Model"));
        }
    }
}
