/*
 * Edits a ConstantCurve through one unit-aware number field that is checked against the given
 * range. loadValue puts the curve's getMax value into the field, and saveValue builds a new
 * ConstantCurve from the field's current value.
 */
package merlin.gui.stat;

import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.ConstantCurve;

public class ConstantEditor extends AValEditor<ConstantCurve> {

    private final ValueField<UnitDouble> d_fldConst;

    public ConstantEditor(int unit, UnitDoubleVR range) {
        super(ConstantCurve.class);
        d_fldConst = registerEd(MerlinValueFields.udFld(range, unit));

        GridBagHelper constantGB = new GridBagHelper(this, false);
        constantGB.addRow(new Object[]{d_fldConst, 1d});
    }

    @Override
    public void add(GridBagHelper gb) {
        // When this editor is placed in another layout, only the field is added, filling
        // horizontally, and not this panel.
        gb.add(new Object[]{d_fldConst, GridBagHelper.Fill.HORIZONTAL});
    }

    @Override
    protected ConstantCurve saveValue() {
        return new ConstantCurve((UnitDouble) d_fldConst.getValue());
    }

    @Override
    public void loadValue(ConstantCurve value) {
        d_fldConst.setValue(value.getMax());
    }
}
