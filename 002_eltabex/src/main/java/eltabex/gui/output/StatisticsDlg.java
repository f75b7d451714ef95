/*
 * Runs the modal dialog that lists, creates, renames and deletes the model's measurement
 * statistics, with a StatisticsPanel editing the selected one. The constructor builds the editor
 * and the three actions, and init binds them to a StatisticMgr. A list listener re-enables the
 * actions whenever the selection changes. New statistics pass through a small name-and-quantity
 * dialog and reach the list through addNew.
 */
package eltabex.gui.output;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JFrame;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.quantity.QuantityType;
import eltabex.gui.ManagerDlg;
import eltabex.gui.RenameAction;
import eltabex.gui.comboboxes.QuantityComboBox;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiTextField;

/**
 * Edits the model's measurement statistics (statistics devices over solid
 * surfaces): list, new, rename, delete, and the statistic editor.
 */
public class StatisticsDlg extends ManagerDlg<IMeasurementStat, StatisticMgr> {
    private static final long serialVersionUID = 2604426640193418012L;

    /**
     * Built once in the constructor and reused by every init call.
     */
    private final StatisticsPanel d_editor;
    /**
     * The slots are fixed: 0 is New, 1 is Rename, 2 is Delete, and updateActions and init rely on
     * these indexes.
     */
    private final Action[] d_actions;

    public StatisticsDlg(JFrame owner) {
        super(owner, Intl.intl("Edit Statistics"), true);
        d_editor = new StatisticsPanel(EltaBex.getApp().getMediator());
        d_actions = new Action[] { new NewAction(), new RenameAction<IMeasurementStat, StatisticMgr>(this, Intl.intl("statistic")), new DeleteAction() };
        // Every change in the list re-runs updateActions, so Rename and Delete follow the current
        // selection.
        getList().addListener(e -> updateActions());
    }

    private void updateActions() {
        // A selected index of -1 means no row is chosen, so Rename and Delete are disabled then,
        // and also while no manager is bound.
        boolean sel = getManager() != null && getList().getSelectedIx() > -1;
        // New only needs a bound manager, not a selection.
        d_actions[0].setEnabled(getManager() != null);
        d_actions[1].setEnabled(sel);
        d_actions[2].setEnabled(sel);
    }

    /** Binds the dialog to the model's statistics and selects the given one (null for the first). */
    public void init(StatisticMgr mgr, IMeasurementStat init) {
        ((RenameAction<IMeasurementStat, StatisticMgr>) d_actions[1]).init(mgr);
        // The RenameAction is bound to the same manager just before, so renaming works once the
        // list is shown.
        super.init(mgr, d_editor, d_actions, init);
        // Refreshes the enabled states against the manager and selection that init has just set.
        updateActions();
    }

    private class NewAction extends guiAction {
        private static final long serialVersionUID = 1L;

        NewAction() {
            super(Intl.intl("New..."));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When preSave returns false, nothing is created and the current editor state is left
            // as it is.
            if (!preSave())
                return;
            // The field starts with a name generated from the statistic names registered in the
            // domain, which is normally free.
            guiTextField name = new guiTextField(getManager().getDomain().getNames(IMeasurementStat.class).generateName());
            // a name in use is refused: FDS takes the name as the statistic's ID
            guiDialog dlg = new guiDialog(StatisticsDlg.this, Intl.intl("New Statistic"), OK | CANCEL) {
                private static final long serialVersionUID = 1L;

                @Override
                public boolean validateData(boolean showWarn, boolean allowModify) {
                    if (!super.validateData(showWarn, allowModify))
                        return false;
                    if (!getManager().getDomain().getNames(IMeasurementStat.class).isRegistered(name.getValue()))
                        return true;
                    if (showWarn)
                        showMessageBox(Intl.intl("Name already in use.") + "\n"
                            + String.format(Intl.intl("Each %s must have a unique name."), Intl.intl("statistic")));
                    return false;
                }
            };
            dlg.getDialogPane().setLayout(new GridBagLayout());
            // Only quantities whose quantityType is SOLID are offered, which matches the
            // SolidMsrStat built below.
            QuantityComboBox quantity = new QuantityComboBox(q -> q.quantityType == QuantityType.SOLID);
            GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
            gb.addRow(Intl.intl("Name:"), name);
            gb.addRow(Intl.intl("Quantity:"), quantity);
            gb.finalizeRows();
            dlg.pack();
            // If the user cancels or leaves the quantity empty, nothing is added, even when the
            // name was valid.
            if (dlg.doModal() != OK || quantity.getSelectedItem() == null)
                return;
            // The name is read again here, after validation, so the statistic gets the text the
            // user confirmed.
            addNew(new SolidMsrStat(name.getValue(), quantity.getSelectedItem()), Intl.intl("New Statistic"));
        }
    }
}
