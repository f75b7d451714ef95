/*
 * Modal OK/Cancel dialog that edits one surface layer's components as table rows of material and
 * mass fraction. Rows are loaded from the given components and edited through a material combo box
 * and add/remove buttons. validateData checks them, and getSurfComponent reads them back, relying
 * on that check having passed.
 */
package eltabex.gui.boundcond;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfComposition;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * Edits the materials of one layer of a layered surface: each material with
 * its mass fraction; the fractions must add up to 1.
 */
public class SurfacePanelEditCompDlg extends guiDialog {
    private static final long serialVersionUID = 8822573404925916271L;

    /**
     * Allowed gap between the sum of the fractions and 1. For example, a total of 0.9999995 passes
     * but 0.999 does not, and 0.3 + 0.7 passes despite floating-point rounding.
     */
    private static final double TOL = 1e-6;

    private final DefaultTableModel d_model = new DefaultTableModel(
            new Object[] { Intl.intl("Material"), Intl.intl("Mass Fraction") }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public Class<?> getColumnClass(int col) {
            // Declaring the fraction column as Double makes JTable edit it as a number; the
            // material column is edited through the combo box.
            return col == 1 ? Double.class : Object.class;
        }
    };
    private final JTable d_table = new JTable(d_model);

    public SurfacePanelEditCompDlg(Collection<SurfComposition.SurfLayer.SurfComponent> comps, MaterialManager matMgr) {
        super(EltaBex.getApp().getActiveFrame(), Intl.intl("Edit Layer Materials"), OK | CANCEL);
        // The combo lists the manager's materials at construction time, so materials added later
        // are not offered.
        JComboBox<Material> matCombo = new JComboBox<>();
        for (Material m : matMgr.flatten())
            matCombo.addItem(m);
        d_table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(matCombo));
        // A null collection gives an empty table, which validateData rejects until a row is added.
        if (comps != null)
            for (SurfComposition.SurfLayer.SurfComponent c : comps)
                d_model.addRow(new Object[] { c.d_material, c.d_massFraction });

        JButton add = new JButton(Intl.intl("Add"));
        // A new row takes the first material, if there is one, and a fraction of 1.0 when it is
        // the first row, otherwise 0.0. A one-material layer is thus valid at once.
        add.addActionListener(e -> d_model.addRow(new Object[] { matCombo.getItemCount() > 0 ? matCombo.getItemAt(0) : null,
                d_model.getRowCount() == 0 ? 1.0 : 0.0 }));
        JButton remove = new JButton(Intl.intl("Remove"));
        remove.addActionListener(e -> {
            int row = d_table.getSelectedRow();
            if (row > -1)
                d_model.removeRow(row);
        });
        guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT));
        btns.add(add);
        btns.add(remove);
        JScrollPane scroll = new JScrollPane(d_table);
        scroll.setPreferredSize(new Dimension(320, 160));
        getDialogPane().setLayout(new BorderLayout());
        getDialogPane().add(scroll, BorderLayout.CENTER);
        getDialogPane().add(btns, BorderLayout.SOUTH);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Commits a cell that is still being edited, so a typed but unconfirmed value is counted.
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        double sum = 0;
        for (int row = 0; row < d_model.getRowCount(); ++row) {
            Object mat = d_model.getValueAt(row, 0), frac = d_model.getValueAt(row, 1);
            // A row missing a material or a numeric fraction, or with a negative fraction, fails
            // the whole check; the message numbers rows from 1.
            if (!(mat instanceof Material) || !(frac instanceof Number) || ((Number) frac).doubleValue() < 0) {
                if (showWarn)
                    showInvalidEntryMessage(this, String.format(Intl.intl("Row %d needs a material and a mass fraction of at least 0."), row + 1));
                return false;
            }
            sum += ((Number) frac).doubleValue();
        }
        // An empty table fails too. For example, fractions 0.5 and 0.4 sum to 0.9 and are
        // rejected.
        if (d_model.getRowCount() == 0 || Math.abs(sum - 1.0) > TOL) {
            if (showWarn)
                showInvalidEntryMessage(this, Intl.intl("The mass fractions must add up to 1."));
            return false;
        }
        return super.validateData(showWarn, allowModify);
    }

    /** @return the layer's materials with their mass fractions */
    public Collection<SurfComposition.SurfLayer.SurfComponent> getSurfComponent() {
        // Casts without checks, so call this only after validateData has returned true; an unset
        // material or fraction would throw.
        List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<>();
        for (int row = 0; row < d_model.getRowCount(); ++row)
            comps.add(new SurfComposition.SurfLayer.SurfComponent(((Number) d_model.getValueAt(row, 1)).doubleValue(),
                    (Material) d_model.getValueAt(row, 0)));
        return comps;
    }
}
