/*
 * Runs the modal dialog that lists, creates, renames and deletes the model's particle classes,
 * with a ParticleParamPanel editing the selected one. The action slots, the list listener and init
 * work as in the other manager dialogs. New particles come from NewParticleDlg.
 */
package eltabex.gui.particle;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;

/**
 * Edits the model's particle classes (PART): list, new, rename, delete, and the particle editor.
 */
public class ParticleManagerDlg extends ManagerDlg<Particle, ParticleList> {
    private static final long serialVersionUID = 1940038019859553984L;

    private final IEditor<Particle> d_editor;
    /**
     * The slots are fixed: 0 is New, 1 is Rename, 2 is Delete, and updateActions and init cast or
     * enable by these indexes.
     */
    private final Action[] d_actions;

    public ParticleManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Particles"), true);
        d_editor = new ParticleParamPanel(this);
        d_actions = new Action[] { new NewAction(), new RenameAction<Particle, ParticleList>(this, Intl.intl("particle")), new DeleteAction() };
        // Re-runs updateActions on every change in the list, so Rename and Delete follow the
        // selection.
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // Rename and Delete need both a bound manager and a selected row; an index of -1 means no
        // selection.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the particles of the model and selects the given one (null for the first). */
    public void init(ParticleList mgr, Particle init) {
        ((RenameAction<Particle, ParticleList>) d_actions[1]).init(mgr);
        // The RenameAction is bound to mgr first, so it acts on the same list the base dialog now
        // shows.
        super.init(mgr, d_editor, d_actions, init);
        // Brings the enabled states in line with the manager and selection that init has just set.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Stops before the New dialog opens when preSave returns false.
            if (!preSave())
                return;
            // NewParticleDlg gets the bound manager, and create builds the particle once the
            // dialog is confirmed.
            NewParticleDlg dlg = new NewParticleDlg(getManager());
            if (dlg.doModal() != OK)
                return;
            addNew(dlg.create(), Intl.intl("New Particle"));
        }
    }
}
