/*
 * Keeps an editable table of points with X, Y and Z columns. Values are shown and typed in the
 * application's display length unit and converted to and from the model unit Geometry.LU by load,
 * setPoint and save. validateData checks the cells and then, when changes are allowed, offers to
 * drop repeated points: equal neighbours and, when autoWrap is set, a last row equal to the first.
 * markRows lets callers point the user at bad rows by selecting them.
 */
package eltabex.gui.geom;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.geom.Geometry;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * A table of X, Y, Z points, in the display length unit.
 */
public class PointListEditor extends guiPanel {
    private static final long serialVersionUID = 4528127302655921463L;

    private final guiDefaultTableModel d_model;
    private final guiTable d_table;
    /** the last point closes the loop when it repeats the first */
    private final boolean d_autoWrap;

    public PointListEditor(boolean autoWrap) {
        super(new GridBagLayout());
        setMinimumSize(new Dimension(100, 100));
        d_autoWrap = autoWrap;

        guiTableEditor editor = new guiTableEditor(guiTableUtil.fixedColumnTable(
                new String[] { Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z") },
                new Class<?>[] { UnitDouble.class, UnitDouble.class, UnitDouble.class }), 0);
        d_table = editor.getTable();
        // One editor serves all three columns and uses the length unit the unit system gives at
        // construction time.
        guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(EltaBex.getApp().getUnitSystem().getLengthUnit());
        for (int m = 0; m < 3; ++m)
            d_table.getColumnModel().getColumn(m).setCellEditor(cellEditor);
        d_table.setPreferredScrollableViewportSize(new Dimension(200, 120));
        d_table.setNullValuesAllowed(false);
        d_model = (guiDefaultTableModel) d_table.getModel();

        GridBagUtil.add(this, editor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
    }

    public int getNumPoints() {
        return d_model.getRowCount();
    }

    /** Marks rows with bad input by selecting them. */
    public void markRows(int... rows) {
        d_table.getSelectionModel().clearSelection();
        for (int ix : rows)
            d_table.getSelectionModel().addSelectionInterval(ix, ix);
    }

    public void load(Collection<Point3d> points) {
        // Sizing the model first drops rows beyond the new list, so loading fewer points than are
        // shown leaves no stale rows.
        d_model.setRowCount(points.size());
        int ix = 0;
        for (Point3d p : points)
            setPoint(p, ix++);
    }

    public void setPoint(Point3d point, int index) {
        // Grows the table so an index at or past the end becomes valid; any rows skipped over get
        // no values from this call.
        if (index >= d_model.getRowCount())
            d_model.setRowCount(index + 1);
        org.jscience.physics.units.Unit lu = EltaBex.getApp().getUnitSystem().getLengthUnit();
        d_model.setValueAt(UnitDouble.from(point.x, Geometry.LU, lu), index, 0);
        d_model.setValueAt(UnitDouble.from(point.y, Geometry.LU, lu), index, 1);
        d_model.setValueAt(UnitDouble.from(point.z, Geometry.LU, lu), index, 2);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify) || !d_table.validateData(showWarn, allowModify))
            return false;
        List<Point3d> points = save();
        // Returns true without a duplicate pass, leaving empty cells for the caller to report.
        if (points == null || !allowModify)
            return true;
        // consecutive repeats, and a last point repeating the first on a closed loop
        List<Integer> remRows = new ArrayList<>();
        for (int row = 1; row < points.size(); ++row)
            if (points.get(row).equals(points.get(row - 1)))
                remRows.add(row);
        // Example with autoWrap: rows A, B, B, A give row 2 from the loop and row 3 here, so
        // remRows is [2, 3]. The contains test keeps row 3 from being listed twice when the last
        // row repeats both its neighbour and the first row.
        if (d_autoWrap && points.size() > 1 && points.get(points.size() - 1).equals(points.get(0))
                && !remRows.contains(points.size() - 1))
            remRows.add(points.size() - 1);
        if (!remRows.isEmpty()) {
            int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
                    Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
                    Intl.intl("Duplicate Points"), JOptionPane.YES_NO_CANCEL_OPTION);
            if (option == JOptionPane.YES_OPTION) {
                // Removes from the highest index down so earlier removals do not shift the rows
                // still to go. NO keeps the rows and passes, while cancel or closing the dialog
                // fails validation.
                for (int m = remRows.size() - 1; m >= 0; m--)
                    d_model.removeRow(remRows.get(m));
            } else if (option != JOptionPane.NO_OPTION)
                return false;
        }
        return true;
    }

    /** @return the points, or null when a cell is empty */
    public List<Point3d> save() {
        List<Point3d> points = new ArrayList<>();
        for (int row = 0; row < d_model.getRowCount(); row++) {
            UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
            UnitDouble z = (UnitDouble) d_model.getValueAt(row, 2);
            if (x == null || y == null || z == null)
                return null;
            // Each cell's display-unit value is read back in Geometry.LU, so the returned list is
            // in the model unit.
            points.add(new Point3d(x.getValue(Geometry.LU), y.getValue(Geometry.LU), z.getValue(Geometry.LU)));
        }
        return points;
    }
}
