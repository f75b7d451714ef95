/*
 * Edits one three-coordinate point as three unit-aware value fields with an optional caption. The
 * constructors build the fields from a unit source and either lay them out on this panel or leave
 * that to a later addToPanel call onto another panel. load fills the fields from a UnitPoint3D and
 * save builds one back. validateData rejects blank fields unless empty values were allowed at
 * construction. The fields accept null, so a point can be shown as blank.
 */
package eltabex.gui.geom;

import java.awt.GridBagLayout;

import net.miginfocom.swing.MigLayout;

import eltabex.Intl;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class Point3DPanel extends guiPanel {
    private static final long serialVersionUID = -6913201894682830905L;

    // Data members
    private final guiLabel d_locLabel;
    private final ValueField<UnitDouble> d_xLoc;
    private final ValueField<UnitDouble> d_yLoc;
    private final ValueField<UnitDouble> d_zLoc;
    /**
     * Read only by validateData; save returns null for a blank field whatever this flag says.
     */
    private boolean d_emptyAllowed;

    public Point3DPanel(String label) {
        this(label, false);
    }

    public Point3DPanel(String label, boolean emptyAllowed) {
        // Defaults to unit type 0, a GridBagLayout and laying the controls out on this panel.
        this(label, emptyAllowed, 0, false, true);
    }

    public Point3DPanel(String label, boolean emptyAllowed, int unitType) {
        this(label, emptyAllowed, unitType, false, true);
    }

    /**
     * With addToPanel false, the controls are not added anywhere until the caller passes them to
     * one of the addToPanel overloads.
     */
    public Point3DPanel(String label, boolean emptyAllowed, int unitType, boolean useMig, boolean addToPanel) {
        // Choose the layout manager for our controls
        if (useMig)
            setLayout(new MigLayout());
        else
            setLayout(new GridBagLayout());

        // Create label and text fields.
        d_locLabel = label != null ? new guiLabel(label) : null;

        // Each coordinate starts at 0.0 in the unit of the chosen source.
        d_xLoc = newField(0.0, unitType);
        d_yLoc = newField(0.0, unitType);
        d_zLoc = newField(0.0, unitType);

        // Initialize options
        d_emptyAllowed = emptyAllowed;

        // Layout dialog
        if (addToPanel) {
            // Uses the layout set just above, so this call takes the MigLayout or GridBagLayout
            // branch to match useMig.
            addToPanel(this, 0, 0);
        }
    }

    /**
     * The initial value is wrapped in the source's unit. Null is allowed so load(null) and blank
     * entries are accepted by the field itself, leaving emptiness to validateData.
     */
    private static ValueField<UnitDouble> newField(double initVal, int unitType) {
        IUnitSrc src = UnitSystem.getSource(unitType);
        ValueField<UnitDouble> fld = ValueFields.udFld( new UnitDouble(initVal, src.getUnit()), src);
        fld.setNullAllowed(true);
        return fld;
    }

    /**
     * Branches on the target panel's layout, not this panel's. beginCol and beginRow are used only
     * by the GridBagLayout branch; MigLayout appends after what is already there and ends with
     * wrap, so the next component starts a new row. Example: beginCol 2 with a caption puts the
     * caption in column 2, the X label in 3 and the Z field in 8.
     */
    public void addToPanel(guiPanel panel, int beginCol, int beginRow) {
        // Create Labels for each field
        guiLabel xLocLab = new guiLabel(Intl.intl("X") + ":");
        guiLabel yLocLab = new guiLabel(Intl.intl("Y") + ":");
        guiLabel zLocLab = new guiLabel(Intl.intl("Z") + ":");

        // Add items to dialog panel
        // Note: we allocate padding and give weighting values for each component we add.
        if (panel.getLayout() instanceof MigLayout) {
            if (d_locLabel != null)
                panel.add(d_locLabel, "gaptop 0, gapleft 0, gapbottom 6, gapright 6");
            panel.add(xLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            panel.add(d_xLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            panel.add(yLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            panel.add(d_yLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            panel.add(zLocLab, "gaptop 0, gapleft 0, gapbottom 3, gapright 6");
            panel.add(d_zLoc, "gaptop 0, gapleft 0, gapbottom 3, gapright 0, wrap");
        } else if (panel.getLayout() instanceof GridBagLayout) {
            int row = beginRow;
            int col = beginCol;
            if (d_locLabel != null)
                GridBagUtil.add(panel, d_locLabel, col++, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, xLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_xLoc, col++, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, yLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_yLoc, col++, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, zLocLab, col++, row, 1, 1, 0, 0, 3, 12, 0, 0.0, 0.0, 17);
            GridBagUtil.add(panel, d_zLoc, col++, row, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, 17);
        }
        else {
            // Any other layout adds nothing; with assertions off this returns silently.
            assert false : "Unsupported layout manager";
        }
    }

    public void addToPanel(GridBagHelper gb) {
        gb.addRow(d_locLabel, Intl.intl("X:"), d_xLoc, Intl.intl("Y:"), d_yLoc, Intl.intl("Z:"), d_zLoc);
    }

    /**
     * A null point clears all three fields rather than leaving old values.
     */
    public void load(UnitPoint3D fpl) {
        if (fpl == null) {
            d_xLoc.setValue(null);
            d_yLoc.setValue(null);
            d_zLoc.setValue(null);
        } else {
            d_xLoc.setValue(fpl.xu());
            d_yLoc.setValue(fpl.yu());
            d_zLoc.setValue(fpl.zu());
        }
    }
    
    public UnitDouble x() { return d_xLoc.getValue(); }
    public UnitDouble y() { return d_yLoc.getValue(); }
    public UnitDouble z() { return d_zLoc.getValue(); }
    public void setX(UnitDouble x) { d_xLoc.setValue(x); }
    public void setY(UnitDouble y) { d_yLoc.setValue(y); }
    public void setZ(UnitDouble z) { d_zLoc.setValue(z); }

    /**
     * The superclass check runs first, and its failure is returned without the empty-field check
     * or its warning.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (! super.validateData(showWarn, allowModify))
            return false;

        if (!d_emptyAllowed) {
            if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty()) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Error: Empty value field detected."));
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null if any one coordinate is blank, so a caller that allowed empty values must
     * handle a null result.
     */
    public UnitPoint3D save() {
        if (d_xLoc.isEmpty() || d_yLoc.isEmpty() || d_zLoc.isEmpty())
            return null;
        return new UnitPoint3D(d_xLoc.getValue(), d_yLoc.getValue(), d_zLoc.getValue());
    }

    /**
     * Only the three fields change; the caption and axis labels are untouched.
     */
    public void setEditable(boolean flag) {
        d_xLoc.setEditable(flag);
        d_yLoc.setEditable(flag);
        d_zLoc.setEditable(flag);
    }
}
