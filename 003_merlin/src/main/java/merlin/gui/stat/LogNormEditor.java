/*
 * Edits a LogNormCurve through four unit-aware fields, laid out in two rows: min and max, then
 * location (μ) and scale (σ). Each field starts at zero in the given unit type and is checked
 * against the same range. loadValue copies getMin, getMax, getAvg and getStdDev into the fields.
 * saveValue passes the fields to the LogNormCurve constructor in that same order. validateData
 * runs the base field checks first and then adds two cross-field rules: min must not exceed max,
 * and scale must not be negative.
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
import melvotra.util.stat.LogNormCurve;

/**
 * Constructs a lognormal field.
 */
public class LogNormEditor extends AValEditor<LogNormCurve> {

    private ValueField<UnitDouble> d_min;
    private ValueField<UnitDouble> d_max;
    private ValueField<UnitDouble> d_logMean;
    private ValueField<UnitDouble> d_logStDev;

    /**
     * Creates a lognormal field of the specified unit type.
     *
     * @param unitType
     */
    public LogNormEditor(int unitType) {
        // The default range is bounded below at zero, in the SI unit for this unit type.
        this(unitType, UnitDoubleVR.above(0.0,SIUS.unit(unitType),true));
    }

    /**
     * Creates a lognormal field of the specified unit type.
     *
     * @param unitType
     * @param range the range of valid values
     */
    public LogNormEditor(int unitType, UnitDoubleVR range) {
        super(LogNormCurve.class);
        /* Each call creates and registers a separate field */
        Supplier<ValueField<UnitDouble>> fieldFactory = () ->
        {
            // Each field starts at zero and shares the one range, so limits on min and max apply
            // equally to μ and σ.
            return registerEd(MerlinValueFields.udFld(SIUS.newud(0.0, unitType), range, unitType));
        };

        d_min = fieldFactory.get();
        d_max = fieldFactory.get();
        d_logMean = fieldFactory.get();
        d_logStDev = fieldFactory.get();

        guiLabel location = new guiLabel(Intl.intl("Location (\u03bc):"));
        location.setToolTipText(Intl.intl("Location parameter (\u03bc) is the normal mean of this lognormal distribution."));
        guiLabel scale = new guiLabel(Intl.intl("Scale (\u03c3):"));
        scale.setToolTipText(Intl.intl("Scale parameter (\u03c3) is the normal std. dev. of this lognormal distribution - it must be positive or zero."));

        GridBagHelper gb = new GridBagHelper(this, false);
        gb.addRow(new Object[]{Intl.intl("Min:"), d_min, Intl.intl("Max:"), d_max});
        gb.addRow(new Object[]{location, d_logMean, scale, d_logStDev});
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb) {
        // When this editor is embedded, the whole panel is added with a weight of 1.
        gb.add(new Object[]{this, 1d});
    }

    @Override
    public void loadValue(LogNormCurve lnc) {
        d_min.setValue(lnc.getMin());
        d_max.setValue(lnc.getMax());
        d_logMean.setValue(lnc.getAvg());
        d_logStDev.setValue(lnc.getStdDev());
    }

    @Override
    public LogNormCurve saveValue() {
        return new LogNormCurve(d_min.getValue(), d_max.getValue(), d_logMean.getValue(), d_logStDev.getValue());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }
        UnitDouble min = d_min.getValue(), max = d_max.getValue();
        // The difference min minus max is tested; for example, min 5 and max 3 give 2, which
        // fails, while equal bounds pass.
        if (min.sub(max).getValueNoUnit() > 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Min <= Max"));
            }
            return false;
        }

        UnitDouble stdDev = d_logStDev.getValue();
        // A scale of zero is accepted; only a negative value is rejected.
        if (stdDev.getValueNoUnit() < 0) {
            if (showWarn) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Req: Scale parameter >= 0"));
            }
            return false;
        }

        return true;
    }
}
