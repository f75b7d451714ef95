package merlin.mv.gui;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Standard gui for specifying a location 
 */
public class LocationPanel<T extends MerlinProps> extends APropEditPanel<T> {
    private final guiUnitDoubleField d_x;
    private final guiUnitDoubleField d_y;
    private final guiUnitDoubleField d_z;
    
    public LocationPanel() {
        this(6);
    }
    
    
    /**
     * @param xLbl label for x component.  May be <code>null</code>
     * @param yLbl label for y component.  May be <code>null</code>
     * @param zLbl label for z component.  May be <code>null</code>
     * @param interestingChanges valid changes from property updates
     */
    public LocationPanel(String xLbl, String yLbl, String zLbl, 
                         Object... interestingChanges) 
    {
        this(6, xLbl, yLbl, zLbl, interestingChanges);
    }
    
    /**
     * @param interestingChanges valid changes from property updates
     */
    public LocationPanel(int rowSpacing, Object... interestingChanges) {
        this(rowSpacing, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), 
             interestingChanges);
    }

    /**
     * @param xLbl label for x component.  May be <code>null</code>
     * @param yLbl label for y component.  May be <code>null</code>
     * @param zLbl label for z component.  May be <code>null</code>
     * @param interestingChanges valid changes from property updates
     */
    public LocationPanel(int rowSpacing, 
                         String xLbl, String yLbl, String zLbl, 
                         Object... interestingChanges) 
    {
        super(interestingChanges);
        // The fields start at value 0 and carry no range limits.
        d_x = initValueField(new MerlinUDF(0));
        d_y = initValueField(new MerlinUDF(0));
        d_z = initValueField(new MerlinUDF(0));
        
        GridBagHelper gb = new GridBagHelper(this, false);
        gb.d_rowSpace = rowSpacing;
        // A null label is shown as the text "null:" because of string concatenation.
        gb.addRow(new Object[] {xLbl + ":", d_x});
        gb.addRow(new Object[] {yLbl + ":", d_y});
        gb.addRow(new Object[] {zLbl + ":", d_z});
    }
    
    public guiUnitDoubleField getXFld() {
        return d_x;
    }

    public UnitPoint3D getValue() {
        // Invalid field contents give null instead of a partly valid point.
        if (!validateData(false, false)) {
            return null;
        }
        
        UnitDouble x = (UnitDouble) d_x.getValue();
        UnitDouble y = (UnitDouble) d_y.getValue();
        UnitDouble z = (UnitDouble) d_z.getValue();
        return new UnitPoint3D(x, y, z);
    }
    
    public void setValue(UnitPoint3D val) {
        if (val == null) {
            // A null value resets the fields to the origin in meters instead of leaving them
            // unchanged.
            val = new UnitPoint3D(0.0, 0.0, 0.0, SI.METER);
        }
        d_x.setValue(val.xu());
        d_y.setValue(val.yu());
        d_z.setValue(val.zu());
    }
}
