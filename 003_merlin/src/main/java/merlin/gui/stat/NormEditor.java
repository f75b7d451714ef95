/*
 * Edits a normal distribution's bounds, mean and standard deviation through four unit-aware value
 * fields laid out in a two-row grid. The constructor builds the fields, saveValue packs their
 * current values into a new StdNormCurve, and loadValue spreads a curve back into them.
 * validateData first defers to the base editor's check. It then enforces min <= max, then min <=
 * mean <= max, then a non-negative standard deviation, stopping at the first failure and showing a
 * warning only when showWarn is set.
 */
package merlin.gui.stat;

import java.util.function.Supplier;

import merlin.Intl;
import merlin.gui.MerlinValueFields;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.SIUS;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.StdNormCurve;

/**
 * Editor for the min, max, mean and standard deviation of a normal distribution.
 */
public class NormEditor extends AValEditor<StdNormCurve> {
    private ValueField<UnitDouble> d_min, d_max, d_mean, d_stdDev;

    public NormEditor(int unitType) {
        // Delegates with a default range built by UnitDoubleVR.above from zero in the SI unit of
        // unitType.
        this(unitType, UnitDoubleVR.above(0.0, SIUS.unit(unitType), true));
    }

    public NormEditor(int unitType, UnitDoubleVR range) {
        super(StdNormCurve.class);

        // Each call of the supplier makes a fresh field that starts at zero in the unit's SI unit,
        // shares the one range, and passes through registerEd before it is stored. The standard
        // deviation field is bound by the same range as the bounds and mean.
        Supplier<ValueField<UnitDouble>> fieldFactory = () -> registerEd(MerlinValueFields.udFld(new UnitDouble(0.0, SIUS.unit(unitType)), range, unitType));
        d_min = fieldFactory.get();
        d_max = fieldFactory.get();
        d_mean = fieldFactory.get();
        d_stdDev = fieldFactory.get();

        guiLabel mean = new guiLabel(Intl.intl("Mean (\u03bc):"));
        mean.setToolTipText("The mean or average of this normal distribution.");

        guiLabel stDev = new guiLabel(Intl.intl("Std. Dev. (\u03c3):"));
        stDev.setToolTipText("The standard deviation of this normal distribution.");

        // The first row pairs Min and Max labels with their fields, and the second pairs the
        // tooltip-bearing mean and standard deviation labels; finalizeRows is called once both
        // rows are added.
        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
        gb.addRow(new Object[]{mean, d_mean, stDev, d_stdDev});
        gb.finalizeRows();
    }

    public void add(GridBagHelper gb) {
        gb.add(new Object[]{this, 1.0});
    }

    public StdNormCurve saveValue() {
        // The StdNormCurve constructor takes its arguments in the order min, max, mean, standard
        // deviation.
        return new StdNormCurve(
                d_min.getValue(), d_max.getValue(),
                d_mean.getValue(), d_stdDev.getValue());
    }

    public void loadValue(StdNormCurve snc) {
        d_min.setValue(snc.getMin());
        d_max.setValue(snc.getMax());
        // The curve's getAvg value goes into the mean field.
        d_mean.setValue(snc.getAvg());
        d_stdDev.setValue(snc.getStdDev());
    }

    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        UnitDouble min = d_min.getValue(),
                max = d_max.getValue();

        // The bounds are compared by the sign of their difference, so equal bounds pass; min 5 and
        // max 3 give 2, which fails.
        if (min.sub(max).getValueNoUnit() > 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(this,
                        Intl.intl("Req: Min <= Max"));
            }
            return false;
        }

        UnitDouble mean = d_mean.getValue();
        // Both sides of the mean are checked by the same subtraction test; with min 1, max 4 and
        // mean 5, mean minus max is 1 and the check fails.
        if (min.sub(mean).getValueNoUnit() > 0 || mean.sub(max).getValueNoUnit() > 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(this,
                        Intl.intl("Req: Min <= Mean <= Max"));
            }
            return false;
        }

        UnitDouble stdDev = d_stdDev.getValue();
        // A standard deviation of exactly zero is accepted; only negative values are rejected.
        if (stdDev.getValueNoUnit() < 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(this,
                        Intl.intl("Req: StdDev >= 0"));
            }
            return false;
        }
        return true;
    }
}
