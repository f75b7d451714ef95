/*
 * Lists the model's heat detector link models and edits the selected one in a HeatLinkModelPanel,
 * with list handling, selection and deletion left to ManagerDlg. New is enabled whenever a manager
 * is bound; Rename and Delete also need a selected row. init must be called before the dialog is
 * shown, because it binds both the rename action and the base dialog to the manager.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.gui.NewDlg;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's heat detector link models: list, new, rename, delete, and the link model editor.
 */
public class HeatLinkModelManagerDlg extends ManagerDlg<HeatLinkModel, HeatLinkModelMgr> {
    private static final long serialVersionUID = 3302067333979746322L;

    private final IEditor<HeatLinkModel> d_editor;
    private final Action[] d_actions;

    public HeatLinkModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Heat Detector Links"), true);
        // The panel gets this dialog, so it is created after super has set up the dialog.
        d_editor = new HeatLinkModelPanel(this);
        // Positions matter: updateActions and init index this array as 0 New, 1 Rename, 2 Delete.
        d_actions = new Action[] { new NewAction(), new RenameAction<HeatLinkModel, HeatLinkModelMgr>(this, Intl.intl("heat detector link")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // getSelectedIx is -1 with no selection, which turns Rename and Delete off.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the heat detector links of the model and selects the given one (null for the first). */
    public void init(HeatLinkModelMgr mgr, HeatLinkModel init) {
        ((RenameAction<HeatLinkModel, HeatLinkModelMgr>) d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        // Sets the actions right after binding, since no list event may have fired yet.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing is created when preSave returns false for the current edits.
            if (!preSave())
                return;
            // The manager is passed so the name dialog can check it against existing link models.
            NewDlg<HeatLinkModel> dlg = new NewDlg<>(getManager(), HeatLinkModel.class, Intl.intl("Heat Detector Link"));
            if (dlg.doModal() != OK)
                return;
            addNew(new HeatLinkModel(dlg.getName()), Intl.intl("New Heat Detector Link"));
        }
    }
}
