/*
 * Edits an axis-aligned rectangle as a plane choice (X, Y or Z), a location along that plane's
 * normal axis, and two in-plane bounds taken from an embedded box editor. That editor's min and
 * max field arrays are indexed 0, 1 and 2 for X, Y and Z. Choosing a plane runs selectPlane, which
 * enables only the two axes lying in that plane. Area, validation, bulk load and save,
 * single-rectangle load and save, and the bounding box all read that same pair. Bulk editing goes
 * through rectProp, which flattens a rectangle to six doubles: plane code, plane value, min A, min
 * B, max A, max B, where A and B are the in-plane axes in X, Y, Z order.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * An editor that handles axis-aligned rectangles.
 */
public class AARectangleEditor extends guiPanel implements IGeomEditor<AARectangle> {

	private static final long serialVersionUID = -196090020161127760L;

    public static final String FACE_NAME = Intl.intl("Face");



    /**
     * These codes match both the combo index order (" X ", " Y ", " Z ") and the plane byte stored
     * in a rectangle, so save and load pass one as the other directly.
     */
    public static final int X_PLANE = 0;
    public static final int Y_PLANE = 1;
    public static final int Z_PLANE = 2;

    /**
     * selectPlane receives this when the combo index is none of 0 to 2; no case matches it, so
     * every bound field stays disabled.
     */
    public static final int NO_PLANE = 3;

    private guiComboBox<String> d_planeCombo;
    /**
     * Holds the coordinate of the plane along its normal axis, the one axis whose bound fields
     * stay disabled.
     */
    private ValueField<UnitDouble> d_planeLoc;


    private AABoxGeomEditor d_boxGeomEditor;

    /**
     * emptyAllowed goes to both the plane location field and the box editor, so either may be left
     * blank.
     */
    public AARectangleEditor(boolean emptyAllowed) {
        setLayout(new GridBagLayout());


        d_boxGeomEditor = new AABoxGeomEditor(emptyAllowed, true);

        guiLabel planeLab = new guiLabel(Intl.intl("Plane"));

        d_planeCombo = new guiComboBox<String>(" X ", " Y ", " Z ");
        d_planeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent arg0) {
                // Maps the combo index to a plane code; any index outside 0 to 2 becomes NO_PLANE.
                int index = d_planeCombo.getSelectedIndex();
                if (index == 0)
                    selectPlane(X_PLANE);
                else if (index == 1)
                    selectPlane(Y_PLANE);
                else if (index == 2)
                    selectPlane(Z_PLANE);
                else
                    selectPlane(NO_PLANE);
            }
            
        });

        guiLabel equalsLab = new guiLabel("=");

        d_planeLoc = newField(emptyAllowed, 0.0, SI.METER);

        guiPanel holdPanel = new guiPanel(new GridBagLayout());
        GridBagUtil.add(holdPanel, planeLab, 0, 0, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(holdPanel, d_planeCombo, 1, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(holdPanel, equalsLab, 2, 0, 1, 1, 0, 0, 0, 6, 0, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(holdPanel, d_planeLoc, 3, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
        
        // Row 0 holds the plane selector and location across six columns; the Bounds separator and
        // the box panel follow in rows 1 and 2.
        GridBagUtil.add(this, holdPanel, 0, 0, 6, 1, 0, 0, 6, 0, 0, 0, 0, GridBagConstraints.WEST);
        

        TitleSeparator path = new TitleSeparator(Intl.intl("Bounds"));
        
        guiPanel boxPanel = d_boxGeomEditor.getPanel();

        GridBagUtil.add(this, path, 0, 1, 6, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, boxPanel, 0, 2, 6, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.addGlue(this);
        
        // Sets the enabled bound fields for the X plane before any selection event arrives.
        selectPlane(X_PLANE);
        
    }

    /**
     * The initial value is given in srcUnit, but the field shows it in unit-system source 0, the
     * unit getArea squares.
     */
    private static ValueField<UnitDouble> newField(boolean emptyAllowed,
            double initVal, Unit srcUnit) {
        ValueField<UnitDouble> field = ValueFields.udFld(new UnitDouble(initVal, srcUnit), UnitSystem.getSource(0));
        field.setColumns(8);
        field.setNullAllowed(emptyAllowed);
        return field;
    }
    
    public String getGeomName() {
        return Intl.intl("Rectangle");
    }
    
    public guiPanel getPanel() { return this; }
    
    public String[] getFaceNames() {
        return new String[] {FACE_NAME};
    }
    public int getNumFaces() {
        return 1;
    }

    public int[] getFaceOrder(IGeomNode geom) {
        return null;
    }
    
    public guiComboBox<String> getPlaneCB() {
        return d_planeCombo;
    }

    
    public AABoxGeomEditor getBoxGeomEditor() {
        return d_boxGeomEditor;
    }

    /**
     * Area of the rectangle from the two in-plane spans, in the square of the length source unit.
     * For example, an X plane with Y 1 to 3 and Z 0 to 2 gives (3 - 1) * (2 - 0) = 4. With no
     * plane selected, or an in-plane bound left blank, the zero area is returned.
     */
    public UnitDouble getArea() {
        Unit unit = UnitSystem.getSource(0).getUnit();
        
        UnitDouble area = new UnitDouble(0.0, unit.multiply(unit));
        
        ValueField[] min = d_boxGeomEditor.getMinFields();
        ValueField[] max = d_boxGeomEditor.getMaxFields();
        
        int plane = d_planeCombo.getSelectedIndex();
        
        switch(plane) {
            case X_PLANE: {
                UnitDouble minY = (UnitDouble) min[1].getValue();
                UnitDouble minZ = (UnitDouble) min[2].getValue();
                UnitDouble maxY = (UnitDouble) max[1].getValue();
                UnitDouble maxZ = (UnitDouble) max[2].getValue();
                
                area = calculateArea(minY, minZ, maxY, maxZ);
                
                break;
            }
            case Y_PLANE: {
                UnitDouble minX = (UnitDouble) min[0].getValue();
                UnitDouble minZ = (UnitDouble) min[2].getValue();
                UnitDouble maxX = (UnitDouble) max[0].getValue();
                UnitDouble maxZ = (UnitDouble) max[2].getValue();
                
                area = calculateArea(minX, minZ, maxX, maxZ);
                
                break;
            }
            case Z_PLANE: {
                UnitDouble minX = (UnitDouble) min[0].getValue();
                UnitDouble minY = (UnitDouble) min[1].getValue();
                UnitDouble maxX = (UnitDouble) max[0].getValue();
                UnitDouble maxY = (UnitDouble) max[1].getValue();
                
                area = calculateArea(minX, minY, maxX, maxY);
                
                break;
            }
        };
        
        return area;
    }
    
    /**
     * Returns (maxA - minA) * (maxB - minB) in the unit UnitDouble multiplication yields. A max
     * below its min gives a negative span; for example, A from 3 to 1 and B from 0 to 2 gives -2 *
     * 2 = -4.
     */
    private static UnitDouble calculateArea(UnitDouble minA, UnitDouble minB, UnitDouble maxA, UnitDouble maxB) {
        // Any blank bound gives a zero area in the squared source unit instead of reaching the
        // subtraction.
        if (minA == null || minB == null || maxA == null || maxB == null) {
            Unit unit = UnitSystem.getSource(0).getUnit();
            return new UnitDouble(0.0, unit.multiply(unit));
        }
        UnitDouble spanA = maxA.sub(minA);
        UnitDouble spanB = maxB.sub(minB);
        
        return spanA.multiply(spanB);
    }
    

    
    /**
     * After enabling, re-applying the current plane disables the out-of-plane bound fields again,
     * and with nothing selected it disables all of them. Disabling skips this step.
     */
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        
        if (enable) {
            selectPlane(d_planeCombo.getSelectedIndex());
        }
    }
    
    /**
     * Disables all six bound fields first, then re-enables only the pair lying in the plane, so
     * switching planes never leaves a stale axis editable. NO_PLANE or any unknown code leaves all
     * six disabled, and revalidate has Swing lay the panel out again.
     */
    public void selectPlane(int plane) {
        ValueField[] min = d_boxGeomEditor.getMinFields();
        ValueField[] max = d_boxGeomEditor.getMaxFields();
        
        for (int m = 0; m < min.length; m++)
            min[m].setEnabled(false);
        
        for (int m = 0; m < max.length; m++)
            max[m].setEnabled(false);
        
        switch(plane) {
            case X_PLANE: {
                min[1].setEnabled(true);
                max[1].setEnabled(true);
                
                min[2].setEnabled(true);
                max[2].setEnabled(true);
                
                break;
            }
            case Y_PLANE: {
                min[0].setEnabled(true);
                max[0].setEnabled(true);
                
                min[2].setEnabled(true);
                max[2].setEnabled(true);
                
                break;
            }
            case Z_PLANE: {
                min[0].setEnabled(true);
                max[0].setEnabled(true);
                
                min[1].setEnabled(true);
                max[1].setEnabled(true);
                
                break;
            }
        }
        
        revalidate();
    }

    /**
     * Checks the panel's own fields first, then each in-plane axis pair through
     * GeomGuiUtil.validateMinMax, returning false at the first failure. The two numbers passed
     * name the min and max slots in rectProp's data layout, so changing that layout means changing
     * them too.
     */
    public boolean validateData(Collection<? extends IPyroGeomSrc> objs,
            boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
                
        int selPlane = d_planeCombo.getSelectedIndex();
        
        // An axis is checked only when it lies in the selected plane; with nothing selected none
        // are checked. For example, on a Z plane checkX and checkY are true and checkZ is false.
        boolean checkX = selPlane == Y_PLANE || selPlane == Z_PLANE;
        boolean checkY = selPlane == X_PLANE || selPlane == Z_PLANE;
        boolean checkZ = selPlane == X_PLANE || selPlane == Y_PLANE;
        
        // Check box fields. What fields we check depends on which plane is being used
        ValueField[] min = d_boxGeomEditor.getMinFields();
        ValueField[] max = d_boxGeomEditor.getMaxFields();
        
        // Whenever X is checked (Y or Z plane) it is the first in-plane axis, so its values sit in
        // min A and max A, slots 2 and 4.
        if (checkX && !GeomGuiUtil.validateMinMax(this.getParent(), min[0], max[0],
                Intl.intl("Min X"), Intl.intl("Max X"), false, rectProp, 2, 4, objs,
                showWarn, allowModify))
            return false;
        
        if (checkY) {
            // Y is the first in-plane axis on an X plane (data 2/4) and the second on a Z plane (data 3/5)
        	int ix = (selPlane == X_PLANE) ? 2 : 3;
            if (!GeomGuiUtil.validateMinMax(this.getParent(), min[1], max[1], Intl.intl("Min Y"), Intl.intl("Max Y"),
            		false, rectProp, ix, ix + 2, objs, showWarn, allowModify))
            	return false;
        }
        
        // Whenever Z is checked (X or Y plane) it is the second in-plane axis, so its values sit
        // in min B and max B, slots 3 and 5.
        if (checkZ && !GeomGuiUtil.validateMinMax(this.getParent(), min[2], max[2],
                Intl.intl("Min Z"), Intl.intl("Max Z"), false, rectProp, 3, 5, objs,
                showWarn, allowModify))
            return false;
        
        return true;
    }
    
    // Data layout: plane, plane value, min A, min B, max A, max B
    private final GeomGuiUtil.AGeomProp<AARectangle> rectProp = new GeomGuiUtil.AGeomProp<AARectangle>() {

        // Slots 2 to 5 come from d_minx, d_miny, d_maxx and d_maxy, which this editor fills and
        // reads as the first and second in-plane axes, whatever the plane.
        protected double[] saveData(AARectangle geom) {
            return new double[] { geom.d_plane, geom.d_planeVal, geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy };
        }

        @Override
        protected AARectangle constructGeom(AARectangle baseGeom, double[] data) {
            // Rebuilds the rectangle from the six slots and keeps the flipped flag of the
            // rectangle being edited, since the panel has no control for it.
            return new AARectangle((byte)data[0], data[1], data[2], data[3], data[4], data[5], baseGeom.flipped);
        }

        
    };

    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // Reads six values in Geometry.LU across all geometries. The plane code travels in slot 0
        // as a unit value, and getValueNoUnit below recovers the raw code.
        UnitDouble[] data = GeomGuiUtil.getDataVals(geoms, rectProp, 6, Geometry.LU);
        
        if (data[0] == null) {
            // If there is a mix of planes, just load nothing
            d_planeCombo.setSelectedItem(null);
            d_planeLoc.setValue(null);
            d_boxGeomEditor.load((AABoxGeom)null);
        }
        else {
            byte planeb = (byte)(data[0].getValueNoUnit());
            d_planeLoc.setValue(data[1]);
            
            ValueField[] min = d_boxGeomEditor.getMinFields();
            ValueField[] max = d_boxGeomEditor.getMaxFields();
            
            // Each plane writes slots 2 to 5 into its own in-plane pair; on a Y plane, min A goes
            // to min X and min B to min Z. The explicit selectPlane makes field enabling match
            // without relying on a selection event.
            switch(planeb) {
                case X_PLANE: {
                    d_planeCombo.setSelectedIndex(X_PLANE);
                    selectPlane(X_PLANE);
                    
                    min[1].setValue(data[2]);
                    min[2].setValue(data[3]);
                    
                    max[1].setValue(data[4]);
                    max[2].setValue(data[5]);
                    
                    break;
                }
                case Y_PLANE: {
                    d_planeCombo.setSelectedIndex(Y_PLANE);
                    selectPlane(Y_PLANE);
                    
                    min[0].setValue(data[2]);
                    min[2].setValue(data[3]);
                    
                    max[0].setValue(data[4]);
                    max[2].setValue(data[5]);
                    
                    break;
                }
                case Z_PLANE: {
                    d_planeCombo.setSelectedIndex(Z_PLANE);
                    selectPlane(Z_PLANE);
                    
                    min[0].setValue(data[2]);
                    min[1].setValue(data[3]);
                    
                    max[0].setValue(data[4]);
                    max[1].setValue(data[5]);
                    
                    break;
                }
            }
        }
    }

    /**
     * Does nothing while no plane is selected, so geometries loaded with mixed planes keep their
     * own planes and bounds.
     */
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        String planeStr = d_planeCombo.getSelectedItem();
        if (planeStr == null)
            return;
        
        ValueField[] min = d_boxGeomEditor.getMinFields();
        ValueField[] max = d_boxGeomEditor.getMaxFields();
        
        // The combo index is stored directly as the plane code, and the switch picks which fields
        // fill min A, min B, max A and max B.
        byte plane = (byte)d_planeCombo.getSelectedIndex();
        ValueField<UnitDouble> minx, miny, maxx, maxy;
        switch(plane) {
            case 0: {
                plane = 0;
                minx = min[1];
                miny = min[2];
                maxx = max[1];
                maxy = max[2];
                
                break;
            }
            case 1: {
                plane = 1;
                minx = min[0];
                miny = min[2];
                maxx = max[0];
                maxy = max[2];
                
                break;
            }
            case 2: {
                plane = 2;
                minx = min[0];
                miny = min[1];
                maxx = max[0];
                maxy = max[1];
                
                break;
            }
            default:
                assert false;
                maxy = null;
                maxx = null;
                miny = null;
                minx = null;
                break;
        }
        
        // The plane code is wrapped as a UnitDouble in Geometry.LU, the unit given to setDataVals,
        // matching how load reads slot 0 back with getValueNoUnit. The other values follow
        // rectProp's slot order.
        GeomGuiUtil.setDataVals(geoms, rectProp, Geometry.LU, new UnitDouble(plane, Geometry.LU), d_planeLoc.getValue(),
                minx.getValue(), miny.getValue(), maxx.getValue(), maxy.getValue());
    }


    /**
     * Loads the rectangle's bounding box into the box editor, which fills all three axes including
     * the flat one, then selects the plane. Any plane code other than 0 or 1 selects Z.
     */
    public void load(AARectangle rec) {
        d_planeLoc.setValue(new UnitDouble(rec.d_planeVal, Geometry.LU));
        
        AABoxGeom tempGeom = new AABoxGeom(rec.getBoundingBox(new AABox()));

        d_boxGeomEditor.load(tempGeom);
        
        if (rec.d_plane == 0)
            d_planeCombo.setSelectedIndex(X_PLANE);
        else if (rec.d_plane == 1)
            d_planeCombo.setSelectedIndex(Y_PLANE);
        else
            d_planeCombo.setSelectedIndex(Z_PLANE);
    }
    

    public AARectangle saveData() {
        int selPlane = d_planeCombo.getSelectedIndex();
        
        // Uses the same in-plane test as validateData; which two axes are both saved decides the
        // plane code.
        boolean saveX = selPlane == Y_PLANE || selPlane == Z_PLANE;
        boolean saveY = selPlane == X_PLANE || selPlane == Z_PLANE;
        boolean saveZ = selPlane == X_PLANE || selPlane == Y_PLANE;
        
        // Takes the full box from the box editor but keeps only the in-plane coordinates. The
        // plane's own coordinate comes from the location field, converted to Geometry.LU.
        AABoxGeom tempBox = d_boxGeomEditor.save();
        
        Point3d min = tempBox.min;
        Point3d max = tempBox.max;
        
        double planeVal = d_planeLoc.getValue().getValue(Geometry.LU);
        
        // For example, with the Y plane selected, saveX and saveZ are true and saveY is false, so
        // the last branch builds plane 1 from min.x, min.z, max.x and max.z. Rectangles built here
        // are never flipped.
        if (saveX && saveY)
            return new AARectangle((byte) 2,  planeVal, min.x, min.y, max.x, max.y, false);
        else if (saveY && saveZ)
            return new AARectangle((byte) 0,  planeVal, min.y, min.z, max.y, max.z, false);
        else
            return new AARectangle((byte) 1,  planeVal, min.x, min.z, max.x, max.z, false);
        
    }
    
	/**
	 * Builds a box with zero thickness at the plane location and in-plane extents from the bound
	 * fields. For example, a Z plane at 5 with X from 0 to 2 and Y from 1 to 3 gives min (0, 1, 5)
	 * and max (2, 3, 5). Returns null when the box editor has no fields, no plane is selected or
	 * the location is blank.
	 */
	public UnitAABox getBoundingBox() {
		ValueField<UnitDouble>[] min = d_boxGeomEditor.getMinFields();
		if (min == null) return null;
		ValueField<UnitDouble>[] max = d_boxGeomEditor.getMaxFields();
		if (max == null) return null;
		int plane = d_planeCombo.getSelectedIndex();
		if (plane < X_PLANE || plane > Z_PLANE) return null;
		UnitDouble planeLoc = d_planeLoc.getValue();
		if (planeLoc == null) return null;

		// Empty bound fields give null values; treat them as no box
		try {
			switch (plane) {
			case X_PLANE:
				return new UnitAABox(new UnitPoint3D(
						planeLoc, min[1].getValue(), min[2].getValue()),
						new UnitPoint3D(planeLoc, max[1].getValue(), max[2]
								.getValue()));

			case Y_PLANE:
				return new UnitAABox(new UnitPoint3D(min[0].getValue(), planeLoc,
						min[2].getValue()), new UnitPoint3D(max[0].getValue(),
						planeLoc, max[2].getValue()));
				
			case Z_PLANE:
				return new UnitAABox(new UnitPoint3D(
						min[0].getValue(), min[1].getValue(), planeLoc),
						new UnitPoint3D(max[0].getValue(), max[1].getValue(),
								planeLoc));
			default:
				return null;
			}
		} catch (NullPointerException e) {
			return null;
		}

	}

}
