/*
 * Shows the model's solid profiles as an editable table with one row each: ID, X, Y, Z in a fixed
 * length unit, orientation and quantity. init fills the rows, the Add and Remove buttons change
 * them, and validateData checks that each row is complete. taskSaveTo then builds one composite
 * task that deletes every existing profile and adds the table's rows as new records. Orientations
 * are kept as text in the table and turned back into ProfRec orientation numbers through
 * IOR_NAMES.
 */
package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.Tasks;
import eltabex.gui.comboboxes.QuantityComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

/**
 * Edits the solid-phase profiles (PROF) as a table: ID, location, the
 * direction into the solid and the quantity.
 */
public class ProfListDlg extends guiDialog {
    private static final long serialVersionUID = 7806126437575611206L;

    /**
     * Column positions in the table model; every read and write of a cell goes through these.
     */
    private static final int COL_ID = 0, COL_X = 1, COL_Y = 2, COL_Z = 3, COL_IOR = 4, COL_QUANT = 5;
    /**
     * Indexed by orientation plus 3, so -3 gives "-Z", 3 gives "+Z", and 0 gives the empty name.
     */
    private static final String[] IOR_NAMES = { "-Z", "-Y", "-X", "", "+X", "+Y", "+Z" };

    private final Unit d_lenUnit;
    private final DefaultTableModel d_model;
    private final JTable d_table;

    public ProfListDlg(JFrame owner, Unit lenUnit) {
        super(owner, Intl.intl("Solid Profiles"), OK | CANCEL);
        d_lenUnit = lenUnit;
        d_model = new DefaultTableModel(new Object[] { Intl.intl("ID"),
                String.format(Intl.intl("X (%s)"), lenUnit), String.format(Intl.intl("Y (%s)"), lenUnit),
                String.format(Intl.intl("Z (%s)"), lenUnit), Intl.intl("Orientation"), Intl.intl("Quantity") }, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int col) {
                // Marking X to Z as Double makes JTable use numeric editing and rendering for
                // those columns.
                return col >= COL_X && col <= COL_Z ? Double.class : Object.class;
            }
        };
        d_table = new JTable(d_model);
        // The editor offers only the six signed directions, never the empty name.
        JComboBox<String> iorCombo = new JComboBox<>(new String[] { "+X", "-X", "+Y", "-Y", "+Z", "-Z" });
        d_table.getColumnModel().getColumn(COL_IOR).setCellEditor(new DefaultCellEditor(iorCombo));
        // The quantity editor lists only quantities of type SOLID.
        d_table.getColumnModel().getColumn(COL_QUANT).setCellEditor(
                new DefaultCellEditor(new QuantityComboBox(q -> q.quantityType == QuantityType.SOLID)));

        JButton add = new JButton(Intl.intl("Add"));
        // A new row starts at the origin facing +Z with no quantity, so it fails validation until
        // a quantity is chosen.
        add.addActionListener(e -> d_model.addRow(new Object[] { newName(), 0.0, 0.0, 0.0, "+Z", null }));
        JButton remove = new JButton(Intl.intl("Remove"));
        remove.addActionListener(e -> {
            int[] rows = d_table.getSelectedRows();
            // Rows are removed from last to first so that earlier removals do not shift the
            // indices still to be removed; removing rows 1 and 3 takes 3 first.
            for (int m = rows.length - 1; m >= 0; --m)
                d_model.removeRow(rows[m]);
        });

        guiPanel pane = getDialogPane();
        pane.setLayout(new BorderLayout());
        JScrollPane scroll = new JScrollPane(d_table);
        scroll.setPreferredSize(new Dimension(600, 250));
        pane.add(scroll, BorderLayout.CENTER);
        guiPanel btns = new guiPanel(new FlowLayout(FlowLayout.LEFT));
        btns.add(add);
        btns.add(remove);
        pane.add(btns, BorderLayout.SOUTH);
        setResizable(true);
        pack();
    }

    private String newName() {
        // Names start after the row count and move up until one is unused; with PROF1 and PROF3 in
        // the table it tries PROF3, then returns PROF4.
        for (int n = d_model.getRowCount() + 1;; ++n) {
            String name = "PROF" + n;
            boolean used = false;
            for (int row = 0; row < d_model.getRowCount(); ++row)
                used |= name.equals(d_model.getValueAt(row, COL_ID));
            if (!used)
                return name;
        }
    }

    public void init(ProfList profs) {
        // Existing rows are cleared first, so init can be called again on the same dialog.
        d_model.setRowCount(0);
        for (ProfRec rec : profs.flatten()) {
            UnitPoint3D p = rec.getPoint();
            // Coordinates are converted into the dialog's length unit, the same unit taskSaveTo
            // reads them in.
            d_model.addRow(new Object[] { rec.getName(), p.xu().getValue(d_lenUnit), p.yu().getValue(d_lenUnit),
                    p.zu().getValue(d_lenUnit), IOR_NAMES[rec.getIOR() + 3], rec.getQuantity() });
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // Ends any cell edit still open, so the typed value reaches the model before it is
        // checked.
        if (d_table.isEditing())
            d_table.getCellEditor().stopCellEditing();
        for (int row = 0; row < d_model.getRowCount(); ++row) {
            Object id = d_model.getValueAt(row, COL_ID);
            // A row needs a non-blank ID, a quantity and all three coordinates; the first bad row
            // stops the check and is reported by its 1-based number.
            if (id == null || id.toString().trim().isEmpty() || d_model.getValueAt(row, COL_QUANT) == null
                    || d_model.getValueAt(row, COL_X) == null || d_model.getValueAt(row, COL_Y) == null
                    || d_model.getValueAt(row, COL_Z) == null) {
                if (showWarn)
                    showInvalidEntryMessage(this, String.format(Intl.intl("Profile %d needs an ID, a location and a quantity."), row + 1));
                return false;
            }
        }
        return super.validateData(showWarn, allowModify);
    }

    private static int ior(String name) {
        // Maps a name back to its orientation; a name not in the table gives ProfRec.IOR_Z.
        for (int m = 0; m < IOR_NAMES.length; ++m)
            if (IOR_NAMES[m].equals(name))
                return m - 3;
        return ProfRec.IOR_Z;
    }

    /** @return the undoable task that replaces the model's profiles by the table's */
    public Task taskSaveTo(PyroMod domain, ProfList profs) {
        List<ProfRec> recs = new ArrayList<>();
        for (int row = 0; row < d_model.getRowCount(); ++row) {
            // The casts assume the table has passed validateData, which rules out empty cells.
            UnitPoint3D p = new UnitPoint3D(((Number) d_model.getValueAt(row, COL_X)).doubleValue(),
                    ((Number) d_model.getValueAt(row, COL_Y)).doubleValue(),
                    ((Number) d_model.getValueAt(row, COL_Z)).doubleValue(), d_lenUnit);
            recs.add(new ProfRec(d_model.getValueAt(row, COL_ID).toString().trim(),
                    ior((String) d_model.getValueAt(row, COL_IOR)), (IQuantity) d_model.getValueAt(row, COL_QUANT), p));
        }
        CompositeTask<PyroMod> task = new CompositeTask<>(domain);
        // Every old profile is deleted and the rows are added as new records, in one task; a step
        // is left out when it has nothing to act on.
        if (!profs.flatten().isEmpty())
            task.addTask(Tasks.delete(new ArrayList<>(profs.flatten())));
        if (!recs.isEmpty())
            task.addTask(new AddTask<ProfRec>(profs, recs));
        return task;
    }
}
