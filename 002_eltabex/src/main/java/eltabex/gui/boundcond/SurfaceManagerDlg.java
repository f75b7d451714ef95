/*
 * Dialog for the model's surfaces, built on ManagerDlg with three actions in a fixed order: new,
 * rename and delete. init must be called before use, since it passes the manager to the rename
 * action and to the base dialog. updateActions then enables the actions according to whether a
 * manager is bound and a row is selected.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's surfaces (SURF): list, new, rename, delete, and the surface editor.
 */
public class SurfaceManagerDlg extends ManagerDlg<Surface, SurfaceManager> {
    private static final long serialVersionUID = 498945938642050647L;

    private final IEditor<Surface> d_editor;
    /**
     * Order matters: 0 is new, 1 is rename and 2 is delete, and updateActions and init address the
     * actions by position.
     */
    private final Action[] d_actions;

    public SurfaceManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Surfaces"), true);
        d_editor = new SurfacePanel(this);
        d_actions = new Action[] { new NewAction(), new RenameAction<Surface, SurfaceManager>(this, Intl.intl("surface")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // Rename and delete need a bound manager and a selection; a selected index of -1 means
        // none.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the surfaces of the model and selects the given one (null for the first). */
    public void init(SurfaceManager mgr, Surface init) {
        ((RenameAction<Surface, SurfaceManager>) d_actions[1]).init(mgr);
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
            // If preSave returns false, no surface is created.
            if (!preSave())
                return;
            NewSurfaceDlg dlg = new NewSurfaceDlg(SurfaceManagerDlg.this, getManager(), getSelectedInList());
            if (dlg.doModal() != OK)
                return;
            Surface base = dlg.getBaseMat();
            // A chosen base surface is cloned, so the new one starts with its settings. The name
            // from the dialog is set afterwards in either case.
            Surface surf = base != null ? base.clone() : new Surface(dlg.getName());
            surf.setName(dlg.getName());
            addNew(surf, Intl.intl("New Surface"));
        }
    }
}
