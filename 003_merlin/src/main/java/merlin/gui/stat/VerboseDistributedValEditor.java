/*
 * Builds a choice editor for general distributed values in unit-aware doubles, letting the user
 * pick constant, uniform, normal, log-normal or discrete input. getEntries maps an option bit mask
 * to MultiValEditor entries. Each entry pairs a label, a tooltip, a sub-editor, a null-check
 * predicate, a boolean supplier and a CurveUtil converter that reshapes the current value into
 * that kind. With inline true, the four non-constant editors are embedded panels. Otherwise each
 * is wrapped in a button-style popup, and its supplier runs the popup's editValue. Unlike the
 * curve editor there is no disabled choice, and OPT_ALL includes the discrete flag.
 */
package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal<UnitDouble>> {
    /**
     * OPT_ALL is 1|2|4|8|16 = 31, so by default every kind, including discrete, is offered. Flag
     * 16 here means discrete, not disabled.
     */
    public static final int OPT_CONSTANT = 1,
            OPT_UNIFORM = 2,
            OPT_NORM = 4,
            OPT_LOGNORM = 8,
            OPT_DISCRETE = 16,
            OPT_ALL = OPT_CONSTANT | OPT_UNIFORM | OPT_NORM | OPT_LOGNORM | OPT_DISCRETE;

    public static Collection<MultiValEditor.Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>>
    getEntries(int unit, int options, boolean inline, UnitDoubleVR range) {
        List<MultiValEditor.Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> entries = new ArrayList<>();

        // A flag passes only if all its bits are set in options; for options 24, the log-normal
        // (8) and discrete (16) tests pass and the others fail.
        IntPredicate opt = bits -> (bits & options) == bits;

        // The constant editor is built even when OPT_CONSTANT is off. Its converter takes the
        // value without a cast, since entries are typed on IDistributedVal.
        ConstantEditor constEditor = new ConstantEditor(unit, range);
        if (opt.test(OPT_CONSTANT)) {
            entries.add(new MultiValEditor.Entry<IDistributedVal<UnitDouble>, ConstantCurve>(
                    Intl.intl("Constant"),
                    Intl.intl("Enter a constant value."),
                    constEditor,
                    curve -> curve != null,
                    () -> true,
                    curve -> CurveUtil.toConstantCurve(curve, unit)));
        }

        // Choose between a popup editor or inline editor
        BooleanSupplier normFunc = () -> true;
        // Inline editors need no extra step, so these suppliers just return true; the popup branch
        // replaces all four.
        BooleanSupplier uniformFunc = () -> true;
        BooleanSupplier logNormFunc = () -> true;
        BooleanSupplier discreteFunc = () -> true;

        // Each editor variable is assigned in exactly one branch below.
        IValEditor<StdNormCurve> normEditor;
        IValEditor<UniformCurve> uniformEditor;
        IValEditor<LogNormCurve> logNormEditor;
        IValEditor<IUrn<UnitDouble>> discreteEditor;

        if (inline) {
            normEditor = new NormEditor(unit, range);
            uniformEditor = new UniformEditor(unit, range);
            logNormEditor = new LogNormEditor(unit, range);
            // The discrete editor takes only the unit type and not the range, in both inline and
            // popup form.
            discreteEditor = new DiscreteCurveEditor(unit);
        } else {
            // Each popup gets a supplier that creates a new inline editor and a dialog title. The
            // discrete popup is given the raw IUrn class, which the raw constructor call lets
            // through for the IUrn<UnitDouble> variable.
            DlgCurveEditor<StdNormCurve> dlgStdNormEditor =
                    new DlgCurveEditor(StdNormCurve.class, () -> new NormEditor(unit, range), Intl.intl("Normal Distribution"));
            DlgCurveEditor<UniformCurve> dlgUniformEditor =
                    new DlgCurveEditor(UniformCurve.class, () -> new UniformEditor(unit, range), Intl.intl("Uniform Distribution"));
            DlgCurveEditor<LogNormCurve> dlgLogNormEditor =
                    new DlgCurveEditor(LogNormCurve.class, () -> new LogNormEditor(unit, range), Intl.intl("Log Normal Distribution"));
            DlgCurveEditor<IUrn<UnitDouble>> dlgDiscreteCurveEditor =
                    new DlgCurveEditor(IUrn.class, () -> new DiscreteCurveEditor(unit), Intl.intl("Discrete Distribution"));

            // In popup mode, the entry's supplier result is whatever the popup's editValue
            // returns.
            normFunc = () -> dlgStdNormEditor.editValue();
            uniformFunc = () -> dlgUniformEditor.editValue();
            logNormFunc = () -> dlgLogNormEditor.editValue();
            discreteFunc = () -> dlgDiscreteCurveEditor.editValue();
            normEditor = dlgStdNormEditor;
            uniformEditor = dlgUniformEditor;
            logNormEditor = dlgLogNormEditor;
            discreteEditor = dlgDiscreteCurveEditor;
        }

        // Entries are appended in a fixed order (constant, uniform, normal, log-normal, discrete),
        // whatever the order of the option bits.
        if (opt.test(OPT_UNIFORM)) {
            entries.add(new MultiValEditor.Entry<IDistributedVal<UnitDouble>, UniformCurve>(
                    Intl.intl("Uniform"),
                    Intl.intl("Enter a uniform distribution."),
                    uniformEditor,
                    curve -> curve != null,
                    uniformFunc,
                    curve -> CurveUtil.toUniformCurve(curve, unit)));
        }
        if (opt.test(OPT_NORM)) {
            entries.add(new MultiValEditor.Entry<IDistributedVal<UnitDouble>, StdNormCurve>(
                    Intl.intl("Normal"),
                    Intl.intl("Enter a normal distribution."),
                    normEditor,
                    curve -> curve != null,
                    normFunc,
                    curve -> CurveUtil.toStdNormCurve(curve, unit)));
        }
        if (opt.test(OPT_LOGNORM)) {
            entries.add(new MultiValEditor.Entry<IDistributedVal<UnitDouble>, LogNormCurve>(
                    Intl.intl("Log-normal"),
                    Intl.intl("Enter a log normal distribution."),
                    logNormEditor,
                    curve -> curve != null,
                    logNormFunc,
                    curve -> CurveUtil.toLogNormCurve(curve, unit)));
        }
        if (opt.test(OPT_DISCRETE)) {
            // The discrete entry's converter turns the current value into an urn through
            // CurveUtil.toDiscreteCurve in the given unit.
            entries.add(new MultiValEditor.Entry<IDistributedVal<UnitDouble>, IUrn<UnitDouble>>(
                    Intl.intl("Discrete"),
                    Intl.intl("Enter a discrete distribution."),
                    discreteEditor,
                    curve -> curve != null,
                    discreteFunc,
                    curve -> CurveUtil.toDiscreteCurve(curve, unit)));
        }

        // If options selects no flags, the list is empty.
        return entries;
    }

    public VerboseDistributedValEditor(int unit, boolean inline) {
        this(unit, inline, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }

    public VerboseDistributedValEditor(int unit, boolean inline, UnitDoubleVR range) {
        this(unit, inline, OPT_ALL, range);
    }

    public VerboseDistributedValEditor(int unit, boolean inline, int options) {
        this(unit, inline, options, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }

    /**
     * The full constructor; the other three delegate here with default options or range.
     */
    public VerboseDistributedValEditor(int unit, boolean inline, int options, UnitDoubleVR range) {
        super(IDistributedVal.class, getEntries(unit, options, inline, range), false);
    }

    /**
     * A button-mode popup whose summary text comes from guiCurveUtil.format without a unit type.
     */
    private static class DlgCurveEditor<T extends IDistributedVal<UnitDouble>> extends PopupValEditor<T> {
        public DlgCurveEditor(Class<T> type, Supplier<? extends IValEditor<T>> editor, String desc) {
            super(PopupValEditor.Mode.BUTTON, type, desc, editor,
                    curve -> guiCurveUtil.format(curve));
        }
    }
}
