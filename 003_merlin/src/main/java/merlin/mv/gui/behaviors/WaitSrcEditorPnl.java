/*
 * Edits a wait-until source by letting the user pick one of several kinds, each with its own
 * editor, inside a MultiValEditor. getEntries turns a unit and an option bit mask into one entry
 * per enabled kind. Three nested editors back the kinds: one time curve, an offset plus interval
 * pair of curves, and a one-column table of fixed times. Each nested editor reads a source in
 * loadValue, builds a new source in saveValue, and checks its fields in validateData. The curve
 * editors and the list check all use the zero-second lower bound from getTimeRange.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.AValEditor;
import merlin.gui.value.IValEditor;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.IListenerStripper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUtil;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;

public class WaitSrcEditorPnl extends MultiValEditor<IWaitUntilSrc> {

    /**
     * Each option is a distinct bit, so options can be OR-ed together; OPT_ALL is 1|2|4 = 7.
     */
    public static final int OPT_SINGLE_TIME = 1;
    public static final int OPT_INTERVAL = 2;
    public static final int OPT_LIST = 4;
    public static final int OPT_ALL = OPT_SINGLE_TIME | OPT_INTERVAL | OPT_LIST;

    public static Collection<MultiValEditor.Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> getEntries(int unit, int options) {
        List<MultiValEditor.Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> entries = new ArrayList<>();

        // An option is enabled only if all its bits are set in the mask. For example, options = 5
        // (single | list) gives 5 & 2 = 0 for OPT_INTERVAL, so the interval entry is left out.
        IntPredicate opt = option -> (option & options) == option;

        if (opt.test(OPT_SINGLE_TIME)) {
            IValEditor<IWaitUntilSrc.SimpleWaitUntilSrc> simpleEditor = new SimpleWaitSrcEditor(unit);
            // Entries are added in the order single, list, interval, which is not the numeric
            // order of the flags. Each entry pairs its editor with a non-null test on the source
            // and the matching IWaitUntilSrc conversion method.
            entries.add(new MultiValEditor.Entry<>(
                    Intl.intl("Wait until a specific time"),
                    Intl.intl("Enter a single time. Occupants will wait until this time."),
                    simpleEditor,
                    waitSrc -> waitSrc != null,
                    () -> true,
                    IWaitUntilSrc::convertToSimple));
        }

        if (opt.test(OPT_LIST)) {
            IValEditor<IWaitUntilSrc.ListedWaitUntilSrc> listEditor = new ListWaitSrcEditor(unit);
            entries.add(new MultiValEditor.Entry<>(
                    Intl.intl("Wait until next scheduled time"),
                    Intl.intl("Enter a list of times. Occupants will wait until the next time in the list."),
                    listEditor,
                    waitSrc -> waitSrc != null,
                    () -> true,
                    IWaitUntilSrc::convertToList));
        }

        if (opt.test(OPT_INTERVAL)) {
            IValEditor<IWaitUntilSrc.CycledWaitUntilSrc> intervalEditor = new IntervalWaitSrcEditor(unit);
            entries.add(new MultiValEditor.Entry<>(
                    Intl.intl("Wait until next periodic time"),
                    Intl.intl("Enter a periodic function. Occupants will wait until the next time in this function."),
                    intervalEditor,
                    waitSrc -> waitSrc != null,
                    () -> true,
                    IWaitUntilSrc::convertToIntervals));
        }

        return entries;
    }

    public WaitSrcEditorPnl(int unit) {
        // With no option mask given, all three kinds are offered.
        this(unit, OPT_ALL);
    }

    public WaitSrcEditorPnl(int unit, int options) {
        super(IWaitUntilSrc.class, getEntries(unit, options), true);
    }

    /**
     * Returns a new range bounded below at zero seconds on each call. It is used by every curve
     * editor and by the list's first-value check.
     */
    private static UnitDoubleVR getTimeRange() {
        return UnitDoubleVR.above(0, SI.SECOND, true);
    }

    private static class SimpleWaitSrcEditor extends AValEditor<IWaitUntilSrc.SimpleWaitUntilSrc> {

        private VerboseCurveEditor d_editor;

        public SimpleWaitSrcEditor(int unit) {
            super(IWaitUntilSrc.SimpleWaitUntilSrc.class);
            // registerEd returns the editor it is given, so the field holds the same instance that
            // the base class tracks.
            d_editor = registerEd(new VerboseCurveEditor(unit, false, getTimeRange()));

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(Intl.intl("Time:"), d_editor, 1.0, 0);
            gbh.finalizeRows();
        }

        @Override
        public void add(GridBagHelper gb) {
            // Unlike the list editor, this editor shares the current row with a 1.0 weight.
            gb.add(this, 1.0);
        }

        @Override
        protected void loadValue(IWaitUntilSrc.SimpleWaitUntilSrc value) {
            // Reads d_waitTime straight from the value, so loadValue expects a non-null source.
            ICurve distribution = value.d_waitTime;
            d_editor.setValue(distribution);
        }

        @Override
        protected IWaitUntilSrc.SimpleWaitUntilSrc saveValue() {
            ICurve times = d_editor.getValue();
            // Each save builds a new source from the current curve rather than changing the one
            // that was loaded.
            return new IWaitUntilSrc.SimpleWaitUntilSrc(times);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            return true;
        }
    }

    private static class IntervalWaitSrcEditor extends AValEditor<IWaitUntilSrc.CycledWaitUntilSrc> {

        private VerboseCurveEditor d_initTimeEditor;
        private VerboseCurveEditor d_intervalEditor;

        public IntervalWaitSrcEditor(int unit) {
            super(IWaitUntilSrc.CycledWaitUntilSrc.class);

            UnitDoubleVR range = getTimeRange();
            d_initTimeEditor = registerEd(new VerboseCurveEditor(unit, false, range));
            d_intervalEditor = registerEd(new VerboseCurveEditor(unit, false, range));

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new guiLabel(Intl.intl("Time offset:")), d_initTimeEditor, 1.0, 0);
            gbh.addRow(new guiLabel(Intl.intl("Time interval:")), d_intervalEditor, 1.0, 0);
            gbh.finalizeRows();
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(this, 1.0);
        }

        @Override
        protected void loadValue(IWaitUntilSrc.CycledWaitUntilSrc value) {
            // Listeners are stripped from both editors so that setting the two curves in turn does
            // not fire change events for a half-loaded pair.
            IListenerStripper initStripper = guiUtil.stripListeners(d_initTimeEditor);
            IListenerStripper ntrvlStripper = guiUtil.stripListeners(d_intervalEditor);

            d_initTimeEditor.setValue(value.d_initialTime);
            d_intervalEditor.setValue(value.d_intervalTime);

            // Both editors are restored only after both values are set.
            initStripper.restore();
            ntrvlStripper.restore();
        }

        @Override
        protected IWaitUntilSrc.CycledWaitUntilSrc saveValue() {
            return new IWaitUntilSrc.CycledWaitUntilSrc(d_initTimeEditor.getValue(), d_intervalEditor.getValue());
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            ICurve initCurve = d_initTimeEditor.getValue();
            ICurve intervalCurve = d_intervalEditor.getValue();
            // The base check alone does not reject an empty field, so both curves are tested for
            // null here. The warning dialog appears only when showWarn is true, but the method
            // returns false either way.
            if (initCurve == null
                    || intervalCurve == null) {
                if (showWarn) {
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("A value must be entered for all parameters."));
                }
                return false;
            }

            return true;
        }
    }

    private static class ListWaitSrcEditor extends AValEditor<IWaitUntilSrc.ListedWaitUntilSrc> {

        private final guiTable d_table;

        public ListWaitSrcEditor(int unit) {
            super(IWaitUntilSrc.ListedWaitUntilSrc.class);
            String[] headers = {Intl.intl("Time")};
            Class<?>[] clazzes = {UnitDouble.class};

            // The table has one fixed column of UnitDouble values headed "Time".
            guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes), 30);
            d_table = registerEd(ed.getTable());
            d_table.addValueChangedListener("value");
            // The cell editor shows times in the unit that the application's unit system maps to
            // the unit index passed to the constructor.
            d_table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)));
            d_table.setNullValuesAllowed(false);
            d_table.autoSizeColumns(500);
            d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
            // The viewport takes the table's preferred width, and its height is capped at 500
            // pixels so that a long list scrolls.
            d_table.setPreferredScrollableViewportSize(new Dimension(
                    d_table.getPreferredSize().width,
                    Math.min(500, d_table.getPreferredSize().height)));

            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(ed);
            gbh.finalizeRows();
        }

        /**
         * Adds this editor as a row of its own so the list can take up the
         * whole width.
         */
        @Override
        public void add(GridBagHelper gb) {
            gb.addRow(this, 1.0);
        }

        @Override
        protected void loadValue(IWaitUntilSrc.ListedWaitUntilSrc value) {
            // Listeners are stripped so that clearing and refilling the rows does not report each
            // change as a user edit.
            IListenerStripper stripper = guiUtil.stripListeners(d_table);
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();

            // Remove all the old values.
            for (int count = model.getRowCount(), i = count - 1; i >= 0; i--) {
                // Rows are removed from last to first, so the indices still to be removed stay
                // valid after each removal.
                model.removeRow(i);
            }

            // A null source leaves the table empty.
            if (value != null) {
                List<ICurve> curves = value.d_goTimes;
                for (int i = 0; i < curves.size(); i++) {
                    // Each listed curve is shown by its average value, so only a single time per
                    // row is kept in the table.
                    UnitDouble time = curves.get(i).getAvg();
                    model.setValueAt(time, i, 0);

                }
            }

            // Listeners are restored only after the table holds the full new list.
            stripper.restore();
        }

        @Override
        protected IWaitUntilSrc.ListedWaitUntilSrc saveValue() {
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
            int rows = model.getRowCount();
            List<ICurve> times = new ArrayList<>(rows);
            // Null cells are skipped, so blank rows vanish on save. For example, rows 5 s, blank,
            // 9 s save as two constant curves [5 s, 9 s].
            for (int r = 0; r < rows; r++) {
                UnitDouble time = (UnitDouble) model.getValueAt(r, 0);
                if (time != null) {
                    times.add(new ConstantCurve(time));
                }
            }

            return new IWaitUntilSrc.ListedWaitUntilSrc(times);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
            // Only the first non-null value is checked against this range.
            UnitDoubleVR range = getTimeRange();

            int rowCount = model.getRowCount();
            UnitDouble prevVal = null;
            for (int rowIx = 0; rowIx < rowCount; rowIx++) {
                UnitDouble val = (UnitDouble) model.getValueAt(rowIx, 0);
                // Blank rows are ignored here, just as saveValue drops them. The ordering check
                // compares each value with the last non-null one.
                if (val != null) {
                    if (prevVal != null) {
                        // Check that it is a strictly increasing sequence.
                        if (val.compareTo(prevVal) <= 0) {
                            // For example, with rows 10 s, 20 s and 20 s, the third row is flagged
                            // because 20 <= 20. The first failure flags that cell and stops the
                            // check.
                            d_table.flagInvalidCell(rowIx, 0, showWarn, allowModify,
                                    Intl.intl("Wait times must be listed in ascending order."));

                            return false;
                        } else {
                            prevVal = val;
                        }
                    } else {
                        // Check for an invalid first value.
                        if (!range.checkValue(val)) {
                            // A first value outside the zero-second lower bound is flagged with
                            // the range's own description.
                            String error = range.describeRange();
                            d_table.flagInvalidCell(rowIx, 0, showWarn, allowModify, error);
                            return false;
                        }
                        prevVal = val;
                    }
                }
            }
            // An empty or all-blank table passes.
            return true;
        }
    }
}
