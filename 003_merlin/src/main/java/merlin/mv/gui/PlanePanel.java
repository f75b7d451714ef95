/*
 * A Swing panel that edits a plane in one of two modes chosen by radio buttons: axis-aligned, with
 * an axis picked from a combo box and a position along it, or custom, with four coefficients x, y,
 * z and w. getValue builds a Plane3d from whichever mode is selected, reading every field in
 * Geometry.LENGTH_UNIT. setValue goes the other way: it checks whether the plane's normal is a
 * unit axis within 1e-06 and picks the mode to match. A third radio button shares the mode
 * buttons' group but is never laid out, so the panel can show no mode at all, and that state
 * stands for null in both directions.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import melvotra.geometry.Plane3d;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Panel for editing axis-aligned and free-form planes.
 *
 * @param <T> Manip this is associated with.
 */
public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T> {
    private final guiRadioButton d_aaBtn;
    private final guiRadioButton d_customBtn;
    /**
     * Never added to the layout; selecting it clears both visible mode buttons through the shared
     * button group, which is how setValue(null) deselects both modes.
     */
    private final guiRadioButton d_dummyBtn = new guiRadioButton();
    private final guiComboBox<String> d_axisCB;
    private final MerlinUDF d_axisValFld;
    private final MerlinUDF d_x;
    private final MerlinUDF d_y;
    private final MerlinUDF d_z;
    private final MerlinUDF d_w;
    
    /**
     * These exact String instances are placed in the axis combo box, and getValue compares the
     * selected item against them with ==, so the combo items must stay these same objects.
     */
    private static final String X = Intl.intl("X"),
                                Y = Intl.intl("Y"),
                                Z = Intl.intl("Z");

    /**
     * Passes localized "X", "Y", "Z" and "W" as the custom coefficient labels and forwards the
     * change keys unchanged.
     */
    public PlanePanel(String title, Object... interestingChanges ) {
        this(title, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), Intl.intl("W"), interestingChanges);
    }


    public PlanePanel(String title, 
                        String xLbl, 
                        String yLbl, 
                        String zLbl, 
                        String wLbl,
                        Object... interestingChanges ) {
        super( interestingChanges );

        d_aaBtn = initButton(new guiRadioButton(Intl.intl("Axis-aligned")));
        d_axisCB = initComboBox(new guiComboBox<>( new String[] {   X,
                                                                    Y,
                                                                    Z}) );
        guiLabel eqLbl = new guiLabel("=");
        d_axisValFld = initValueField( new MerlinUDF(0) );
        // Links the axis-aligned radio button with its combo box, "=" label and value field.
        LinkStatus.link(d_aaBtn, d_axisCB, eqLbl, d_axisValFld );

        d_customBtn = initButton(new guiRadioButton(Intl.intl("Custom")));

        final guiLabel xlbl = new guiLabel( xLbl + ":" );
        final guiLabel ylbl = new guiLabel( yLbl + ":" );
        final guiLabel zlbl = new guiLabel( zLbl + ":" );
        final guiLabel wlbl = new guiLabel( wLbl + ":" );

        d_x = initValueField(new MerlinUDF(0));
        d_y = initValueField(new MerlinUDF(0));
        d_z = initValueField(new MerlinUDF(0));
        d_w = initValueField(new MerlinUDF(0));

        // Links the custom radio button with all four coefficient labels and fields.
        LinkStatus.link(d_customBtn, xlbl, d_x, ylbl, d_y, zlbl, d_z, wlbl, d_w);

        // The group is not kept in a field; it only ties the three buttons together, with the
        // hidden d_dummyBtn as the third.
        new guiButtonGroup( new AbstractButton[] { d_dummyBtn, d_aaBtn, d_customBtn });

        //----

        guiPanel aaPnl = new guiPanel(new GridBagLayout());
        // Lays out the axis row: combo box, "=" and the position field, left to right.
        GridBagUtil.add(aaPnl,      d_axisCB, 0, 0, 
                                    1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(aaPnl,      eqLbl,      1, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(aaPnl,      d_axisValFld,     2, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
                                    GridBagConstraints.WEST);

        // Places the four label/field pairs side by side in columns 0 to 7 of one row.
        guiPanel customPnl = new guiPanel( new GridBagLayout() );

        GridBagUtil.add(customPnl,      xlbl, 0, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      d_x, 1, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);

        GridBagUtil.add(customPnl,      ylbl, 2, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      d_y, 3, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      zlbl, 4, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      d_z, 5, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      wlbl, 6, 1, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                    GridBagConstraints.WEST);
        GridBagUtil.add(customPnl,      d_w, 7, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
                                    GridBagConstraints.WEST);

        // Row is pre-incremented before each mode row, so the mode rows are 1 and 2 whether or not
        // a title fills row 0.
        int row = 0;
        if(title!=null) {
            GridBagUtil.add(this,               new guiLabel(title), 0, row, 2, 1, 0, 0, 0, 6, 0, 0, 0, 
                                                        GridBagConstraints.WEST);
        }

        GridBagUtil.add(this,               d_aaBtn, 0, ++row, 1, 1, 3, 12, 0, 6, 0, 0, 0, 
                                                    GridBagConstraints.WEST);
        GridBagUtil.add(this,               aaPnl, 1, row, 1, 1, 3, 0, 0, 0, 0, 0, 0, 
                                        GridBagConstraints.WEST);

        GridBagUtil.add(this,               d_customBtn, 0, ++row, 1, 1, 3, 12, 0, 6, 0, 0, 0, 
                                                    GridBagConstraints.WEST);
        GridBagUtil.add(this,               customPnl, 1, row, 1, 1, 3, 0, 0, 0, 0, 0, 0, 
                                        GridBagConstraints.WEST);
    }

    /**
     * Gets data set by this panel's controls.
     * 
     * @return Plane created by <code>this</code> panel as specified by
     * fields, or <code>null</code> if no mode is selected or data is not valid.
     */
    public Plane3d getValue() {
        // Neither mode selected, for example after setValue(null) selected the hidden button,
        // yields null.
        if( !(d_aaBtn.isSelected() || d_customBtn.isSelected()) ) {
            return null;
        }

        // Validation failure yields null rather than a partly built plane.
        if(!validateData(false, false)) {
            return null;
        }

        // The axis value becomes -val in the w slot, so X at 5 gives Plane3d(1, 0, 0, -5), which
        // setValue reads back as X = 5.
        if(d_aaBtn.isSelected()) {
            double val = ((UnitDouble)d_axisValFld.getValue()).getValue(
                                        Geometry.LENGTH_UNIT);
            String axis = (String)d_axisCB.getSelectedItem();


            // Identity comparison against the constants; any item that is neither X nor Y,
            // including null, falls through to the Z plane.
            if(axis==X) {
                return new Plane3d( 1, 0, 0, -val );
            } else if(axis==Y) {
                return new Plane3d( 0, 1, 0, -val );
            }

            return new Plane3d( 0, 0, 1, -val );
        } else {
            // In custom mode all four coefficients are read as lengths, and w is passed as
            // entered, not negated as in the axis case.
            double x = ((UnitDouble)d_x.getValue()).getValue(
                                        Geometry.LENGTH_UNIT);
            double y = ((UnitDouble)d_y.getValue()).getValue(
                                        Geometry.LENGTH_UNIT);
            double z = ((UnitDouble)d_z.getValue()).getValue(
                                        Geometry.LENGTH_UNIT);
            double w = ((UnitDouble)d_w.getValue()).getValue(
                                        Geometry.LENGTH_UNIT);
            return new Plane3d( x, y, z, w );
        }        
    }

    /**
     * True only when comp has magnitude 1 and the other two components are 0, each within 1e-06;
     * for example (-1, 0, 0) passes, but (2, 0, 0) does not and so goes to Custom mode.
     */
    private static boolean isConformingPlane( double comp, double other1, double other2 ) {
        return      theUtil.eq(Math.abs(comp), 1, 1e-06)
                &&  theUtil.eq0(other1, 1e-06)
                &&  theUtil.eq0(other2, 1e-06);
    }

    /**
     * Sets values from a Plane3d.
     * 
     * @param val New value; if <code>null</code>, deselects both modes.
     */
    public void setValue( Plane3d val ) {
        // The fields keep their previous contents; only the mode selection changes.
        if( val==null ) {
            d_dummyBtn.setSelected(true);
            return;
        }

        //if the plane is axis-aligned set the appropriate controls
        //(the axis value is the plane's position along that axis)
        double aval = Double.NaN;
        if( isConformingPlane(val.x, val.y, val.z) ) {
            d_axisCB.setSelectedItem(X);
            // The sign of w follows the sign of the normal, so (1, 0, 0, -5) and (-1, 0, 0, 5)
            // both give X = 5, matching what getValue builds for X = 5.
            aval = val.x<0 ? val.w :  -val.w;
        } else if( isConformingPlane(val.y, val.x, val.z) ) {
            d_axisCB.setSelectedItem(Y);
            aval = val.y<0 ? val.w :  -val.w;
        } else if( isConformingPlane(val.z, val.x, val.y) ) {
            d_axisCB.setSelectedItem(Z);
            aval = val.z<0 ? val.w :  -val.w;
        }

        // NaN means no axis matched, so the axis combo box and value keep their previous contents
        // and only Custom mode can show the plane; an axis-aligned plane keeps Custom mode if set.
        if(!Double.isNaN(aval)) {
            d_axisValFld.setValue( new UnitDouble(aval, Geometry.LENGTH_UNIT) );
            if(!d_customBtn.isSelected()) {
                // If the hidden button was selected, this also brings the panel out of the no-mode
                // state.
                d_aaBtn.setSelected(true);
            }
        } else {
            d_customBtn.setSelected(true);
        }

        // The custom fields are always filled, even in axis-aligned mode, so switching to Custom
        // shows the same plane's raw coefficients.
        d_x.setValue( new UnitDouble(val.x, Geometry.LENGTH_UNIT) );
        d_y.setValue( new UnitDouble(val.y, Geometry.LENGTH_UNIT) );
        d_z.setValue( new UnitDouble(val.z, Geometry.LENGTH_UNIT) );
        d_w.setValue( new UnitDouble(val.w, Geometry.LENGTH_UNIT) );
    }
    
}
