/*
 * Shows rasterization settings as four pairs of mutually exclusive radio buttons plus three merge
 * check boxes. Each section is added only when its bit is set in the option mask given to the
 * constructor. load copies a RasterizationOptions into the controls and save builds a new one from
 * them. Both read and write every control, including those in sections that were never added.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;

public class RastOptionsPnl extends guiPanel {
    private static final long serialVersionUID = 3650442097395719689L;

    // Constants
    public static final int OPTION_BLOCK_SIZE = 1 << 0;
    /**
     * Each flag is a single bit, so flags combine with OR; ALL_OPTIONS is 1|2|4|8|16 = 31, every
     * section.
     */
    public static final int OPTION_GROUPING = 1 << 1;
    public static final int OPTION_THICKENING = 1 << 2;
    public static final int OPTION_MERGING = 1 << 3;
    public static final int OPTION_FILTERING = 1 << 4;
    public static final int ALL_OPTIONS = 0x001f;

    // Members
    private final int d_options;

    /**
     * Each pair is filled by load and read by save whether or not its section was added.
     */
    private final guiRadioButton d_useGroups, d_useComposites;
    private final guiRadioButton d_smallBlocks, d_largeBlocks;
    private final guiRadioButton d_perObjThicken, d_forceThicken;
    private final guiRadioButton d_rasterizeAll, d_rasterizeUnaligned;
    private final guiCheckBox d_mergeIdentical, d_sepDisconnected, d_ignoreNames;

    public RastOptionsPnl() {
        this(ALL_OPTIONS);
    }

    /**
     * The mask is stored before any layout because addOption and testOption read it.
     */
    public RastOptionsPnl(int options) {
        super(new GridBagLayout());

        // Save options
        d_options = options;

        // Create GUI elements
        d_rasterizeUnaligned = new guiRadioButton(Intl.intl("Rasterize only non axis-aligned objects."));
        d_rasterizeUnaligned.setToolTipText(Intl.intl("This option allows only non axis-aligned objects to be converted, which may be faster."));
        d_rasterizeAll = new guiRadioButton(Intl.intl("Rasterize all objects"));
        d_rasterizeAll.setToolTipText(Intl.intl("This option forces all obstructions and holes to be rounded to a grid cell boundary.  This option may slow block conversion."));

        d_largeBlocks = new guiRadioButton(Intl.intl("Allow resulting blocks to span multiple mesh cells."));
        d_largeBlocks.setToolTipText(Intl.intl("This option reduces the number of resulting blocks."));
        d_smallBlocks = new guiRadioButton(Intl.intl("Force blocks to be no larger than one grid cell thick."));
        d_smallBlocks.setToolTipText(Intl.intl("This option results in many blocks being created."));

        d_perObjThicken = new guiRadioButton(Intl.intl("Allow thin obstructions."));
        d_perObjThicken.setToolTipText(Intl.intl("This option allows resulting blocks to be thin (if appropriate) unless the THICKEN flag is set on the originating obstruction."));
        d_forceThicken = new guiRadioButton(Intl.intl("Force all obstructions to be thickened."));
        d_forceThicken.setToolTipText(Intl.intl("This option forces all resulting blocks to be at least one grid cell thick."));

        d_useComposites = new guiRadioButton(Intl.intl("Group blocks into composite objects."));
        d_useComposites.setToolTipText(Intl.intl("This option reduces the number of resulting objects, but each object must be \"exploded\" to edit the blocks."));
        d_useGroups = new guiRadioButton(Intl.intl("Create an object for each block and add to a group."));
        d_useGroups.setToolTipText(Intl.intl("This option creates many objects, but requires no additional steps to edit the individual blocks."));

        d_mergeIdentical = new guiCheckBox(Intl.intl("Merge objects with identical properties."));
        d_mergeIdentical.setToolTipText(Intl.intl("This option eliminates overlapping blocks when objects with identical properties overlap."));
        d_sepDisconnected = new guiCheckBox(Intl.intl("Separate disjoint objects."));
        d_ignoreNames = new guiCheckBox(Intl.intl("Ignore names while merging."));

        // Arrange elements
        LinkStatus.link(d_mergeIdentical, new Component[]{d_sepDisconnected, d_ignoreNames});

        // Row starts at 0 but addOption increments before placing, so the first title lands in row
        // 1. Sections appear in the order of these calls, not in flag order, and each call
        // continues from the last row the previous one used.
        int row = 0;
        row = addOption(OPTION_FILTERING, row, Intl.intl("Conversion Filtering"), d_rasterizeUnaligned, d_rasterizeAll);
        row = addOption(OPTION_GROUPING, row, Intl.intl("Grouping"), d_useComposites, d_useGroups);
        row = addOption(OPTION_BLOCK_SIZE, row, Intl.intl("Block Size"), d_largeBlocks, d_smallBlocks);
        row = addOption(OPTION_THICKENING, row, Intl.intl("Thickening"), d_perObjThicken, d_forceThicken);
        // Each ++row places the check box one row below the last used row. The two dependent boxes
        // get 18 where the main box has 0, so they are set apart as its sub-options.
        if (testOption(OPTION_MERGING)) {
            GridBagUtil.add(this, d_mergeIdentical, 0, ++row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
            GridBagUtil.add(this, d_sepDisconnected, 0, ++row, 1, 1, 0, 18, 6, 0, 2, 1.0, 0.0, 17);
            GridBagUtil.add(this, d_ignoreNames, 0, ++row, 1, 1, 0, 18, 6, 0, 2, 1.0, 0.0, 17);
        }
        // Glue after the last row takes the remaining space so the rows stay packed at the top.
        GridBagUtil.addGlue(this);
    }

    /**
     * Returns row unchanged when the section is not selected. Otherwise it uses three rows (title,
     * first button, second button) and returns the last one. Example: row 0 puts the title in 1
     * and the buttons in 2 and 3, and returns 3, so the next title goes in 4.
     */
    private int addOption(int testFlag, int row, String label, guiRadioButton btn1, guiRadioButton btn2) {
        if (! testOption(testFlag))
            return row;
        // The two buttons are grouped as alternatives only here, so pairs in sections that were
        // not added are never put in a button group.
        new guiButtonGroup(btn1, btn2);
        TitleSeparator lbl = new TitleSeparator(label);
        row += 1;
        GridBagUtil.add(this, lbl, 0, row, 1, 1, 0, 0, 6, 0, 2, 1.0, 0.0, 17);
        row += 1;
        GridBagUtil.add(this, btn1, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0, 17);
        row += 1;
        GridBagUtil.add(this, btn2, 0, row, 1, 1, 0, 12, 6, 0, 2, 1.0, 0.0, 17);
        return row;
    }
    
    /**
     * Every bit of option must be present; for the single-bit flags this is a plain membership
     * test.
     */
    private boolean testOption(int option) {
        return (d_options & option) == option;
    }

    /**
     * For each pair, a true value selects the first button passed to loadPref and false selects
     * the second, e.g. geomGroups true selects the composites button.
     */
    public void load(RasterizationOptions props) {
        loadPref(props.largeBlocks, d_largeBlocks, d_smallBlocks);
        loadPref(props.geomGroups, d_useComposites, d_useGroups);
        loadPref(props.forceThicken, d_forceThicken, d_perObjThicken);
        loadPref(props.rasterizeAligned, d_rasterizeAll, d_rasterizeUnaligned);
        d_mergeIdentical.setSelected(props.mergeIdentical);
        d_sepDisconnected.setSelected(props.separateDisconnected);
        d_ignoreNames.setSelected(props.ignoreMergeNames);
    }

    /**
     * Only selects a button and never deselects one; in a grouped pair the button group clears the
     * other.
     */
    private static void loadPref(boolean val, guiRadioButton trueBtn, guiRadioButton falseBtn) {
        if (val)
            trueBtn.setSelected(true);
        else
            falseBtn.setSelected(true);
    }

    /**
     * Each pair is reported through the same button that load selects for true, so the four pair
     * flags mirror load's mapping.
     */
    public RasterizationOptions save() {
        return new RasterizationOptions(
                true,
                d_largeBlocks.isSelected(), // largeBlocks
                d_mergeIdentical.isSelected(),        // mergeIdentical
                d_sepDisconnected.isSelected(),        // separateDisconnected
                d_ignoreNames.isSelected(),        // ignoreMergeNames
                d_forceThicken.isSelected(),        // forceThicken
                d_useComposites.isSelected(),        // geomGroups
                d_rasterizeAll.isSelected()        // rasterizeAligned
        );
    }

}
