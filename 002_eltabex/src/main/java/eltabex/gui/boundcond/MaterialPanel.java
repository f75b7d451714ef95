/*
 * Editor panel for one material, plus a nested panel for reaction byproducts that the reaction
 * dialog shows. init copies a Material into the fields and into a working list of reactions, and
 * remembers the loaded thermal properties. commit builds new ThermalProps and SolidPyrolysis from
 * the fields and applies them in one task run by the application's task manager under the name
 * Edit Material. The conductivity and specific heat fields are enabled only for constant values;
 * for disabled ones, commit takes the remembered loaded values instead.
 */
package eltabex.gui.boundcond;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.IEditor;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;

/**
 * Edits a solid material (MATL): its description, its thermal properties and
 * its pyrolysis reactions, each edited in a {@link SolidPyrolysisReacDlg}.
 * Conductivity and specific heat given as ramps are kept as they are.
 */
public class MaterialPanel extends guiPanel implements IEditor<Material> {
    private static final long serialVersionUID = -4932750431958208186L;

    /** The material type labels (the names of NewMaterialDlg's type prototypes). */
    public static final String SOLID = Intl.intl("Solid");
    public static final String LIQUID = Intl.intl("Liquid");

    private final guiTextField d_fyi = new guiTextField();
    private final ValueField<UnitDouble> d_density;
    private final ValueField<UnitDouble> d_conductivity;
    private final ValueField<UnitDouble> d_specHeat;
    private final ValueField<Double> d_emissivity;
    private final ValueField<UnitDouble> d_absorption;
    private final ValueField<UnitDouble> d_heatOfComb;
    /**
     * Working copy of the reactions. Edits change only this list, and the material changes only at
     * commit.
     */
    private final DefaultListModel<SolidReaction> d_reacs = new DefaultListModel<>();
    private final JList<SolidReaction> d_reacList = new JList<>(d_reacs);
    private final ByproductsPanel d_byproducts = new ByproductsPanel();
    /**
     * The material last passed to init. It is handed to the byproducts editor so that it is left
     * out of its own residue choices.
     */
    private Material d_mat;
    /**
     * Thermal properties as loaded. commit reuses their conductivity and specific heat when those
     * fields are disabled, and a null here lets a material without thermal properties keep having
     * none.
     */
    private ThermalProps d_loadedThermal;

    public MaterialPanel(guiDialog parent) {
        super(new GridBagLayout());
        d_density = ValueFields.udFld(UnitSystem.getSource(4));
        d_conductivity = ValueFields.udFld(UnitSystem.getSource(19));
        d_specHeat = ValueFields.udFld(UnitSystem.getSource(11));
        d_emissivity = ValueFields.doubleFld();
        d_absorption = ValueFields.udFld(UnitSystem.getSource(52));
        d_heatOfComb = ValueFields.udFld(UnitSystem.getSource(48));
        // Heat of combustion may be left empty; the field value goes into SolidPyrolysis as it is.
        d_heatOfComb.setNullAllowed(true);

        JButton add = new JButton(Intl.intl("Add..."));
        add.addActionListener(e -> editReaction(-1));
        JButton edit = new JButton(Intl.intl("Edit..."));
        // With no selection the index is -1, so Edit then behaves like Add.
        edit.addActionListener(e -> editReaction(d_reacList.getSelectedIndex()));
        JButton remove = new JButton(Intl.intl("Remove"));
        remove.addActionListener(e -> {
            int ix = d_reacList.getSelectedIndex();
            if (ix > -1) {
                d_reacs.remove(ix);
                setModified(true);
            }
        });
        d_reacList.setCellRenderer(new eltabex.gui.MappedListCellRenderer<SolidReaction>(
                r -> String.format(Intl.intl("Reaction %d"), d_reacs.indexOf(r) + 1)));
        JScrollPane reacScroll = new JScrollPane(d_reacList);
        reacScroll.setPreferredSize(new Dimension(200, 100));
        guiPanel reacBtns = new guiPanel(new FlowLayout(FlowLayout.LEFT));
        reacBtns.add(add);
        reacBtns.add(edit);
        reacBtns.add(remove);

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(Intl.intl("Description:"), d_fyi, 1.0);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Thermal Properties")));
        gb.addRow(Intl.intl("Density:"), d_density);
        gb.addRow(Intl.intl("Conductivity:"), d_conductivity);
        gb.addRow(Intl.intl("Specific Heat:"), d_specHeat);
        gb.addRow(Intl.intl("Emissivity:"), d_emissivity);
        gb.addRow(Intl.intl("Absorption Coefficient:"), d_absorption);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Pyrolysis")));
        gb.addRow(Intl.intl("Heat of Combustion:"), d_heatOfComb);
        gb.addFilledRow(reacScroll);
        gb.addFilledRow(reacBtns);
        gb.finalizeRows();
    }

    /** Edits the reaction at the index, or adds a new one for -1. */
    private void editReaction(int ix) {
        // An index of -1 means a new reaction: no rate is loaded and the byproducts start empty.
        SolidReaction reac = ix > -1 ? d_reacs.get(ix) : null;
        SolidPyrolysisReacDlg dlg = new SolidPyrolysisReacDlg(
                ix > -1 ? Intl.intl("Edit Reaction") : Intl.intl("New Reaction"), d_byproducts);
        if (reac != null)
            dlg.loadRate(reac.d_rate);
        dlg.loadByproducts(reac != null ? reac.d_byproducts : new ReacByproducts(), d_mat);
        if (dlg.doModal() != guiDialog.OK)
            return;
        // A new SolidReaction replaces the old one rather than changing it in place. Cancelling
        // therefore leaves the list untouched, and the material itself changes only at commit.
        SolidReaction result = new SolidReaction(dlg.saveRate(), dlg.saveByproducts());
        if (ix > -1)
            d_reacs.set(ix, result);
        else
            d_reacs.addElement(result);
        setModified(true);
    }

    /**
     * Fills a field from a heat-based value. A Constant shows its value and stays editable. A null
     * value leaves the field empty but editable. Any other kind empties and disables the field, so
     * commit keeps the loaded value.
     */
    private static void setConst(ValueField<UnitDouble> fld, IHeatBasedValue val) {
        boolean constant = val instanceof IHeatBasedValue.Constant;
        fld.setValue(constant ? ((IHeatBasedValue.Constant) val).value : null);
        fld.setEnabled(constant || val == null);
    }

    @Override
    public void init(Material mat) {
        d_mat = mat;
        // With a null material the panel is disabled and only the reaction list is cleared; the
        // other fields keep what they showed before.
        setEnabled(mat != null);
        d_reacs.clear();
        if (mat != null) {
            d_fyi.setText(mat.getFYI());
            ThermalProps tp = mat.getThermalProps();
            // Remembered for commit, which falls back on its non-constant conductivity and
            // specific heat.
            d_loadedThermal = tp;
            if (tp != null) {
                d_density.setValue(tp.d_density);
                setConst(d_conductivity, tp.d_conductivity);
                setConst(d_specHeat, tp.d_specificHeat);
                d_emissivity.setValue(tp.d_emissivity);
                d_absorption.setValue(tp.d_absorptionCoeff);
            } else {
                // no thermal properties: none of the previous material's values stay
                d_density.setValue(null);
                setConst(d_conductivity, null);
                setConst(d_specHeat, null);
                d_emissivity.setValue(null);
                d_absorption.setValue(null);
            }
            // Reset first, so a material whose pyrolysis is not a SolidPyrolysis shows an empty
            // heat of combustion and no reactions.
            d_heatOfComb.setValue(null);
            if (mat.getPyrolysis() instanceof SolidPyrolysis) {
                SolidPyrolysis pyro = (SolidPyrolysis) mat.getPyrolysis();
                d_heatOfComb.setValue(pyro.d_heatOfCombustion);
                for (SolidReaction r : pyro.getReactions())
                    d_reacs.addElement(r);
            }
        }
        setModified(false);
    }

    @Override
    public Material commit(Material mat) {
        // Field values are read here and captured in final locals, so the task only applies values
        // that are already built.
        final String fyi = d_fyi.getText();
        // a material without thermal properties keeps none while its fields are left empty
        final ThermalProps tp = d_loadedThermal == null && d_density.getValue() == null ? null : new ThermalProps(
                d_conductivity.isEnabled() ? new IHeatBasedValue.Constant(d_conductivity.getValue()) : d_loadedThermal.d_conductivity,
                d_density.getValue(),
                d_specHeat.isEnabled() ? new IHeatBasedValue.Constant(d_specHeat.getValue()) : d_loadedThermal.d_specificHeat,
                d_emissivity.getValue(), d_absorption.getValue());
        // Copied into a plain list, so the pyrolysis does not share the panel's list model.
        List<SolidReaction> reacs = new ArrayList<>();
        for (int m = 0; m < d_reacs.size(); ++m)
            reacs.add(d_reacs.get(m));
        // a pyrolysis of another kind is not edited here and is kept as it is
        final SolidPyrolysis pyro = mat.getPyrolysis() == null || mat.getPyrolysis() instanceof SolidPyrolysis
                ? new SolidPyrolysis(d_heatOfComb.getValue(), reacs) : null;
        // The three setters run together in one task named Edit Material, rather than as separate
        // changes.
        EltaBex.getApp().getMediator().getTaskManager().exec(new AOneTimeTask() {
            @Override
            public void run() {
                mat.setFYI(fyi);
                mat.setThermalProps(tp);
                // Null when the material's pyrolysis is another kind, which then stays untouched.
                if (pyro != null)
                    mat.setPyrolysis(pyro);
            }
        }, Intl.intl("Edit Material"));
        setModified(false);
        return mat;
    }

    @Override
    public guiPanel getEditorPanel() { return this; }

    /**
     * The byproducts of a pyrolysis reaction: residue materials and gas species
     * with their yields, and the heat of reaction.
     */
    public static class ByproductsPanel extends guiPanel {
        private static final long serialVersionUID = 3017553271183431102L;

        private final DefaultTableModel d_model = new DefaultTableModel(
                new Object[] { Intl.intl("Residue (Material or Species)"), Intl.intl("Yield") }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int col) {
                // The yield column is declared Double so the table edits it as a number; the
                // residue column takes materials and species alike.
                return col == 1 ? Double.class : Object.class;
            }
        };
        private final JTable d_table = new JTable(d_model);
        /**
         * Holds both Material and ExSpec items, so a row's residue can be either kind. loadData
         * refills it on every call.
         */
        private final JComboBox<Object> d_residueCombo = new JComboBox<>();
        private final ValueField<UnitDouble> d_heat = ValueFields.udFld(UnitSystem.getSource(48));

        public ByproductsPanel() {
            super(new BorderLayout());
            d_heat.setNullAllowed(true);
            d_table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(d_residueCombo));
            JButton add = new JButton(Intl.intl("Add"));
            // A new row starts with no residue and a yield of 1.0; saveData skips it until a
            // residue is chosen.
            add.addActionListener(e -> d_model.addRow(new Object[] { null, 1.0 }));
            JButton remove = new JButton(Intl.intl("Remove"));
            remove.addActionListener(e -> {
                int row = d_table.getSelectedRow();
                if (row > -1)
                    d_model.removeRow(row);
            });
            JScrollPane scroll = new JScrollPane(d_table);
            scroll.setPreferredSize(new Dimension(360, 150));
            guiPanel south = new guiPanel(new FlowLayout(FlowLayout.LEFT));
            south.add(add);
            south.add(remove);
            south.add(new javax.swing.JLabel(Intl.intl("Heat of Reaction:")));
            south.add(d_heat);
            add(scroll, BorderLayout.CENTER);
            add(south, BorderLayout.SOUTH);
        }

        /** Shows the byproducts; the current material itself is not offered as a residue. */
        public void loadData(ReacByproducts rb, Material currentMat) {
            // Choices come from the whole model on each call, so materials or species added since
            // the last call appear.
            PyroMod mod = EltaBex.getApp().getMediator();
            d_residueCombo.removeAllItems();
            for (Material m : mod.getMaterialMgr().flatten())
                if (m != currentMat)
                    d_residueCombo.addItem(m);
            for (ExSpec s : mod.getExSpecList().flatten())
                d_residueCombo.addItem(s);
            // Materials are listed first, then species. Each list is paired by index with its
            // yields, so each pair of lists must have equal lengths.
            d_model.setRowCount(0);
            List<Material> mats = rb.getMaterials();
            List<Double> nuMats = rb.getNuMaterials();
            for (int i = 0; i < mats.size(); ++i)
                d_model.addRow(new Object[] { mats.get(i), nuMats.get(i) });
            List<ExSpec> specs = rb.getSpecies();
            List<Double> nuSpecs = rb.getNuSpecies();
            for (int i = 0; i < specs.size(); ++i)
                d_model.addRow(new Object[] { specs.get(i), nuSpecs.get(i) });
            d_heat.setValue(rb.d_heat);
        }

        public ReacByproducts saveData() {
            // Commits a cell that is still being edited, so its value is read.
            if (d_table.isEditing())
                d_table.getCellEditor().stopCellEditing();
            List<Double> nuMat = new ArrayList<>(), nuSpec = new ArrayList<>();
            List<Material> mats = new ArrayList<>();
            List<ExSpec> specs = new ArrayList<>();
            for (int row = 0; row < d_model.getRowCount(); ++row) {
                Object res = d_model.getValueAt(row, 0);
                Object nu = d_model.getValueAt(row, 1);
                // Rows with no residue or a non-numeric yield are dropped without a message rather
                // than rejected.
                if (res == null || !(nu instanceof Number))
                    continue;
                // Rows are split by type back into separate material and species lists, each with
                // its yields in row order. For example, rows (material M, 0.2) and (species S,
                // 0.8) give one material yield of 0.2 and one species yield of 0.8.
                if (res instanceof Material) {
                    mats.add((Material) res);
                    nuMat.add(((Number) nu).doubleValue());
                } else if (res instanceof ExSpec) {
                    specs.add((ExSpec) res);
                    nuSpec.add(((Number) nu).doubleValue());
                }
            }
            return new ReacByproducts(nuMat, mats, nuSpec, specs, d_heat.getValue());
        }
    }
}
