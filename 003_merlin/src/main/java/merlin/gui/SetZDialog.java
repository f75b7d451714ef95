/*
 * Builds a Swing dialog that collects how to move selected objects along Z. It shows the
 * selection's Z bounds read-only, an optional flatten checkbox, a combo box of move options, and a
 * card panel holding the value fields for whichever option is selected. Listeners link the
 * widgets: checking flatten rebuilds the option list through updateChoices, and picking an option
 * refreshes the combo tooltip and shows the matching card. load copies a property set into the
 * widgets and then refreshes the list and tooltip, and save reads the widgets back into a new
 * property set.
 */
package merlin.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

/** The set z dialog. */
public class SetZDialog extends guiDialog {
    
    /** The move options. */
    public enum MoveOption {
        /** Move to an absolute z. */
        MOVE_ABS(false,
                Intl.intl("Absolute Z"),
                Intl.intl("Moves all flattened objects to an absolute Z location."),
                Intl.intl("Moves the bottom of all objects to an absolute Z location.")),
        /** Move offset from current location. */
        MOVE_REL(false,
                Intl.intl("Z Offset"),
                 Intl.intl("Moves each object by a Z distance.")),
       /** Move to multiple. */
        MOVE_TO_MULTIPLE(false,
                Intl.intl("Z Multiple"),
                Intl.intl("Moves each flattened object to the nearest multiple of a Z location."),
                Intl.intl("Moves the bottom of each object to the nearest multiple of a Z location.")),
        /**
         * Every constant passes false for flattenOnly, so the unflattened filter in updateChoices
         * currently keeps all three options.
         */
        ;

        /** Is flatten only. */
        public final boolean flattenOnly;
        /** The description. */
        public final String desc;
        /** The flatten tooltip. */
        public final String flattenTT;
        /** The unflatten tooltip. */
        public final String unflattenTT;

        /**
         * Used where one tooltip fits both modes, as with MOVE_REL, so flattenTT and unflattenTT
         * hold the same string.
         */
        private MoveOption(boolean flattenOnly, String desc, String tt) {
            this(flattenOnly, desc, tt, tt);
        }

        private MoveOption(boolean flattenOnly, String desc, String flattenTT, String unflattenTT) {
            this.flattenOnly = flattenOnly;
            this.desc = desc;
            this.flattenTT = flattenTT;
            this.unflattenTT = unflattenTT;
        }
    }

    /** The move option property. */
    public static final IPropertySet.Prop<SetZDialog.MoveOption> PROP_MOVE_OPTION =
            new IPropertySet.Prop<>(0, SetZDialog.MoveOption.MOVE_ABS);
    /** The flatten boolean property. */
    public static final IPropertySet.Prop<Boolean> PROP_FLATTEN = new IPropertySet.Prop<>(1, false);
    /** The move-to location property. */
    public static final IPropertySet.Prop<UnitDouble> PROP_MOVE_TO_LOCATION = new IPropertySet.Prop<>(2, new UnitDouble(0, SI.METER));
    /** The offset location property. */
    public static final IPropertySet.Prop<UnitDouble> PROP_OFFSET_LOCATION = new IPropertySet.Prop<>(3, new UnitDouble(0, SI.METER));
    /** The multiple offset property. */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_OFFSET = new IPropertySet.Prop<>(4, new UnitDouble(0, SI.METER));
    /** The multiple scale property. */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_SCALE = new IPropertySet.Prop<>(5, new UnitDouble(0, SI.METER));

    /**
     * Decides both whether the flatten checkbox is laid out and whether its state is honoured by
     * save.
     */
    private final boolean d_anyHeight;
    /**
     * The two bounds fields only display the values passed to the constructor; they are disabled
     * at creation so the user cannot edit them.
     */
    private final ValueField<UnitDouble> d_boundsMinZ;
    private final ValueField<UnitDouble> d_boundsMaxZ;
    private final guiComboBox<MoveOption> d_moveChoices;
    private final guiCheckBox d_flattenCB;
    private final ValueField<UnitDouble> d_absZ;
    private final ValueField<UnitDouble> d_relZ;
    private final ValueField<UnitDouble> d_multipleOffset;
    private final ValueField<UnitDouble> d_multipleScale;

    /** Constructor. */
    public SetZDialog(Window owner, UnitDouble boundsMinZ, UnitDouble boundsMaxZ, boolean anyHasHeight) {
        super(owner, Intl.intl("Set Z"), 9);

        d_anyHeight = anyHasHeight;

        // All six value fields share this one unit source, so bounds and inputs display in the
        // same length unit.
        IUnitSrc lunit = UnitSystem.getType(0, true);

        d_boundsMinZ = ValueFields.udFld(boundsMinZ, lunit);
        d_boundsMinZ.setEnabled(false);
        d_boundsMaxZ = ValueFields.udFld(boundsMaxZ, lunit);
        d_boundsMaxZ.setEnabled(false);
        d_flattenCB = new guiCheckBox(Intl.intl("Flatten Objects"));
        d_flattenCB.setToolTipText(Intl.intl("Whether to flatten the geometry of the selected objects."));
        // changing the flatten options could make the active movement option unavailable, so update
        d_flattenCB.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateChoices();
            }
        });
        d_moveChoices = new guiComboBox<>();
        // The renderer casts each value to MoveOption, so the combo must hold only enum constants.
        // It shows desc rather than the constant name and picks the tooltip from the current
        // checkbox state.
        d_moveChoices.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                MoveOption choice = (MoveOption) value;
                setText(choice.desc);
                setToolTipText(d_flattenCB.isSelected() ? choice.flattenTT : choice.unflattenTT);
                return c;
            }
        });
        // Keeps the combo's own tooltip in step with the selection. Item events also fire SELECTED
        // during updateChoices, so the tooltip follows programmatic changes too.
        d_moveChoices.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                updateTooltip();
            }
        });
        d_absZ = ValueFields.udFld(lunit);
        d_relZ = ValueFields.udFld(lunit);

        d_multipleOffset = ValueFields.udFld(lunit);
        d_multipleScale = ValueFields.udFld(lunit);

        // move to layout
        guiPanel moveToPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(moveToPnl);
        gb.addRow(Intl.intl("Z = "), d_absZ, 0);
        gb.finalizeRows();
        
        // offset layout
        guiPanel offsetPnl = new guiPanel();
        gb = new GridBagHelper(offsetPnl);
        gb.addRow(Intl.intl("Z Distance:"), d_relZ, 0);
        gb.finalizeRows();

        // multiple layout
        guiPanel multiplePnl = new guiPanel();
        gb = new GridBagHelper(multiplePnl);
        gb.addRow(Intl.intl("Z Offset:"), d_multipleOffset, 0);
        gb.addRow(Intl.intl("Z Multiplier:"), d_multipleScale, 0);
        gb.finalizeRows();

        // addSep returns its argument unchanged, so each card is the option's panel itself.
        Function<guiPanel, guiPanel> addSep = pnl -> pnl;
        CardLayout choiceDataLyt = new CardLayout();
        guiPanel choiceDataPnl = new guiPanel(choiceDataLyt);
        // Cards are keyed by the enum constant's name(); the listener below looks cards up by the
        // same key, so a constant added without a card here would show nothing.
        choiceDataPnl.add(addSep.apply(moveToPnl), MoveOption.MOVE_ABS.name());
        choiceDataPnl.add(addSep.apply(offsetPnl), MoveOption.MOVE_REL.name());
        choiceDataPnl.add(addSep.apply(multiplePnl), MoveOption.MOVE_TO_MULTIPLE.name());
        // A second listener on the same combo switches the visible card to the newly selected
        // option, so the fields shown always belong to the current choice.
        d_moveChoices.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                choiceDataLyt.show(choiceDataPnl, ((MoveOption) e.getItem()).name());
            }
        });

        // create dialog panel

        guiPanel dlgPanel = getDialogPane();
        gb = new GridBagHelper(dlgPanel);

        // create bounds layout

        gb.addFilledRow(new TitleSeparator(Intl.intl("Selection Bounds")));
        
        guiPanel boundsPnl = new guiPanel();
        GridBagHelper gb2 = new GridBagHelper(boundsPnl);
        gb2.addRow(Intl.intl("Min. Z:"), d_boundsMinZ, 0);
        gb2.addRow(Intl.intl("Max. Z:"), d_boundsMaxZ, 0);
        gb2.finalizeRows();
        
        // Indenting around only the bounds panel sets it in under its title separator without
        // shifting the rows that follow.
        gb.indent();
        gb.addFilledRow(boundsPnl);
        gb.unindent();

        // flatten checkbox
        if (d_anyHeight) {
            // Without any object that has height, the checkbox is never shown and stays out of the
            // layout, though load can still set its state.
            gb.addRow(d_flattenCB, 0);
        }
        gb.addRow(Intl.intl("Move to:"), d_moveChoices, 0);
        gb.indent();
        gb.addFilledRow(choiceDataPnl);
        gb.unindent();
        gb.finalizeRows();

        GridBagUtil.addGlue(dlgPanel);

        // set state of move options
        updateChoices();
    }

     /** Load the property set. */
    public void load(IPropertySet props) {
        // The option is set before the checkbox. Setting the checkbox to true fires its listener,
        // which rebuilds the list; the explicit calls below cover the unchecked case.
        d_moveChoices.setSelectedItem(props.get(PROP_MOVE_OPTION));
        d_flattenCB.setSelected(props.get(PROP_FLATTEN));
        d_absZ.setValue(props.get(PROP_MOVE_TO_LOCATION));
        d_relZ.setValue(props.get(PROP_OFFSET_LOCATION));
        d_multipleOffset.setValue(props.get(PROP_MULTIPLE_OFFSET));
        d_multipleScale.setValue(props.get(PROP_MULTIPLE_SCALE));

        // updateChoices runs before updateTooltip because the tooltip reads the selected item, and
        // updateChoices ensures one is selected from the rebuilt list.
        updateChoices();
        updateTooltip();
    }

    /** Save the property set. */
    public IPropertySet save() {
        // Each call returns a fresh set, so callers never share state with the dialog.
        IPropertySet result = new PropertySet();
        result.set(PROP_MOVE_OPTION, d_moveChoices.getSelectedItem());
        // When no object has height the saved flatten value is false, even if load had checked the
        // hidden box.
        boolean flatten = d_anyHeight ? (d_flattenCB.isSelected()) :(false);
        result.set(PROP_FLATTEN, flatten);
        result.set(PROP_MOVE_TO_LOCATION, d_absZ.getValue());
        result.set(PROP_OFFSET_LOCATION, d_relZ.getValue());
        result.set(PROP_MULTIPLE_OFFSET, d_multipleOffset.getValue());
        result.set(PROP_MULTIPLE_SCALE, d_multipleScale.getValue());
        return result;
    }

    // call updateChoices() before this
    private void updateTooltip() {
        // Requires a selected item; with none, choice is null and reading its tooltip fields
        // fails, hence the ordering note above.
        MoveOption choice = (MoveOption) d_moveChoices.getSelectedItem();
        String tt = (d_flattenCB.isSelected()) ? (choice.flattenTT) :(choice.unflattenTT);
        d_moveChoices.setToolTipText(tt);
    }
    
    private void updateChoices() {
        // The selection is captured before setItems replaces the list, so it can be restored
        // afterwards.
        MoveOption currOption = (MoveOption) d_moveChoices.getSelectedItem();
        if (d_flattenCB.isSelected()) {
            // all are available
            d_moveChoices.setItems(MoveOption.values());
            // Restores the previous choice after the full list is reinstalled.
            d_moveChoices.setSelectedItem(currOption);
        } else {
            // only some are available
            Collection<MoveOption> newOptions = theUtil.filter(Arrays.asList(MoveOption.values()), c -> (!c.flattenOnly));
            d_moveChoices.setItems(newOptions);
            // If the old choice was filtered out, or nothing was selected yet, the first remaining
            // option is chosen. For example, during construction the combo is empty, so currOption
            // is null and MOVE_ABS, the first constant, becomes the selection.
            if (!newOptions.contains(currOption)) {
                // next() needs a non-empty list, which holds as long as at least one constant has
                // flattenOnly false.
                currOption = newOptions.iterator().next();
            }
            d_moveChoices.setSelectedItem(currOption);
        }
    }
}
