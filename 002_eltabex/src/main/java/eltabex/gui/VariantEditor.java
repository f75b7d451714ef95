/*
 * Builds the three widgets that edit a Variant: a label, a combo listing the kinds the profile
 * offers, and a CardLayout panel showing an empty card, a constant value field or a ramp-edit
 * button for the chosen kind. init puts a Variant into the widgets and getValue builds one from
 * whichever kind is selected. The ramp is held in d_ramp and changes only through the ramp dialog.
 * Switching kinds or changing the ramp marks the editor panel as modified, and init clears that
 * mark. validateData checks the constant field only when the constant kind is selected.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.FractionalRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Edits a value that may be the default, a constant or a ramp, as its
 * {@link VariantProfile} allows: a label, a combo of the allowed kinds, and the
 * editor of the chosen kind (nothing for the default, a value field for a
 * constant, a button opening the ramp table for a ramp).
 */
public class VariantEditor {
    private static final String CARD_NONE = "none";
    private static final String CARD_CONST = "const";
    private static final String CARD_RAMP = "ramp";

    /**
     * The profile's options in the order the profile gives them; the combo lists them in this
     * order, and a null value in init selects the first one.
     */
    private final List<Object> d_options;
    private final String d_rampDesc;
    private final guiLabel d_label;
    private final guiComboBox<Object> d_combo;
    private final guiPanel d_editor;
    private final CardLayout d_cards = new CardLayout();
    private final ValueField<UnitDouble> d_constFld;
    private final JButton d_rampBtn;
    /**
     * The ramp shown by the ramp card, or null when no ramp has been loaded or edited yet.
     */
    private Ramp d_ramp;

    /**
     * @param label     the label in front of the editor
     * @param rampDesc  the name of the ramp's values in the ramp table
     */
    public VariantEditor(String label, String rampDesc, VariantProfile profile) {
        // The ramp table names its values after rampDesc here, and the constant may be left blank.
        this(label, rampDesc, profile, true);
    }

    public VariantEditor(String label, VariantProfile profile, boolean nullAllowed) {
        // With no separate description, the label text also names the values in the ramp table.
        this(label, label, profile, nullAllowed);
    }

    /**
     * @param nullAllowed  whether the constant may be left blank
     */
    public VariantEditor(String label, String rampDesc, VariantProfile profile, boolean nullAllowed) {
        d_options = profile.getOptions();
        d_rampDesc = rampDesc;
        d_label = new guiLabel(label + ":");
        d_combo = new guiComboBox<>(d_options.toArray());
        // Each entry is drawn with its toString text, and a null entry as an empty string.
        d_combo.setRenderer(new MappedListCellRenderer<Object>(o -> o == null ? "" : optionName(o)));

        ConstProfile constProf = find(ConstProfile.class);
        // The constant field uses the unit type of the profile's ConstProfile; a profile without
        // one gets the unit source for type 0.
        d_constFld = constProf != null ? ValueFields.udFld(UnitSystem.getSource(constProf.getUnitType()))
                : ValueFields.udFld(UnitSystem.getSource(0));
        d_constFld.setNullAllowed(nullAllowed);
        d_rampBtn = new JButton(Intl.intl("Edit Values") + "...");
        d_rampBtn.addActionListener(e -> editRamp());

        // All three cards always exist, so choosing any option only switches the visible card.
        d_editor = new guiPanel(d_cards);
        d_editor.add(new guiPanel(), CARD_NONE);
        d_editor.add(d_constFld, CARD_CONST);
        d_editor.add(d_rampBtn, CARD_RAMP);
        // The listener shows the card for each new choice, so what the panel shows always follows
        // the combo.
        d_combo.addItemListener(e -> showCard());
        // Calling init(null) sets up the first option and the constant field's default, so a new
        // editor starts from the same state as one cleared later.
        init(null);
    }

    private static String optionName(Object option) {
        return option.toString();
    }

    @SuppressWarnings("unchecked")
    private <P> P find(Class<P> type) {
        for (Object o : d_options)
            if (type.isInstance(o))
                return (P) o;
        return null;
    }

    private boolean isRampOption(Object o) {
        return o instanceof DefRampProfile || o instanceof FractionalRampProfile;
    }

    private int rampUnitType() {
        for (Object o : d_options) {
            if (o instanceof DefRampProfile)
                return ((DefRampProfile) o).getUnitType();
            if (o instanceof FractionalRampProfile)
                return ((FractionalRampProfile) o).getUnitType();
        }
        // Without a ramp option the ramp gets a fixed fallback unit type; getValue and editRamp
        // still need one to build an empty ramp.
        return 28;
    }

    /** The inputs the ramp kind offers; the first is a new ramp's. */
    private List<IRampInput> rampInputs() {
        for (Object o : d_options) {
            if (o instanceof DefRampProfile)
                return VariantProfile.getRampInputs(((DefRampProfile) o).getInputs());
            if (o instanceof FractionalRampProfile)
                return VariantProfile.getRampInputs(((FractionalRampProfile) o).getInputs());
        }
        // Without a ramp option, time is the only input offered.
        return Collections.singletonList(RampInputs.TIME);
    }

    private void showCard() {
        Object sel = d_combo.getSelectedItem();
        // ConstProfile shows the value field and either ramp profile shows the button; every other
        // option, including DefaultProfile and null, shows the empty card.
        d_cards.show(d_editor, sel instanceof ConstProfile ? CARD_CONST : isRampOption(sel) ? CARD_RAMP : CARD_NONE);
        // Every switch of kind counts as an edit; init clears this mark after its own switch.
        d_editor.setModified(true);
    }

    private void editRamp() {
        // With no ramp yet, the dialog opens on an empty ramp built from the first offered input
        // and the ramp unit type.
        Ramp ramp = d_ramp != null ? d_ramp : new Ramp(Collections.emptyList(), rampInputs().get(0), rampUnitType());
        RampFuncDlg dlg = new RampFuncDlg(ramp.getDefaultInput(), ramp.getFUnitType(), d_rampDesc, rampInputs());
        dlg.loadData(ramp);
        if (dlg.doModal() == guiDialog.OK) {
            Ramp newRamp = dlg.getRamp();
            // The edited ramp is kept and marked modified only when it differs from the current
            // one; cancelling or confirming without a change leaves both untouched.
            if (!theUtil.equal(d_ramp, newRamp)) {
                d_ramp = newRamp;
                d_editor.setModified(true);
            }
        }
    }

    /** Shows the value: its kind in the combo and its constant or ramp in the editor; null shows the first kind. */
    public void init(Variant value) {
        // The old ramp is cleared first, so a value that is not a ramp never leaves an earlier
        // ramp behind.
        d_ramp = null;
        Object option = d_options.isEmpty() ? null : d_options.get(0);
        if (value != null) {
            if (value.isRamp()) {
                d_ramp = (Ramp) value.val;
                // A ramp value selects the last ramp option in the list, because the loop does not
                // stop at the first match.
                for (Object o : d_options)
                    if (isRampOption(o))
                        option = o;
            } else if (value.isDefault()) {
                DefaultProfile def = find(DefaultProfile.class);
                if (def != null)
                    option = def;
            } else {
                ConstProfile c = find(ConstProfile.class);
                if (c != null)
                    option = c;
                // Only a constant value writes the value field; a default or a ramp value keeps
                // the field's current text for when the user switches to the constant kind.
                d_constFld.setValue((UnitDouble) value.val);
            }
        } else {
            ConstProfile c = find(ConstProfile.class);
            // A null value loads the constant's default into the field, or null when the profile
            // has no constant kind.
            d_constFld.setValue(c != null ? c.getDefault() : null);
        }
        // The item listener fires only when the selection changes, so showCard is called directly
        // as well, in case the option was already selected.
        d_combo.setSelectedItem(option);
        showCard();
        // This runs after showCard, which marked the editor modified, so loading a value never
        // counts as an edit.
        d_editor.setModified(false);
    }

    /** @return the value of the chosen kind */
    public Variant getValue() {
        Object sel = d_combo.getSelectedItem();
        if (sel instanceof ConstProfile)
            return Variant.constant(d_constFld.getValue());
        if (isRampOption(sel))
            return Variant.ramp(d_ramp != null ? d_ramp : new Ramp(Collections.emptyList(), rampInputs().get(0), rampUnitType()));
        return Variant.DEFAULT;
    }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Only the constant kind has an entry that can be invalid; the default and ramp kinds
        // always pass.
        if (d_combo.getSelectedItem() instanceof ConstProfile)
            return d_constFld.validateData(showWarn, allowModify);
        return true;
    }

    public guiLabel getLabel() { return d_label; }

    /** @return the label, for rows whose visibility follows the editor's */
    public guiLabel getVisLabel() { return d_label; }

    public guiComboBox<Object> getCombo() { return d_combo; }

    public guiPanel getEditor() { return d_editor; }

    /** @return the label, combo and editor, e.g. to enable them together */
    public Component[] getComponents() {
        return new Component[] { d_label, d_combo, d_editor };
    }

    /** Adds the label, combo and editor as one row of the helper's panel. */
    public void addToPanel(GridBagHelper gb, GridBagHelper.Fill labelFill, GridBagHelper.Fill comboFill, GridBagHelper.Fill editorFill) {
        // The row's weight of 1.0 is passed to the helper together with the three fill settings.
        gb.addRow(d_label, labelFill, d_combo, comboFill, d_editor, editorFill, 1.0);
    }

    /** Adds the label, combo and editor to the panel's grid at the given column and row. */
    public void addToPanel(Container panel, int col, int row, int top, int left, int comboFill, int editorFill) {
        // Label, combo and editor take three consecutive columns of the row, and only the editor
        // has horizontal weight (1.0), so extra width goes to it. Each cell has a bottom inset of
        // 6, and the editor has no right inset.
        GridBagUtil.add(panel, d_label, col, row, 1, 1, top, left, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_combo, col + 1, row, 1, 1, top, 0, 6, 6, comboFill, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(panel, d_editor, col + 2, row, 1, 1, top, 0, 6, 0, editorFill, 1.0, 0.0, GridBagConstraints.WEST);
    }
}
