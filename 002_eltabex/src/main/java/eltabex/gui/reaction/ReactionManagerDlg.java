/*
 * Runs the modal dialog that lists, creates, renames and deletes the model's reactions, with a
 * ReactionConfigPanel editing the selected one. init binds the manager and also stores the model's
 * species list, which only the New action reads. A new reaction is either a clone of a base
 * reaction or a fresh one of the chosen type, and its fuel is then settled.
 */
package eltabex.gui.reaction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's reactions (REAC): list, new, rename, delete, and the reaction editor.
 */
public class ReactionManagerDlg extends ManagerDlg<Reaction, ReactionList> {
    private static final long serialVersionUID = 1213154408943535407L;

    private final IEditor<Reaction> d_editor;
    /**
     * The slots are fixed: 0 is New, 1 is Rename, 2 is Delete.
     */
    private final Action[] d_actions;

    public ReactionManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Reactions"), true);
        d_editor = new ReactionConfigPanel();
        d_actions = new Action[] { new NewAction(), new RenameAction<Reaction, ReactionList>(this, Intl.intl("reaction")), new DeleteAction() };
        // Keeps Rename and Delete in step with the list selection.
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // Rename and Delete need both a bound manager and a selected row.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the reactions of the model and selects the given one (null for the first). */
    public void init(ReactionList mgr, Reaction init, ExSpecList specs) {
        // Stored before the base init, so d_specs is already set when a New action runs.
        d_specs = specs;
        ((RenameAction<Reaction, ReactionList>) d_actions[1]).init(mgr);
        // The RenameAction is bound to mgr on the line before, so both act on the same
        // ReactionList.
        super.init(mgr, d_editor, d_actions, init);
        // Refreshes the enabled states for the manager and selection just bound.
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
            ReactionList mgr = getManager();
            // The current selection is passed on, so the dialog can offer it as the base reaction.
            NewReactionDlg dlg = new NewReactionDlg(mgr, getSelectedInList(), d_specs);
            if (dlg.doModal() != OK)
                return;
            Reaction base = dlg.getBaseReac();
            // A clone keeps every setting of the base, including its name, which is why the name
            // is set again on the next line.
            Reaction reac = base != null ? (Reaction) base.clone() : new Reaction(dlg.getName(), dlg.getReacType());
            reac.setName(dlg.getName());
            // Fuel is settled in this order: a fuel picked in the dialog, otherwise the base's own
            // fuel from the clone, otherwise the default fuel for a fresh reaction.
            if (dlg.getFuel() != null)
                reac.setFuel(dlg.getFuel());
            else if (base == null) // a new simple reaction burns the model's default fuel
                reac.setFuel(ExSpecList.getDefaultFuel(d_specs, mgr.getDomain().getNames(ExSpec.class), true));
            addNew(reac, Intl.intl("New Reaction"));
        }
    }

    /** the model's species, offered as fuels of new reactions */
    private ExSpecList d_specs;
}
