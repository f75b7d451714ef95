/*
 * Writes comma-separated rows to a PrintStream given through open, turning each value into a field
 * with the static format methods and tracking row, column and the widest row seen. open must come
 * before add, addAsIs or nextRow.
 */
package inferno.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

public class CSVWriter implements Serializable, Closeable, Flushable {
    static final long serialVersionUID = 1L;

    /**
     * NaN becomes nanStr; other values use printfStr with Locale.ENGLISH, so the decimal mark is a
     * dot.
     */
    public static String strFormatValue(final String printfStr, final String nanStr, final Double value) {
        return value.isNaN() ? nanStr : String.format(Locale.ENGLISH, printfStr, value);
    }

    public static String strFormatValue(final String printfStr, final String nanStr, final Float value) {
        return value.isNaN() ? nanStr : String.format(Locale.ENGLISH, printfStr, value);
    }

    public static String format(final boolean v) {
        return v ? "1" : "0";
    }

    public static String format(final String s) {
        return escape(s);
    }

    public static String format(final int s) {
        return Integer.toString(s);
    }

    public static String format(final Number n) {
        return n.toString();
    }

    /**
     * NaN shows as a single space; other values get six decimals, e.g. 1.5 gives 1.500000.
     */
    public static String format(final Double v) {
        return strFormatValue("%f", " ", v);
    }

    public static String format(final Float v) {
        return strFormatValue("%f", " ", v);
    }

    /**
     * Double and Float are checked before Number so they get the %f form rather than toString;
     * null gives an empty field, and other objects are quoted via toString.
     */
    public static String format(final Object o) {
        if (o instanceof Double)
            return format((Double) o);
        if (o instanceof Float)
            return format((Float) o);
        if (o instanceof Number)
            return format((Number) o);
        if (o instanceof Boolean)
            return format(((boolean) o));
        if (o instanceof String)
            return format((String) o);
        if (o == null)
            return "";
        return format(o.toString());
    }

    /**
     * The text a"b becomes "a""b".
     */
    public static String escape(final String s) {
        final String escaped = s.replace("\"", "\"\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Transient, so a deserialized writer has no stream until open is called again; close and
     * flush check for null, while add and nextRow use it directly.
     */
    private transient PrintStream d_out;
    private          int         d_row = 0;
    private          int         d_col = 0;
    private          int         d_maxCol = 0;

    public void open(final PrintStream out) {
        d_out = out;
    }

    @Override
    public void close() {
        if (d_out != null) {
            d_out.close();
        }
    }

    @Override
    public void flush() {
        if (d_out != null) {
            d_out.flush();
        }
    }

    public void add(final Object o) {
        addAsIs(format(o));
    }

    public void addAsIs(final String val) {
        // A comma goes before every field except the first of a row.
        if (d_col != 0)
            d_out.append(',');
        d_out.append(val);
        ++d_col;
        d_maxCol = Math.max(d_maxCol, d_col);
    }

    public void nextRow() {
        d_out.println();
        ++d_row;
        d_col = 0;
    }

    public PrintStream getStream() {
        return d_out;
    }

    public int getCol() {
        return d_col;
    }

    public int getMaxNumCols() {
        return d_maxCol;
    }

    public int getRow() {
        return d_row;
    }
}
