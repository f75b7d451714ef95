/*
 * Edits the initial-environment settings of one or more InitRegion objects at once: an optional
 * temperature, an optional density, and per-species fractions entered as either mass or volume
 * fractions. load reads each property across the whole collection through Composite.getProperty,
 * and shows a third checkbox state or clears the radio group when the objects disagree. save
 * writes back only what is left in a definite state, so mixed values survive an edit untouched.
 * The species table, load, save and validateData all index rows by the order of d_specs, so the
 * table rows and that cache must stay aligned.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.geom.InitRegion;
import eltabex.gui.PyroGuiUtil;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.SortCache;

public class InitEditor implements ModelObjectDialog.IEditor<InitRegion> {
    private static final String MASS_FRAC_TITLE = Intl.intl("Mass Fraction");
    private static final String VOL_FRAC_TITLE = Intl.intl("Volume Fraction");
    private final PyroMod d_domain;
    private final guiMultiStateCheckBox d_tempCB;
    private final ValueField<UnitDouble> d_tempFld;
    private final guiMultiStateCheckBox d_densityCB;
    private final ValueField<UnitDouble> d_densityFld;
    private final guiRadioButton d_massFracRB;
    private final guiRadioButton d_volFracRB;
    private final guiButtonGroup d_specFracGroup;
    private final guiTable d_specTbl;
    /**
     * Name-sorted snapshot of every species in the domain's flattened list, taken once at
     * construction; row m of d_specTbl always describes d_specs.get(m).
     */
    private final SortCache<ExSpec> d_specs;

    public InitEditor(PyroMod domain) {
        d_domain = domain;
        d_tempCB = new guiMultiStateCheckBox(Intl.intl("Temperature:"));
        d_tempFld = ValueFields.udFld(UnitSystem.getSource(1));
        // Null is allowed so that load can blank the field when the selected regions hold
        // different temperatures.
        d_tempFld.setNullAllowed(true);
        d_tempCB.addActionListener(e -> d_tempFld.requestFocusInWindow());
        LinkStatus.link(d_tempCB, new Component[] { d_tempFld });

        d_densityCB = new guiMultiStateCheckBox(Intl.intl("Density:"));
        d_densityFld = ValueFields.udFld(UnitSystem.getSource(4));
        d_densityCB.addActionListener(e -> d_densityFld.requestFocusInWindow());
        d_densityFld.setNullAllowed(true);
        LinkStatus.link(d_densityCB, new Component[] { d_densityFld });

        // Built before the table because prepareSpecTbl needs the species count for its rows and
        // the sorted names for column 0.
        d_specs = sortSpecs(domain);
        d_specTbl = prepareSpecTbl(d_specs);

        d_massFracRB = new guiRadioButton(Intl.intl("Species as Mass Fraction"));
        d_volFracRB = new guiRadioButton(Intl.intl("Species as Volume Fraction"));
        d_specFracGroup = new guiButtonGroup(d_massFracRB, d_volFracRB);

        // Runs whenever either radio button changes and only relabels column 1 with the current
        // unit system's fraction unit; values already typed are not converted. If neither button
        // is selected the header becomes empty. It also re-enables the table, undoing the disable
        // that loadExSpec applies when the fraction type is mixed, and updateUI forces the new
        // header text to repaint.
        ItemListener tableUpdater = e -> {
            String newHeader = "";
            UnitSystem us = EltaBex.getApp().getUnitSystem();
            if (d_massFracRB.isSelected()) {
                newHeader = MASS_FRAC_TITLE + " (" + us.getMassFractionUnit().toString() + ")"; //$NON-NLS-1$ $NON-NLS-2$
            }
            if (d_volFracRB.isSelected()) {
                newHeader = VOL_FRAC_TITLE + " (" + us.getVolumeFractionUnit().toString() + ")"; //$NON-NLS-1$ $NON-NLS-2$
            }
            d_specTbl.getColumnModel().getColumn(1).setHeaderValue(newHeader);
            d_specTbl.setEnabled(true);
            d_specTbl.updateUI();
        };
        // Selected before the listeners are attached, so the updater does not fire here; the
        // initial "Mass Fraction" header comes from prepareSpecTbl instead.
        d_massFracRB.setSelected(true);
        d_massFracRB.addItemListener(tableUpdater);
        d_volFracRB.addItemListener(tableUpdater);
    }

    @Override
    public boolean isControllable(InitRegion obj) {
        return obj.isControllable();
    }

    private SortCache<ExSpec> sortSpecs(PyroMod domain) {
        ExSpecList exSpecs = domain.getExSpecList();
        return new SortCache<ExSpec>(exSpecs.flatten(), new NamedSorter());
    }

    /**
     * Builds a two-column table with one row per species: a read-only name in column 0 and an
     * editable Double fraction in column 1. The column 1 header starts in mass-fraction form to
     * match the default radio selection.
     */
    private static guiTable prepareSpecTbl(SortCache<ExSpec> specs) {
        UnitSystem us = EltaBex.getApp().getUnitSystem();
        guiTable specTbl = guiTableUtil.fixedColumnTable(
                new String[] { Intl.intl("Species"), String.format(Intl.intl("Mass Fraction (%s)"), us.getMassFractionUnit()) }, //$NON-NLS-1$ $NON-NLS-2$
                new Class[] { String.class, Double.class }, specs.size(), specs.size(), 0);

        for (int m = 0; m < specs.size(); ++m) {
            specTbl.setValueAt(specs.get(m).getName(), m, 0);
        }
        specTbl.setColumnEditable(0, false);
        return specTbl;
    }

    @Override
    public String getDialogTitle() {
        return Intl.intl("Initial Region Properties");
    }

    @Override
    public Class<InitRegion> getType() {
        return InitRegion.class;
    }

    @Override
    public List<Pair<String, guiPanel>> getExtraTabs() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void add(ModelObjectDialog dlg, GridBagHelper gb) {
        add(gb);
    }

    /**
     * adds the editor panel to a grid bag helper
     * 
     * @param gb
     */
    public void add(GridBagHelper gb) {
        TitleSeparator title = new TitleSeparator(Intl.intl("Initial Environment Properties"));
        JScrollPane specSP = new JScrollPane(d_specTbl);
        // The scroll pane takes its preferred width from the auto-sized columns, with a fixed
        // height of 100.
        int width = d_specTbl.autoSizeColumns();
        specSP.setPreferredSize(new Dimension(width, 100));

        gb.addFilledRow(title);
        gb.indent();
        gb.addRow(d_tempCB, d_tempFld);
        gb.addRow(d_densityCB, d_densityFld);
        gb.addRow(d_massFracRB);
        gb.addRow(d_volFracRB);
        gb.addFilledRow(specSP);
    }

    @Override
    public boolean validateData(Component parent, boolean showWarn, boolean allowModify) {
        for (int m = 0; m < d_specs.size(); ++m) {
            ExSpec spec = d_specs.get(m);
            if (ExSpecList.Predefined.AIR.spec.equals(spec)) {
                Double dv = (Double) d_specTbl.getValueAt(m, 1);
                if (dv != null && dv.doubleValue() != 0.0) {
                    guiLabel bgMsg = new guiLabel(PyroGuiUtil.encodeToHtmlLabel(Intl
                            .intl("AIR is usually the background species and should be set to 0. It will\nautomatically account for any unspecified mass fraction. If you have\ndefined a custom background species other than AIR, click OK to ignore\nthis warning."))); //$NON-NLS-1$ $NON-NLS-2$
                    int option = JOptionPane.showConfirmDialog(parent, bgMsg, Intl.intl("Warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$ $NON-NLS-2$
                    if (option != JOptionPane.OK_OPTION)
                        return false;
                }
            }
        }
        return true;
    }

    @Override
    public void load(PyroMod domain, Collection<? extends InitRegion> objs) {
        // When no selected region has its own temperature, the field shows the ambient temperature
        // from the simulation environment. Density has no such fallback, so its field is left
        // empty.
        SimParams.Environment env = domain.getSimParams().getEnvironment();
        loadCB(d_tempCB, d_tempFld, env.getAmbTemp(), InitRegion.tempProp, objs);
        loadCB(d_densityCB, d_densityFld, null, InitRegion.densityProp, objs);
        loadExSpec(InitRegion.specTypeProp, objs);
    }

    /**
     * loads data into a CB/value field pair
     * 
     * @param cb
     *            the CB
     * @param fld
     *            the value fld
     * @param defVal
     *            the default value if prop returns null
     * @param prop
     *            the prop to load from
     * @param objs
     *            the objects
     */
    private static void loadCB(guiMultiStateCheckBox cb, ValueField<UnitDouble> fld, UnitDouble defVal, Composite.IObjectProp<InitRegion, UnitDouble> prop,
            Collection<? extends InitRegion> objs) {
        // There are three outcomes. If the objects disagree, the checkbox goes to state 2 and the
        // field is emptied. If none of them sets the property, the box is unchecked and the field
        // shows defVal. If all share one value, the box is checked and that value is shown.
        Object val = Composite.getProperty(prop, objs);
        if (val == Composite.NON_UNIFORM) {
            cb.setState(2);
            fld.setValue(null);
        } else if (val == null) {
            cb.setSelected(false);
            fld.setValue(defVal);
        } else {
            cb.setSelected(true);
            fld.setValue((UnitDouble) val);
        }
    }

    /**
     * loads the spec fraction type and the species fractions
     * 
     * @param typeProp
     *            the property to load from
     * @param objs
     *            the objects to load from
     */
    private void loadExSpec(Composite.IObjectProp<InitRegion, InitRegion.SpecFractionType> typeProp, Collection<? extends InitRegion> objs) {

        Object typeVal = Composite.getProperty(typeProp, objs);
        Unit unit = null;
        // With mixed fraction types, neither button is selected and the table is disabled with its
        // old cell values left in place. saveExSpec then writes nothing, because no button is
        // selected.
        if (typeVal == Composite.NON_UNIFORM) {
            d_specFracGroup.clearSelection();
            d_specTbl.setEnabled(false);
            return;
        } else if (typeVal.equals(InitRegion.SpecFractionType.MASS_FRACTION)) {
            d_massFracRB.setSelected(true);
            unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
        } else if (typeVal.equals(InitRegion.SpecFractionType.VOLUME_FRACTION)) {
            d_volFracRB.setSelected(true);
            unit = EltaBex.getApp().getUnitSystem().getVolumeFractionUnit();
        }

        // unit stays null for any type other than the two handled constants, which leaves column 1
        // unchanged.
        if (unit != null) {
            // One SpecFracProp instance is reused, with currSpec changed before each read so that
            // the same property object targets each species in turn.
            InitRegion.SpecFracProp prop = new InitRegion.SpecFracProp();
            for (int m = 0; m < d_specs.size(); ++m) {
                ExSpec spec = d_specs.get(m);
                prop.currSpec = spec;
                Object val = Composite.getProperty(prop, objs);

                // A species whose fraction differs across the regions shows an empty cell.
                // Otherwise the shared value is converted into the unit matching the selected
                // fraction type before display.
                if (val == Composite.NON_UNIFORM) {
                    val = null;
                } else {
                    val = ((UnitDouble) val).getValue(unit);
                }
                d_specTbl.setValueAt(val, m, 1);
            }
        }
    }

    @Override
    public void save(PyroMod domain, Collection<? extends InitRegion> objs) {
        saveCB(d_tempCB, d_tempFld, InitRegion.tempProp, objs);
        saveCB(d_densityCB, d_densityFld, InitRegion.densityProp, objs);
        saveExSpec(InitRegion.specTypeProp, objs);
    }

    /**
     * saves data from a CB/value field pair
     * 
     * @param cb
     *            the CB
     * @param fld
     *            the value fld
     * @param prop
     *            the prop to save to
     * @param objs
     *            the objects
     */
    private static void saveCB(guiMultiStateCheckBox cb, ValueField<UnitDouble> fld, Composite.IObjectProp<InitRegion, UnitDouble> prop,
            Collection<? extends InitRegion> objs) {
        // State 2 means the loaded values were mixed, and each object keeps its own. Unchecked
        // clears the property to null on all objects. Checked with an empty field writes nothing,
        // so existing values remain.
        if (cb.getState() == 2) {
            // non-uniform state: leave the objects unchanged
        } else if (cb.isSelected() == false) {
            Composite.setProperty(prop, null, objs);
        } else {
            if (fld.getValue() != null) {
                Composite.setProperty(prop, fld.getValue(), objs);
            }
        }
    }

    /**
     * saves the spec fraction type and the species fractions
     * 
     * @param typeProp
     *            the property to save
     * @param objs
     *            the objects to save
     */
    private void saveExSpec(Composite.IObjectProp<InitRegion, InitRegion.SpecFractionType> typeProp, Collection<? extends InitRegion> objs) {
        // The fraction type is written for all objects, then each non-empty cell is written. An
        // empty cell (for example one left blank because the values were mixed) leaves that
        // species' fraction untouched on every object. A typed 0.5 is stored as a UnitDouble of
        // 0.5 in the selected fraction unit.
        Unit unit = null;
        InitRegion.SpecFractionType type = null;

        if (d_massFracRB.isSelected() || d_volFracRB.isSelected()) {

            if (d_massFracRB.isSelected()) {
                unit = EltaBex.getApp().getUnitSystem().getMassFractionUnit();
                type = InitRegion.SpecFractionType.MASS_FRACTION;
            } else if (d_volFracRB.isSelected()) {
                unit = EltaBex.getApp().getUnitSystem().getVolumeFractionUnit();
                type = InitRegion.SpecFractionType.VOLUME_FRACTION;
            }

            if (unit != null && type != null) {
                Composite.setProperty(typeProp, type, objs);
                InitRegion.SpecFracProp prop = new InitRegion.SpecFracProp();
                for (int m = 0; m < d_specs.size(); ++m) {
                    ExSpec spec = d_specs.get(m);
                    prop.currSpec = spec;
                    Double dv = (Double) d_specTbl.getValueAt(m, 1);
                    if (dv != null) {
                        UnitDouble ud = new UnitDouble(dv, unit);
                        Composite.setProperty(prop, ud, objs);
                    }
                }
            }
        }
    }
}
