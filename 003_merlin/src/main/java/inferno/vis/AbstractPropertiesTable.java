package inferno.vis;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * AbstractPropertiesTable
 * <p/>
 * Class to provide methods for creating a very basic JTable. Can use different
 * models and the update method needs to be overridden and filled in.
 *
 */
public abstract class AbstractPropertiesTable {

    protected JTable d_table;                    //jtable which is created

    private String[] d_columnNames = new String[]{
            "Property",                            //headers for table
            "Value"};

    protected String[] d_properties;            //store for property names and related storage for name + field needed
    protected Field[] d_fields;
    //needs to be initialised in extending initModel abstract method.

    public AbstractPropertiesTable() {
        // Passes null fields to initModel, so an implementation used through this constructor has
        // to cope with a null array.
        createPropertiesTable(null);
    }

    /**
     * Constructor which will create the table based on the passed in class fields
     *
     * @param classFields List of class fields which are included in the models to display
     */
    public AbstractPropertiesTable(Field[] classFields) {
        createPropertiesTable(classFields);
    }

    /**
     * initModel runs before the table is built, so it must leave d_properties non-null; if it
     * throws, the stack trace is printed and the length read below fails with a
     * NullPointerException.
     */
    private synchronized void createPropertiesTable(Field[] classFields) {
        try {
            initModel(classFields);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        //create storage for the values
        final Object[] values = new Object[d_properties.length];

        //create the custom table model
        JTable table = new JTable(new AbstractTableModel() {
            @Override
            public Object getValueAt(int row, int col) {
                Object obj = null;
                // Row indices outside the property range yield null rather than throwing, so the
                // tooltip code can query a point that is not over any row (rowAtPoint gives -1)
                // and get an empty tooltip.
                if ((row >= 0) && (row < d_properties.length)) {
                    switch (col) {
                        case 0:
                            obj = d_properties[row];    //return property name
                            break;
                        default:
                            obj = values[row];        //return value (determined from storage)
                            break;
                    }
                }
                return obj;
            }

            @Override
            public int getRowCount() {
                // The row count is read live from d_properties, but the values array was sized
                // once at construction; reassigning d_properties to a longer array later would
                // make getValueAt index past the end of values.
                return d_properties.length;
            }

            @Override
            public int getColumnCount() {
                return d_columnNames.length;
            }

            @Override
            public String getColumnName(int col) {
                return d_columnNames[col];
            }

            @Override
            public void setValueAt(Object value, int row, int col) {
                // Only the value column is meant to be written; with assertions off, a write to
                // column 0 still lands in values and shows in column 1.
                assert (col == 1);
                // No bounds check here, unlike getValueAt: a row outside 0..length-1 throws
                // ArrayIndexOutOfBoundsException.
                values[row] = value;
                fireTableCellUpdated(row, col);
            }
        }) {
            @Override
            public String getToolTipText(MouseEvent e) {
                java.awt.Point p = e.getPoint();
                int rowIndex = rowAtPoint(p);
                int colIndex = columnAtPoint(p);
                // The view column is converted to the model column so the tooltip still shows the
                // right cell after the user drags columns into another order.
                int realColumnIndex = convertColumnIndexToModel(colIndex);

                Object value = getValueAt(rowIndex, realColumnIndex);
                if (value != null)
                    return value.toString();
                else
                    return "";
            }
        };

        //set render to alternate row colours
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value, boolean isSelected, boolean hasFocus, int row,
                                                           int column) {

                // Rendering can run while another thread changes the data; such a cell is skipped
                // by returning null instead of letting the exception reach the paint code.
                try {
                    Component c = super.getTableCellRendererComponent(table,
                            value, isSelected, hasFocus, row, column);
                    // Even rows are white and odd rows light blue, so row 0 is always white.
                    c.setBackground(row % 2 == 0 ? Color.white
                            : new Color(135, 206, 250));//light sky blue

                    c.setForeground(Color.black);
                    return c;
                } catch (ConcurrentModificationException ex) {
                    //skip the cell if the data changed while rendering
                    return null;
                }
            }
        });
        table.getTableHeader().setFont(
                table.getTableHeader().getFont().deriveFont(Font.BOLD));

        table.setRowSelectionAllowed(true);        //allows highlighted rows (row selected by default

        //set selection colour to dark blue
        table.setSelectionForeground(new Color(30, 144, 255));
        table.setRowHeight(20);                    //set rows to be slightly higher than default

        d_table = table;
    }

    /**
     * This method must create the model (ie. store and update method, properties, fields.) which will be used (in the update method) to update the data
     *
     * @throws SecurityException
     * @throws ClassNotFoundException
     */
    public abstract void initModel(Field[] fields) throws SecurityException,
            ClassNotFoundException;

    /**
     * This method must specify the update method which will update the table values
     *
     * @param data List of values, objects, etc. which are used as data input to the model.
     */
    public abstract void update(List<Object> data);

    /**
     * This method is an alternative to (and calls) {@link #update(List)} when
     * single data input is wanted.
     *
     * @param data Object which is used as data input to the model.
     */
    public void update(Object data) {
        // Wraps the single object in a one-element list, so update(List) implementations can
        // always read element 0.
        List<Object> l = new ArrayList<Object>();
        l.add(data);
        update(l);
    }

    /**
     * Class to hold newly obtained fields and their names for use with getting values in the {@link #update(List)} method
     */
    public class FieldNamePair implements Comparable<Object> {
        protected Field field;
        protected String name;

        public FieldNamePair(Field field, String name) {
            this.field = field;
            this.name = name;
        }

        /**
         * Ordering is by name only; the cast throws ClassCastException for anything that is not a
         * FieldNamePair, and a null name throws NullPointerException.
         */
        @Override
        public int compareTo(Object arg0) {
            FieldNamePair other = (FieldNamePair) arg0;
            return this.name.compareTo(other.name);
        }
    }

    public Component getTable() {
        return d_table;
    }
}
