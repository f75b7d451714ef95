/*
 * Builds one JTable whose cells come from a two-dimensional array that subclasses fill in.
 * Construction first calls the abstract initModel, which must set d_values and d_columnNames. It
 * then wraps them in the inner TableModel and a JTable that shows cell tooltips, alternates row
 * colours and bolds the one row named by the HIGHLIGHTED_ROW client property. Subclasses later
 * rebuild or edit d_values in update, which also accepts a single object wrapped into a
 * one-element list.
 */
package inferno.vis;

import inferno.sim.KB;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.util.Global;

/**
 * AbstractTable
 * <p/>
 * Class to provide methods for creating a very basic JTable. Various
 * models are provided. Just the update method needs to be overridden and
 * filled in. Need to create the table which can then be passed onto
 * JScrollPane.
 *
 */
public abstract class AbstractTable {

    /**
     * Cell storage indexed [row][column]; the model reads it directly and takes the column count
     * from row 0, so it must hold at least one row whenever the table asks for counts.
     */
    protected Object[][] d_values;

    protected String[] d_columnNames;

    protected JTable d_table;

    /**
     * Set only by the KB constructor; the other two constructors leave it null.
     */
    protected KB d_kb;

    protected TableModel d_tableModel;

    public AbstractTable() {
        createTable(null);
    }

    public AbstractTable(String style) {
        createTable(style);
    }

    public AbstractTable(KB kb) {
        d_kb = kb;
        createTable(null);
    }

    /**
     * Exceptions from initModel are printed and construction carries on with whatever arrays it
     * managed to set.
     */
    private void createTable(String style) {
        try {
            initModel(style);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Created only after initModel, because the model's overridden count and value methods
        // read d_values and d_columnNames.
        d_tableModel = new TableModel();

        // create the custom table model
        JTable table = new JTable(d_tableModel) {
            // Shows the full text of the cell under the mouse; outside any cell the indexes fall
            // out of range, the model answers null and the tooltip is empty.
            public String getToolTipText(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                int realColumnIndex = convertColumnIndexToModel(colIndex);

                Object value = getValueAt(rowIndex, realColumnIndex);
                if (value != null)
                    return value.toString();
                else
                    return "";
            }

        };

        // -1 means no row is bold; the renderer unboxes this property as an Integer, so subclasses
        // must always store an Integer here.
        table.putClientProperty("HIGHLIGHTED_ROW", -1);

        // set render to alternate row colours
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value, boolean isSelected, boolean hasFocus, int row,
                                                           int column) {

                Component c = super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
                // Even view rows are white and odd rows light blue, e.g. row 3 gives 3 % 2 == 1
                // and so blue.
                c.setBackground(row % 2 == 0 ? Color.white : new Color(135, 206,
                        250));// light sky blue

                c.setForeground(Color.black);

                // Bolds only the row equal to HIGHLIGHTED_ROW and resets every other row to plain,
                // since the same renderer component is reused for all cells.
                c.setFont(row == ((Integer) table.getClientProperty("HIGHLIGHTED_ROW")) ? c
                        .getFont().deriveFont(Font.BOLD) : c.getFont()
                        .deriveFont(Font.PLAIN));
                return c;
            }
        });

        table.getTableHeader().setFont(
                table.getTableHeader().getFont().deriveFont(Font.BOLD));

        table.setRowSelectionAllowed(true); // allows highlighted rows (row
        // selected by default)

        table.setSelectionForeground(new Color(30, 144, 255));
        table.setRowHeight(20); // set rows to be slightly higher than default

        d_table = table;
    }

    /**
     * Must assign d_values, with at least one row, and d_columnNames; it runs from this class's
     * constructor, before any subclass constructor body.
     */
    public abstract void initModel(String style) throws SecurityException,
            ClassNotFoundException;

    /**
     * Updates the table values from the given data.
     *
     * @param data
     */
    public abstract void update(List<Object> data);

    public void update(Object data) {
        List<Object> l = new ArrayList<Object>();
        l.add(data);
        update(l);
    }

    /**
     * Overrides the DefaultTableModel accessors so the table reads and writes the outer d_values
     * and d_columnNames arrays rather than the superclass's own storage.
     */
    public class TableModel extends DefaultTableModel {
        public Object getValueAt(int row, int col) {
            if (row >= 0 && col >= 0 && row < getRowCount()
                    && col < getColumnCount()) {
                return d_values[row][col];
            } else {
                return null;
            }
        }

        public int getRowCount() {
            return d_values.length;
        }

        public int getColumnCount() {
            return d_values[0].length;
        }

        public String getColumnName(int col) {
            return d_columnNames[col];
        }

        /**
         * Out-of-range writes are ignored, but a cell-updated event is still fired for the given
         * coordinates.
         */
        public void setValueAt(Object value, int row, int col) {
            if (row >= 0 && col >= 0 && row < getRowCount()
                    && col < getColumnCount())
                d_values[row][col] = value;
            fireTableCellUpdated(row, col);
        }

        /**
         * Copies every cell into an array one row longer and appends the first d_values[0].length
         * entries of row, which must be at least that long; e.g. a 2x3 table becomes 3x3.
         */
        public void addRow(Object[] row) {
            Object[][] newValues = new Object[d_values.length + 1][d_values[0].length];
            for (int i = 0; i < d_values.length; i++)
                for (int j = 0; j < d_values[0].length; j++)
                    newValues[i][j] = d_values[i][j];
            for (int j = 0; j < d_values[0].length; j++)
                newValues[d_values.length][j] = row[j];

            d_values = newValues;
            fireTableDataChanged();
        }

        public void addColumn(Object columnName, Object[] columnData) {
            Object[][] newValues = new Object[d_values.length][d_values[0].length + 1];
            String[] newColumnNames = new String[d_columnNames.length + 1];
            for (int i = 0; i < d_values.length; i++)
                for (int j = 0; j < d_values[0].length; j++)
                    newValues[i][j] = d_values[i][j];
            for (int col = 0; col < d_columnNames.length; col++)
                newColumnNames[col] = d_columnNames[col];

            // The new header is its own index as text, e.g. growing from 3 to 4 names gives "3";
            // the columnName argument goes only to the superclass.
            newColumnNames[newColumnNames.length - 1] = ""
                    + (newColumnNames.length - 1);

            d_columnNames = newColumnNames;

            // This loop runs over the rows; rows beyond the end of columnData stay null, as in
            // the superclass.
            for (int j = 0; j < Math.min(d_values.length, columnData.length); j++)
                newValues[j][d_values[0].length] = columnData[j];

            // d_values is replaced before super.addColumn, so the overridden counts already report
            // the new width while the superclass runs.
            d_values = newValues;
            super.addColumn(columnName, columnData);

            fireTableDataChanged();
        }

    }

    public class ColumnModel extends DefaultTableColumnModel {

        public ColumnModel() {
            super();
        }

    }

    /**
     * Rounds each component by formatting it with Global.format and parsing the text back, so the
     * result keeps only the precision that formatting shows; null input gives null.
     */
    protected static Vector3d format(Tuple3d in) {
        if (in == null)
            return null;
        return new Vector3d(Double.parseDouble(Global.format(in.x)),
                Double.parseDouble(Global.format(in.y)),
                Double.parseDouble(Global.format(in.z)));
    }

    public Component getTable() {
        return d_table;
    }

}
