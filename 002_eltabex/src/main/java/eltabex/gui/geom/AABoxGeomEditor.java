/*
 * Edits an axis-aligned box through six length fields, a min and a max for each of X, Y and Z. It
 * works in two modes: load and save of one AABoxGeom, where blank fields become 0, and load, save
 * and validate over a collection of geometry sources through GeomGuiUtil. For the collection mode
 * the boxProp adapter flattens a box into six numbers and rebuilds it from them. Validation first
 * checks the fields, then checks min against max on each axis, rejecting a flat box unless equal
 * values are allowed.
 */
package eltabex.gui.geom;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Edits an axis-aligned box as min and max X, Y, Z.
 */
public class AABoxGeomEditor extends guiPanel implements IGeomEditor<AABoxGeom> {
    private static final long serialVersionUID = 6071233940573826174L;

    /**
     * Used both for the row labels and for the names of the min and max fields in validation
     * messages.
     */
    private static final String[] AXES = { "X", "Y", "Z" };

    /**
     * Indexed by axis, 0 for X, 1 for Y and 2 for Z, in the same order as d_max.
     */
    private final ValueField<UnitDouble>[] d_min;
    private final ValueField<UnitDouble>[] d_max;
    /** whether a box may be flat (min equal to max) on an axis */
    private final boolean d_equalAllowed;

    /** Data layout: min x, min y, min z, max x, max y, max z */
    private static final GeomGuiUtil.AGeomProp<AABoxGeom> boxProp = new GeomGuiUtil.AGeomProp<AABoxGeom>() {
        @Override
        protected double[] saveData(AABoxGeom geom) {
            // Index m holds the min and m+3 the max of axis m, for example 4 is max Y;
            // validateData relies on this pairing.
            return new double[] { geom.min.x, geom.min.y, geom.min.z, geom.max.x, geom.max.y, geom.max.z };
        }

        @Override
        protected AABoxGeom constructGeom(AABoxGeom baseGeom, double[] data) {
            // baseGeom is not used; the box is rebuilt from the six values alone.
            return new AABoxGeom(new Point3d(data[0], data[1], data[2]), new Point3d(data[3], data[4], data[5]));
        }
    };

    /**
     * @param emptyAllowed  whether the fields may be left blank (a mixed selection keeps its values)
     * @param showLabels    whether the Min/Max column titles are shown
     */
    public AABoxGeomEditor(boolean emptyAllowed, boolean showLabels) {
        // Equal min and max is not allowed by default, so flat boxes fail validation.
        this(emptyAllowed, showLabels, false);
    }

    /**
     * @param equalAllowed  whether min may equal max on an axis
     */
    @SuppressWarnings("unchecked")
    public AABoxGeomEditor(boolean emptyAllowed, boolean showLabels, boolean equalAllowed) {
        super(new GridBagLayout());
        d_equalAllowed = equalAllowed;
        d_min = new ValueField[3];
        d_max = new ValueField[3];
        // When the column titles are shown they take row 0, which moves the axis rows down by one.
        int row = 0;
        if (showLabels) {
            GridBagUtil.add(this, new guiLabel(Intl.intl("Min")), 1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(Intl.intl("Max")), 2, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            row++;
        }
        // Each axis row has its label in column 0, min in column 1 and max in column 2; fields
        // start as a unit box, 0 to 1.
        for (int m = 0; m < 3; ++m, ++row) {
            d_min[m] = newField(emptyAllowed, 0.0);
            d_max[m] = newField(emptyAllowed, 1.0);
            GridBagUtil.add(this, new guiLabel(AXES[m] + ":"), 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_min[m], 1, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_max[m], 2, row, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        }
        GridBagUtil.addGlue(this);
    }

    private static ValueField<UnitDouble> newField(boolean emptyAllowed, double initVal) {
        // The default value is in meters; the field gets its display unit from
        // UnitSystem.getSource(0).
        ValueField<UnitDouble> field = ValueFields.udFld(new UnitDouble(initVal, SI.METER), UnitSystem.getSource(0));
        field.setColumns(8);
        field.setNullAllowed(emptyAllowed);
        return field;
    }

    public ValueField<UnitDouble>[] getMinFields() { return d_min; }

    public ValueField<UnitDouble>[] getMaxFields() { return d_max; }

    /** Listens to value changes of all six fields. */
    public void addPropertyChangeListeners(PropertyChangeListener l) {
        for (int m = 0; m < 3; ++m) {
            d_min[m].addPropertyChangeListener("value", l);
            d_max[m].addPropertyChangeListener("value", l);
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // The overridden panel method does not reach the child fields on its own, so each field is
        // enabled or disabled here.
        super.setEnabled(enable);
        for (int m = 0; m < 3; ++m) {
            d_min[m].setEnabled(enable);
            d_max[m].setEnabled(enable);
        }
    }

    @Override
    public String getGeomName() { return Intl.intl("Box"); }

    @Override
    public guiPanel getPanel() { return this; }

    @Override
    public int getNumFaces() { return 6; }

    @Override
    public String[] getFaceNames() {
        // The face names go axis by axis (min X, max X, min Y, ...), unlike boxProp's layout of
        // all mins and then all maxes.
        return new String[] { Intl.intl("Min X"), Intl.intl("Max X"), Intl.intl("Min Y"),
                Intl.intl("Max Y"), Intl.intl("Min Z"), Intl.intl("Max Z") };
    }

    @Override
    public int[] getFaceOrder(IGeomNode geom) { return null; }

    /** Loads one box; null blanks the fields. */
    public void load(AABoxGeom box) {
        for (int m = 0; m < 3; ++m) {
            // Values are taken in Geometry.LU, the same unit that save reads them back in.
            d_min[m].setValue(box == null ? null : new UnitDouble(get(box.min, m), Geometry.LU));
            d_max[m].setValue(box == null ? null : new UnitDouble(get(box.max, m), Geometry.LU));
        }
    }

    /** @return the box of the fields; blank fields count as 0 */
    public AABoxGeom save() {
        double[] v = new double[6];
        for (int m = 0; m < 3; ++m) {
            // A blank field counts as 0, so a blank min X with max X of 2 gives a box from 0 to 2
            // on X.
            v[m] = d_min[m].getValue() == null ? 0. : d_min[m].getValue().getValue(Geometry.LU);
            v[m + 3] = d_max[m].getValue() == null ? 0. : d_max[m].getValue().getValue(Geometry.LU);
        }
        return new AABoxGeom(new Point3d(v[0], v[1], v[2]), new Point3d(v[3], v[4], v[5]));
    }

    private static double get(Point3d p, int axis) {
        // Any axis other than 0 or 1 reads z.
        return axis == 0 ? p.x : axis == 1 ? p.y : p.z;
    }

    @Override
    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        // The six values come back in boxProp's layout: 0 to 2 fill the min fields and 3 to 5 fill
        // the max fields.
        UnitDouble[] data = GeomGuiUtil.getDataVals(geoms, boxProp, 6, Geometry.LU);
        for (int m = 0; m < 3; ++m) {
            d_min[m].setValue(data[m]);
            d_max[m].setValue(data[m + 3]);
        }
    }

    @Override
    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        // The field values are passed in boxProp's order, mins first and then maxes.
        GeomGuiUtil.setDataVals(geoms, boxProp, Geometry.LU, d_min[0].getValue(), d_min[1].getValue(),
                d_min[2].getValue(), d_max[0].getValue(), d_max[1].getValue(), d_max[2].getValue());
    }

    @Override
    public boolean validateData(Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify) {
        // The fields' own checks run first, and the per-axis min and max check runs only if they
        // pass.
        if (!validateData(showWarn, allowModify))
            return false;
        for (int m = 0; m < 3; ++m) {
            // m and m+3 tell validateMinMax which data slots hold this axis's min and max.
            if (!GeomGuiUtil.validateMinMax(getParent(), d_min[m], d_max[m],
                    Intl.intl("Min " + AXES[m]), Intl.intl("Max " + AXES[m]), d_equalAllowed, boxProp, m, m + 3,
                    geoms, showWarn, allowModify))
                return false;
        }
        return true;
    }
}
