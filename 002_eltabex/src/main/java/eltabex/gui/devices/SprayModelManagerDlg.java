/*
 * Lists the model's spray models and edits the selected one in the nested SprayEditor, with list
 * handling, selection and deletion done by ManagerDlg. New is enabled whenever a manager is bound,
 * and Rename and Delete also need a selected row. A new spray model gets the entered name and the
 * water particle found in the domain's particle list. The editor loads a model into its fields in
 * init, and commit later writes the field values back through one task run by the application's
 * task manager.
 */
package eltabex.gui.devices;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.Particle;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiAction;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;

/**
 * Edits the model's spray models (the PROP of sprinklers and nozzles): list,
 * new, rename, delete, and an editor of the particle, the flow rate and the
 * particles inserted per second.
 */
public class SprayModelManagerDlg extends ManagerDlg<SprayModel, SprayModelMgr> {
    private static final long serialVersionUID = 5230770183342713186L;

    /**
     * Unlike the other fields, the editor is built in its field initializer, so it exists before
     * the constructor body runs.
     */
    private final SprayEditor d_editor = new SprayEditor();
    private final Action[] d_actions;

    public SprayModelManagerDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Spray Models"), true);
        // updateActions and init reach these by index, so the order New, Rename, Delete must stay.
        d_actions = new Action[] { new NewAction(), new RenameAction<SprayModel, SprayModelMgr>(this, Intl.intl("spray model")), new DeleteAction() };
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // A selected index of -1 means no row, so Rename and Delete are turned off.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the model's spray models and selects the given one (null for the first). */
    public void init(SprayModelMgr mgr, SprayModel init) {
        ((RenameAction<SprayModel, SprayModelMgr>) d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        // Sets the action state once after binding, without waiting for a list event.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // If preSave returns false, no new spray model is created.
            if (!preSave())
                return;
            NewSprayModelDlg dlg = new NewSprayModelDlg(getManager());
            if (dlg.doModal() != OK)
                return;
            // sprays the model's WATER droplets, as a new sprinkler's spray does
            addNew(new SprayModel(dlg.getSprayModelName(), SprayModelMgr.getWater(getManager().getDomain().getPartList())),
                    Intl.intl("New Spray Model"));
        }
    }

    /** The editor of one spray model. */
    private static class SprayEditor implements IEditor<SprayModel> {
        /**
         * One panel holds every field; its modified flag, validation and observers serve as the
         * editor's own.
         */
        private final guiPanel d_panel = new guiPanel(new GridBagLayout());
        private final ParticleComboBox d_particle;
        private final ValueField<UnitDouble> d_flowRate;
        private final ValueField<Integer> d_partsPerSec;
        private final guiTextField d_fyi = new guiTextField();

        SprayEditor() {
            // The particle list comes from the application mediator when the editor is built.
            d_particle = new ParticleComboBox(EltaBex.getApp().getMediator().getPartList());
            d_flowRate = ValueFields.udFld(UnitSystem.getSource(24));
            // A blank flow rate is allowed; it is how a flow rate that is not explicit is shown.
            d_flowRate.setNullAllowed(true);
            // The particles-per-second field starts at 5000 until a model is loaded.
            d_partsPerSec = ValueFields.intFld(5000);
            GridBagHelper gb = new GridBagHelper(d_panel);
            gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
            gb.addRow(Intl.intl("Particle:"), d_particle);
            gb.addRow(Intl.intl("Flow Rate:"), d_flowRate);
            gb.addRow(Intl.intl("Particles per Second:"), d_partsPerSec);
            gb.finalizeRows();
        }

        @Override
        public void init(SprayModel model) {
            // A null model only disables the panel; the fields keep their previous contents.
            d_panel.setEnabled(model != null);
            if (model != null) {
                d_fyi.setText(model.getFYI());
                d_particle.setSelectedItem(model.getParticle());
                // Only an ExplicitFlowRate is shown as a number; any other kind of flow rate
                // leaves the field blank.
                d_flowRate.setValue(model.getFlowRate() instanceof SprayModel.ExplicitFlowRate
                        ? ((SprayModel.ExplicitFlowRate) model.getFlowRate()).d_rate : null);
                d_partsPerSec.setValue(model.getDropsPerSecond());
            }
            // Cleared after loading so that filling the fields does not count as a user edit.
            d_panel.setModified(false);
        }

        @Override
        public SprayModel commit(SprayModel model) {
            // The values are read into finals before the task is built, because the anonymous task
            // can capture only effectively final locals.
            final String fyi = d_fyi.getText();
            final Particle part = d_particle.getSelectedItem();
            final UnitDouble rate = d_flowRate.getValue();
            final Integer pps = d_partsPerSec.getValue();
            // All four changes are applied in one task named Edit Spray Model.
            EltaBex.getApp().getMediator().getTaskManager().exec(new AOneTimeTask() {
                @Override
                public void run() {
                    model.setFYI(fyi);
                    model.setParticle(part);
                    // A blank flow rate keeps the model's current flow rate instead of clearing
                    // it.
                    if (rate != null)
                        model.setFlowRate(new SprayModel.ExplicitFlowRate(rate));
                    // A blank count likewise leaves the drops per second unchanged.
                    if (pps != null)
                        model.setDropsPerSecond(pps);
                }
            }, Intl.intl("Edit Spray Model"));
            // Reset after committing, so the same edits are not reported as pending again.
            d_panel.setModified(false);
            return model;
        }

        @Override
        public guiPanel getEditorPanel() { return d_panel; }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            return d_panel.validateData(showWarn, allowModify);
        }

        @Override
        public boolean isModified() { return d_panel.isModified(); }

        @Override
        public void addObserver(Observer o) { d_panel.addObserver(o); }

        @Override
        public void removeObserver(Observer o) { d_panel.removeObserver(o); }
    }
}
