/*
 * Edits a uniform distribution's lower and upper bound with two unit-aware fields on a single row.
 * saveValue builds a UniformCurve from the two fields and loadValue copies a curve's bounds back
 * into them. validateData adds a min <= max check after the base editor's own validation and warns
 * only when showWarn is set. The two fields are public, so other code can reach them directly.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;
import merlin.gui.value.EditValDlg;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.UniformCurve;

/**
 * Editor for the min and max of a uniform distribution.
 */
public class UniformEditor extends AValEditor<UniformCurve> {
    public ValueField<UnitDouble> d_min, d_max;

    public UniformEditor(int unitType) {
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }

    public UniformEditor(int unitType, UnitDoubleVR range) {
        super(UniformCurve.class);
        // Each field starts at zero, built with SIUS.newud for unitType, shares the given range
        // and is passed through registerEd.
        Supplier<ValueField<UnitDouble>> fieldFactory = () -> registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range, unitType));
        d_min = fieldFactory.get();
        d_max = fieldFactory.get();

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
        gb.finalizeRows();
    }

    public void add(GridBagHelper gb) {
        gb.add(new Object[]{this, 1.0});
    }

    public UniformCurve saveValue() {
        return new UniformCurve(d_min.getValue(), d_max.getValue());
    }

    public void loadValue(UniformCurve uc) {
        d_min.setValue(uc.getMin());
        d_max.setValue(uc.getMax());
    }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        UnitDouble min = d_min.getValue(),
                max = d_max.getValue();

        // Both values are read in min's unit, so the comparison works on plain doubles. Only v1 >
        // v2 fails: min 2 and max 2 pass, while min 3 and max 2 fail.
        Unit u = min.getUnit();
        double v1 = min.getValue(u), v2 = max.getValue(u);

        if (v1 > v2) {
            if (showWarn) {
                EditValDlg.showInvalidEntryMessage(this,
                        Intl.intl("Req: Min <= Max"));
            }
            return false;
        }
        return true;
    }
}
