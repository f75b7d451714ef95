/*
 * A panel with three labelled rows of plain double fields for the X, Y and Z components of a
 * unitless Vector3d. getValue validates the fields first and returns null on failure. setValue
 * fills the fields and shows the default <0,0,1> when given null. The field initializers run after
 * the superclass constructor, so initValueField is applied to each field before the constructor
 * body lays them out.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;

public class VectorPanel<T extends MerlinProps> extends APropEditPanel<T> {
    private final guiDoubleField d_x = initValueField(new guiDoubleField());
    private final guiDoubleField d_y = initValueField(new guiDoubleField());
    private final guiDoubleField d_z = initValueField(new guiDoubleField());

    public VectorPanel(Object... interestingChanges ) {
        this( Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges );
    }

    public VectorPanel( String xLbl, String yLbl, String zLbl, Object... interestingChanges ) {
        super( interestingChanges );
        // vspace is given to the X and Y rows only; the Z row passes 0 in that slot.
        final int vspace = 6;
        GridBagUtil.add(this,               new guiLabel(xLbl + ":"), 0, 0, 1, 1, 0, 0, vspace, 6, 0, 0, 0, 
                                            GridBagConstraints.WEST);
        GridBagUtil.add(this,               d_x, 1, 0, 1, 1, 0, 0, vspace, 0, 0, 0, 0, 
                                            GridBagConstraints.WEST);

        GridBagUtil.add(this,               new guiLabel(yLbl + ":"), 0, 1, 1, 1, 0, 0, vspace, 6, 0, 0, 0, 
                                            GridBagConstraints.WEST);
        GridBagUtil.add(this,               d_y, 1, 1, 1, 1, 0, 0, vspace, 0, 0, 0, 0, 
                                            GridBagConstraints.WEST);

        GridBagUtil.add(this,               new guiLabel(zLbl + ":"), 0, 2, 1, 1, 0, 0, 0, 6, 0, 0, 0, 
                                            GridBagConstraints.WEST);
        GridBagUtil.add(this,               d_z, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 
                                            GridBagConstraints.WEST);
    }

    /**
     * Gets data set by this panel's controls.
     * 
     * @return Vector created by <code>this</code> panel as specified by
     * fields, or <code>null</code> if data is not valid.
     */
    public Vector3d getValue() {
        if( !validateData( false, false ) ) {
            return null;
        }

        // These casts rely on validateData having accepted every field, so each getValue returns a
        // Double.
        double x = ((Double)d_x.getValue()).doubleValue();
        double y = ((Double)d_y.getValue()).doubleValue();
        double z = ((Double)d_z.getValue()).doubleValue();
        // The vector is built fresh on each call from the three components in field order.
        return new Vector3d(x,y,z);
    }

    /**
     * Sets data for this panel's controls.
     * 
     * @param val Vector to use; if <code>null</code>, uses default &lt;0,0,1&gt;.
     */
    public void setValue( Vector3d val ) {
        // With null, the fields show the z unit vector, so a rotation axis that is not yet set
        // appears as <0,0,1>.
        if( val==null ) { val = new Vector3d(0, 0, 1); }

        // Each component is written to its own field, replacing any text the user entered.
        d_x.setValue(val.x);
        d_y.setValue(val.y);
        d_z.setValue(val.z);
    }

}
