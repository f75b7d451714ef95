/*
 * Runs the modal dialog that lists, creates, renames and deletes the model's pressure zones, with
 * a ZonePnl editing the selected one. The mediator given to the constructor is kept and handed to
 * that panel. A new zone only needs a name, taken through the generic NewDlg.
 */
package eltabex.gui.zones;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.NewDlg;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's pressure zones (ZONE): list, new, rename, delete, and the zone editor.
 */
public class ZoneDlg extends ManagerDlg<Zone, ZoneMgr> {
    private static final long serialVersionUID = 5587902683668175490L;

    private final IEditor<Zone> d_editor;
    /**
     * The slots are fixed: 0 is New, 1 is Rename, 2 is Delete.
     */
    private final Action[] d_actions;

    private final PyroMod d_mediator;

    public ZoneDlg(JFrame owner, PyroMod mediator) {
        super(owner, Intl.intl("Edit Zones"), true);
        d_mediator = mediator;
        // The panel is built after d_mediator is assigned, because it receives that mediator.
        d_editor = new ZonePnl(d_mediator);
        d_actions = new Action[] { new NewAction(), new RenameAction<Zone, ZoneMgr>(this, Intl.intl("zone")), new DeleteAction() };
        // Keeps Rename and Delete in step with the list selection.
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // Rename and Delete need a bound manager and a selected row; New needs only the manager.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the zones of the model and selects the given one (null for the first). */
    public void init(ZoneMgr mgr, Zone init) {
        ((RenameAction<Zone, ZoneMgr>) d_actions[1]).init(mgr);
        // The RenameAction is bound to mgr just before, so renaming targets the same ZoneMgr.
        super.init(mgr, d_editor, d_actions, init);
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When preSave returns false, nothing is created.
            if (!preSave())
                return;
            // NewDlg takes the manager and Zone.class, so it can check the name against the zone
            // names in use.
            NewDlg<Zone> dlg = new NewDlg<>(getManager(), Zone.class, Intl.intl("Zone"));
            if (dlg.doModal() != OK)
                return;
            addNew(new Zone(dlg.getName()), Intl.intl("New Zone"));
        }
    }
}
