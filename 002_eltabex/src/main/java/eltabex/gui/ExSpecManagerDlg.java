/*
 * Species manager built on `ManagerDlg`. It creates the New, Rename and Delete actions at fixed
 * indexes 0, 1 and 2, and recomputes their enabled state on every list selection change and after
 * `init`. New first resolves any unsaved edits. It then asks `ExSpecNewDlg` whether to create a
 * predefined species or a custom primitive or lumped one, and adds it through the undoable
 * `addNew`.
 */
package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import melvotra.gui.guiAction;

/**
 * Edits the model's species (SPEC): list, new (predefined or custom, primitive
 * or lumped), rename, delete, and the species editor.
 */
public class ExSpecManagerDlg extends ManagerDlg<ExSpec, ExSpecList> {
    private static final long serialVersionUID = -8711437432986311296L;

    private final ExSpecEditor d_editor;
    private final Action[] d_actions;

    public ExSpecManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Species"), true);
        d_editor = new ExSpecEditor(this);
        d_actions = new Action[] { new NewAction(), new RenameAction<ExSpec, ExSpecList>(this, Intl.intl("species")), new DeleteAction() };
        // The list listener keeps the buttons in step with the selection.
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // The selected index is -1 when nothing is selected.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        // predefined species keep their names
        d_actions[1].setEnabled(sel && getSelectedInList().getType() != ExSpec.TYPE_PREDEFINED);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the model's species and selects the given one (null for the first). */
    public void init(ExSpecList mgr, ExSpec init) {
        ((RenameAction<ExSpec, ExSpecList>) d_actions[1]).init(mgr);
        // Rename is bound to the manager first; `super.init` then selects an item, whose selection
        // event already runs `updateActions`, and the explicit call covers an empty list.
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
            // If the user cancels saving, or the pending edits fail validation, no species is
            // created.
            if (!preSave())
                return;
            ExSpecNewDlg dlg = new ExSpecNewDlg(ExSpecManagerDlg.this, getManager().getDomain());
            // Any answer other than OK adds nothing.
            if (dlg.doModal() != OK)
                return;
            ExSpec spec;
            if (dlg.isPredefined()) {
                spec = new ExSpec(ExSpecList.getPredefinedSpecies(dlg.getSpeciesPredef()));
                // A species copied from a predefined one is marked as predefined, which later
                // keeps Rename disabled for it.
                spec.setType(ExSpec.TYPE_PREDEFINED);
            } else {
                spec = new ExSpec(dlg.getSpeciesCustom(), dlg.isLumped() ? ExSpec.TYPE_LUMPED_MASS : ExSpec.TYPE_PRIMITIVE);
            }
            addNew(spec, Intl.intl("New Species"));
        }
    }
}
