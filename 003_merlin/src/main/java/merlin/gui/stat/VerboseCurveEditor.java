/*
 * Builds a choice editor for ICurve values in which the user picks one distribution kind, each
 * backed by its own sub-editor. getEntries turns an option bit mask into a list of MultiValEditor
 * entries. Each entry holds a label, a tooltip, an editor, a null-check predicate, a boolean
 * supplier and a converter that reshapes the current curve into that kind through CurveUtil. With
 * inline true, the uniform, normal and log-normal editors are embedded panels. Otherwise each is
 * wrapped in a button-style popup, and its supplier runs the popup's editValue. The constructors
 * default options to OPT_ALL and the range to values above zero.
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
import merlin.data.stat.DisabledCurve;
import merlin.gui.value.DisabledCurveEditor;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;

import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

public class VerboseCurveEditor extends MultiValEditor<ICurve> {
    /**
     * Flags are combined with bitwise or; OPT_ALL is 1|2|4|8 = 15 and leaves out OPT_DISABLED, so
     * the disabled choice appears only when 16 is passed explicitly.
     */
    public static final int OPT_CONSTANT = 1,
            OPT_UNIFORM = 2,
            OPT_NORM = 4,
            OPT_LOGNORM = 8,
            OPT_DISABLED = 16,
            OPT_ALL = OPT_CONSTANT | OPT_UNIFORM | OPT_NORM | OPT_LOGNORM;

    public static Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> getEntries(
            int unit, int options, boolean inline, UnitDoubleVR range) {
        List<MultiValEditor.Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();

        // A flag passes only if every one of its bits is set in options; for options 6 (uniform
        // plus normal), the tests for 2 and 4 pass and the test for 1 fails.
        IntPredicate opt = bits -> (bits & options) == bits;

        // The disabled entry is added first, so it heads the list when present. Its converter
        // ignores the incoming curve and always builds a new DisabledCurve in the unit's SI unit.
        if (opt.test(OPT_DISABLED)) {
            IValEditor<DisabledCurve> noneEditor = new DisabledCurveEditor(SIUS.unit(unit));
            BooleanSupplier noneFunc = () -> true;

            entries.add(new MultiValEditor.Entry<ICurve, DisabledCurve>(
                    Intl.intl("<disabled>"),
                    "",
                    noneEditor,
                    curve -> curve != null,
                    noneFunc,
                    curve -> new DisabledCurve(SIUS.unit(unit))));
        }

        // The constant editor is built even when OPT_CONSTANT is off. Its converter casts the
        // curve to IDistributedVal before calling CurveUtil.
        ConstantEditor constEditor = new ConstantEditor(unit, range);
        if (opt.test(OPT_CONSTANT)) {
            entries.add(new MultiValEditor.Entry<ICurve, ConstantCurve>(
                    Intl.intl("Constant"),
                    Intl.intl("Enter a constant value."),
                    constEditor,
                    curve -> curve != null,
                    () -> true,
                    curve -> CurveUtil.toConstantCurve((IDistributedVal) curve, unit)));
        }

        // Choose between a popup editor or inline editor
        BooleanSupplier normFunc = () -> true;
        // Inline editors need no extra step, so their suppliers just return true; the popup branch
        // replaces all three.
        BooleanSupplier uniformFunc = () -> true;
        BooleanSupplier logNormFunc = () -> true;

        // Each editor variable is assigned in exactly one branch below, so every entry gets either
        // an inline panel or a popup.
        IValEditor<StdNormCurve> normEditor;
        IValEditor<UniformCurve> uniformEditor;
        IValEditor<LogNormCurve> logNormEditor;

        if (inline) {
            normEditor = new NormEditor(unit, range);
            uniformEditor = new UniformEditor(unit, range);
            logNormEditor = new LogNormEditor(unit, range);
        } else {
            // Each popup gets a supplier that creates a new inline editor, plus a dialog title;
            // the raw constructor call skips generic checks on the class argument.
            DlgCurveEditor<StdNormCurve> dlgStdNormEditor =
                    new DlgCurveEditor(StdNormCurve.class, () -> new NormEditor(unit, range), Intl.intl("Normal Distribution"));
            DlgCurveEditor<UniformCurve> dlgUniformEditor =
                    new DlgCurveEditor(UniformCurve.class, () -> new UniformEditor(unit, range), Intl.intl("Uniform Distribution"));
            DlgCurveEditor<LogNormCurve> dlgLogNormEditor =
                    new DlgCurveEditor(LogNormCurve.class, () -> new LogNormEditor(unit, range), Intl.intl("Log Normal Distribution"));

            // In popup mode, the entry's supplier result is whatever the popup's editValue
            // returns.
            normFunc = () -> dlgStdNormEditor.editValue();
            uniformFunc = () -> dlgUniformEditor.editValue();
            logNormFunc = () -> dlgLogNormEditor.editValue();
            normEditor = dlgStdNormEditor;
            uniformEditor = dlgUniformEditor;
            logNormEditor = dlgLogNormEditor;
        }

        // Entries are appended in a fixed order (disabled, constant, uniform, normal, log-normal)
        // regardless of how the option bits were combined.
        if (opt.test(OPT_UNIFORM)) {
            entries.add(new MultiValEditor.Entry<ICurve, UniformCurve>(
                    Intl.intl("Uniform"),
                    Intl.intl("Enter a uniform distribution."),
                    uniformEditor,
                    curve -> curve != null,
                    uniformFunc,
                    curve -> CurveUtil.toUniformCurve((IDistributedVal) curve, unit)));
        }
        if (opt.test(OPT_NORM)) {
            entries.add(new MultiValEditor.Entry<ICurve, StdNormCurve>(
                    Intl.intl("Normal"),
                    Intl.intl("Enter a normal distribution."),
                    normEditor,
                    curve -> curve != null,
                    normFunc,
                    curve -> CurveUtil.toStdNormCurve((IDistributedVal) curve, unit)));
        }
        if (opt.test(OPT_LOGNORM)) {
            entries.add(new MultiValEditor.Entry<ICurve, LogNormCurve>(
                    Intl.intl("Log-normal"),
                    Intl.intl("Enter a log normal distribution."),
                    logNormEditor,
                    curve -> curve != null,
                    logNormFunc,
                    curve -> CurveUtil.toLogNormCurve((IDistributedVal) curve, unit)));
        }

        // If options selects no flags, the list is empty.
        return entries;
    }

    public VerboseCurveEditor(int unit, boolean inline) {
        this(unit, inline, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }

    public VerboseCurveEditor(int unit, boolean inline, UnitDoubleVR range) {
        this(unit, inline, OPT_ALL, range);
    }

    public VerboseCurveEditor(int unit, boolean inline, int options) {
        this(unit, inline, options, UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
    }

    /**
     * The full constructor; the other three delegate here with default options or range.
     */
    public VerboseCurveEditor(int unit, boolean inline, int options, UnitDoubleVR range) {
        super(ICurve.class, getEntries(unit, options, inline, range), false);
    }

    /**
     * A button-mode popup whose summary text comes from guiCurveUtil.format, called without a unit
     * type.
     */
    private static class DlgCurveEditor<T extends ICurve> extends PopupValEditor<T> {
        public DlgCurveEditor(Class<T> type, Supplier<? extends IValEditor<T>> editor, String desc) {
            super(PopupValEditor.Mode.BUTTON, type, desc, editor,
                    curve -> guiCurveUtil.format((IDistributedVal) curve));
        }
    }
}
