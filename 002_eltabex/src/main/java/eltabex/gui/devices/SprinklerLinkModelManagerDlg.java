/*
 * Lists the model's sprinkler link models and edits the selected one in a SprinklerLinkModelPanel,
 * with list handling, selection and deletion run by ManagerDlg. New is enabled whenever a manager
 * is bound, while Rename and Delete also need a selected row, and the list listener refreshes this
 * on every change. init must be called before the dialog is shown, since it binds the rename
 * action and then the base dialog to the manager.
 */
package eltabex.gui.devices;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.gui.NewDlg;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's sprinkler link models: list, new, rename, delete, and the link model editor.
 */
public class SprinklerLinkModelManagerDlg extends ManagerDlg<SprinklerLinkModel, SprinklerLinkModelMgr> {
    private static final long serialVersionUID = 4980998575455036676L;

    private final IEditor<SprinklerLinkModel> d_editor;
    private final Action[] d_actions;

    public SprinklerLinkModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Sprinkler Links"), true);
        // The panel takes this dialog, so it is made after the super constructor has run.
        d_editor = new SprinklerLinkModelPanel(this);
        // updateActions and init rely on this order: 0 New, 1 Rename, 2 Delete.
        d_actions = new Action[] { new NewAction(), new RenameAction<SprinklerLinkModel, SprinklerLinkModelMgr>(this, Intl.intl("sprinkler link")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // The selected index is -1 with no row selected, which disables Rename and Delete.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the sprinkler links of the model and selects the given one (null for the first). */
    public void init(SprinklerLinkModelMgr mgr, SprinklerLinkModel init) {
        ((RenameAction<SprinklerLinkModel, SprinklerLinkModelMgr>) d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        // Applies the enabled states right after binding, since no list change may arrive.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A false result from preSave stops the new link from being created.
            if (!preSave())
                return;
            // The name dialog receives the manager so it can compare the name with the existing
            // sprinkler links.
            NewDlg<SprinklerLinkModel> dlg = new NewDlg<>(getManager(), SprinklerLinkModel.class, Intl.intl("Sprinkler Link"));
            if (dlg.doModal() != OK)
                return;
            addNew(new SprinklerLinkModel(dlg.getName()), Intl.intl("New Sprinkler Link"));
        }
    }
}
