/*
 * Modal dialog that asks for an axis and a coordinate near which to split a mesh, and shows the
 * mesh's bounding box in a disabled editor for reference. Callers read the choice through getAxis
 * and getValue. A static helper rounds numbers to significant figures.
 */
package eltabex.gui.grid;

import java.awt.Window;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.units.UnitDouble;

public class SplitMeshDlg extends guiDialog
{
    private static final long serialVersionUID = 2921449540230054081L;
    private guiComboBox<Geometry.Axis> d_cbAxis = new guiComboBox<Geometry.Axis>(Geometry.Axis.values());
    private ValueField<UnitDouble> d_value = ValueFields.udFld(UnitSystem.getSource(0));

    public SplitMeshDlg(Window owner, UnitSystem usys, AABox bounds)
    {
        super(owner, Intl.intl("Split Mesh"), 9);

        AABoxGeomEditor boundsDisp = new AABoxGeomEditor(false, true);
        boundsDisp.setEnabled(false);
        boundsDisp.load(new AABoxGeom(bounds));

        GridBagHelper baggins = new GridBagHelper(getDialogPane());
        baggins.addRow(Intl.intl("Split Near:"), d_cbAxis, "=", d_value);
        baggins.addFilledRow(new TitleSeparator(Intl.intl("Bounding Box")));
        baggins.addFilledRow(boundsDisp);
    }

    public Geometry.Axis getAxis()
    {
        return d_cbAxis.getSelectedItem();
    }

    public UnitDouble getValue()
    {
        return d_value.getValue();
    }

    /**
     * Zero returns at once because log10(0) is negative infinity; negative values take their
     * exponent from the absolute value. For 1234.5 with n=2: ceil(log10) = 4, power = −2,
     * round(12.345) = 12, and the result is 1200.
     */
    public static double roundToSignificantFigures(double num, int n)
    {
        if (num == 0)
            return 0;

        final double d = Math.ceil(Math.log10(num < 0 ? -num: num));
        final int power = n - (int)d;

        final double magnitude = Math.pow(10, power);
        final long shifted = Math.round(num * magnitude);
        return shifted/magnitude;
    }
}
