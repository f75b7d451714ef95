/*
 * Edits a discrete distribution (an IUrn of UnitDouble values) as a table with a percentage column
 * and a value column. loadValue clears the table and refills it from the urn's weights, turning
 * fractions into percentages and values into the display unit. saveValue reads the rows back,
 * skips incomplete ones and builds a new urn through UrnUtil. A one-permit semaphore guards
 * against reentry: the table listener and loadValue each take the permit with tryAcquire and skip
 * their work when it is already held, so rows rewritten during a load do not feed back through
 * updateValue. validateData requires every percentage to lie within 0 to 100 and the total to be
 * 100.
 */
package merlin.gui.stat;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.gui.value.AValEditor;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagHelper;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class DiscreteCurveEditor<T extends IUrn<UnitDouble>> extends AValEditor<T> {
    private final guiTable d_table;
    private final Unit d_unit;
    private final Semaphore d_valLock = new Semaphore(1);

    public DiscreteCurveEditor(int unit) {
        // The raw cast is needed because IUrn.class cannot be written directly as Class<T> for the
        // generic parameter.
        super((Class<T>) (Class) IUrn.class);
        UnitSystem us = MerlinApp.getApp().getUnitSystem();
        d_unit = us.getUnit(unit);

        /* Construct the table */
        String[] headers = new String[]{Intl.intl("%"), Intl.intl("Values")};
        guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, new Class[]{Double.class, UnitDouble.class}), 6);
        d_table = registerEd(ed.getTable());
        d_table.setNullValuesAllowed(false);
        // Each cell edit pushes the table's contents into the editor's value, unless a load
        // currently holds the permit.
        d_table.getModel().addTableModelListener(e -> {
            if (d_valLock.tryAcquire()) {
                try {
                    updateValue();
                } finally {
                    d_valLock.release();
                }
            }
        });
        // Values are entered and shown in the unit that the application's unit system maps to the
        // unit type given to the constructor.
        d_table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_unit));
        d_table.autoSizeColumns(700);
        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
        // The viewport keeps the table's preferred width and is at least 300 pixels tall.
        d_table.setPreferredScrollableViewportSize(new Dimension(
                d_table.getPreferredSize().width,
                Math.max(300, d_table.getPreferredSize().height)));

        /**
         * Layout the panel
         */
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(new Object[]{ed});
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(new Object[]{this, 1d});
    }

    @Override
    protected void loadValue(T value) {//load our table
        // If the permit is already held, the table is left as it is and this load is dropped.
        if (!d_valLock.tryAcquire()) {
            return;
        }
        try {
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int count = model.getRowCount();

        //remove all rows in the table model
        for (int m = count - 1; m >= 0; m--) {
            // Rows are removed from last to first, so the indices of the rows still to be removed
            // do not shift.
            model.removeRow(m);
        }

        if (value != null) {
            Map<UnitDouble, Double> weights = value.getWeights();
            int ix = 0;
            for (Map.Entry<UnitDouble, Double> entry : weights.entrySet()) {
                // A weight of 0.25 is shown as 25; the value's key is converted to the display
                // unit in the next column.
                model.setValueAt(100 * entry.getValue(), ix, 0);
                model.setValueAt(entry.getKey().convert(d_unit), ix, 1);
                ix++;
            }
        }
        // A freshly loaded table counts as unmodified, even though the listener was suppressed
        // during the rewrite.
        setModified(false);
        } finally {
            d_valLock.release();
        }
    }

    @Override
    protected T saveValue() {
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int rows = model.getRowCount();
        Map<UnitDouble, Double> vals = new HashMap<>();
        for (int row = 0; row < rows; row++) {
            Double x = (Double) model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble) model.getValueAt(row, 1);
            // Rows with a blank percentage or a blank value are left out of the saved urn.
            if (x == null || y == null) {
                continue;
            }
            // Percentages go back to fractions (25 becomes 0.25). If two rows hold equal values,
            // the later row's weight replaces the earlier one.
            vals.put(y, x / 100d);
        }
        
        return (T)UrnUtil.newUrn(vals);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        /* Validate the component fields first */
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        /* Ensure that each value is between 0 and 100 */
        for (int m = 0; m < d_table.getRowCount(); m++) {
            Double val = (Double) d_table.getValueAt(m, 0);
            // Blank percentages pass this check, and getTotalPercent also skips them, so they
            // count as zero.
            if (val == null) {
                continue;
            }
            if (val < 0 || val > 100) {
                if (showWarn) {
                    String msg = Intl.intl("Each percentage must be >= 0 && <= 100.");
                    d_table.flagInvalidCell(m, 0, showWarn, allowModify, msg);
                }
                return false;
            }
        }

        /* Add all percentages together and ensure that it is 100% */
        double totalPercent = getTotalPercent();
        // The tolerance is 1e-6, so 50 and 50 pass, while 33.3 three times (99.9) fails.
        if (!theUtil.eq(totalPercent, 100d, 1e-6)) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this,
                        Intl.intl("The total distribution must add to 100%."),
                        Intl.intl("Invalid Distribution"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        /* Valid */
        return true;
    }

    /**
     * Returns the total percent listed in the table.
     *
     * @return
     */
    private double getTotalPercent() {
        // The sum covers every non-null percentage in the model, whether or not the row's value
        // cell is filled.
        double percent = 0d;
        for (int m = 0; m < d_table.getModel().getRowCount(); m++) {
            Double val = (Double) d_table.getValueAt(m, 0);
            if (val != null) {
                percent += val;
            }
        }
        return percent;
    }
}
