/*
 * Dialog for the model's materials, built on ManagerDlg with three actions in a fixed order: new,
 * rename and delete. init must be called before use, since it hands the manager to the rename
 * action and to the base dialog. updateActions then keeps the actions in step with whether a
 * manager is bound and a row is selected.
 */
package eltabex.gui.boundcond;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's solid materials (MATL): list, new, rename, delete, and the material editor.
 */
public class MaterialManagerDlg extends ManagerDlg<Material, MaterialManager> {
    private static final long serialVersionUID = 8358708663123833670L;

    private final IEditor<Material> d_editor;
    /**
     * Order matters: 0 is new, 1 is rename and 2 is delete, and both updateActions and init
     * address the actions by position.
     */
    private final Action[] d_actions;

    public MaterialManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Materials"), true);
        d_editor = new MaterialPanel(this);
        d_actions = new Action[] { new NewAction(), new RenameAction<Material, MaterialManager>(this, Intl.intl("material")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // Rename and delete need both a bound manager and a selection; a selected index of -1
        // means nothing is selected.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the materials of the model and selects the given one (null for the first). */
    public void init(MaterialManager mgr, Material init) {
        ((RenameAction<Material, MaterialManager>) d_actions[1]).init(mgr);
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
            // If preSave returns false, nothing is created and the dialog stays as it is.
            if (!preSave())
                return;
            NewMaterialDlg dlg = new NewMaterialDlg(MaterialManagerDlg.this, getManager(), getSelectedInList());
            if (dlg.doModal() != OK)
                return;
            Material base = dlg.getBaseMat();
            // A chosen base material is cloned, so the new one starts with its properties. The
            // name from the dialog is set afterwards in both cases.
            Material mat = base != null ? (Material) base.clone() : new Material(dlg.getName());
            mat.setName(dlg.getName());
            addNew(mat, Intl.intl("New Material"));
        }
    }
}
