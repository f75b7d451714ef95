package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * Function of one variable that is defined piecewise, with a series of (x,y)
 * entries and linear interpolation in between.
 * @immutable
 */
public class PiecewiseFunction1d implements IFunction1d, Serializable {
    /** Serial version UID. */
    static final long serialVersionUID = 1;

    /**
     * Entries defining the function, from left to right (sorted by x).
     */
    public final Entry[] entries;

    /**
     * Instantiates a new PiecewiseFunction1d from an array of entries.
     * @param entries Entries.
     * @cost Constant.
     */
    @SuppressWarnings("synthetic-access")
    public PiecewiseFunction1d(Entry... entries) {
        // The varargs array is stored as given, so entries are neither copied nor sorted here.
        this.entries = entries;
    }

    /**
     * Utility constructor to make a PiecewiseFunction1d from a series of
     * (x, y) values passed as an array. The output units and input units are
     * fixed - to be able to mix-and-match, use {@link #newFunction(UnitDouble[])}
     * (may cost more).
     * @param xType Unit of the x value.
     * @param yType Unit of the y value.
     * @param entries Array of coordinate values, in the order:
     * x1, y1, x2, y2,...
     * The number of values must be a multiple of 2.
     */
    @SuppressWarnings("synthetic-access")
    public static PiecewiseFunction1d newFunction(Unit xType,
            Unit yType, double... entries) {
        // Values come in (x, y) pairs; for example 6 values give 3 entries, with value pos landing
        // in entry pos / 2.
        assert entries.length % 2 == 0;
        Entry[] result = new Entry[entries.length / 2];
        int pos = 0;

        while (pos < entries.length) {
            // The index is taken before pos advances by two, so values 4 and 5 fill entry 2.
            final int ix = pos / 2;
            final double x = entries[pos++];
            final double y = entries[pos++];
            result[ix] = new Entry(new UnitDouble(x, xType),
                new UnitDouble(y, yType));
        }

        return new PiecewiseFunction1d(result);
    }

    /**
     * Utility constructor to make a PiecewiseFunction1d from a series of
     * (x, y) values passed as a list. The output units and input units are
     * fixed - to be able to mix-and-match, use {@link #newFunction(UnitDouble[])}
     * (may cost more).
     * @param xType Unit of the x value.
     * @param yType Unit of the y value.
     * @param entries List of coordinate values, in the order:
     * x1, y1, x2, y2,...
     * The number of values must be a multiple of 2.
     * @cost Linear in the number of entries.
     */
    @SuppressWarnings("synthetic-access")
    public static PiecewiseFunction1d newFunction(Unit xType,
            Unit yType, List<Double> entries) {
        assert entries.size() % 2 == 0;
        Entry[] result = new Entry[entries.size() / 2];
        int pos = 0;

        while (pos < entries.size()) {
            final int ix = pos / 2;
            // Each Double is unboxed, so a null element throws here.
            final double x = entries.get(pos++);
            final double y = entries.get(pos++);
            result[ix] = new Entry(new UnitDouble(x, xType),
                new UnitDouble(y, yType));
        }

        return new PiecewiseFunction1d(result);
    }

    /**
     * Utility constructor to make a PiecewiseFunction1d from a series of
     * (x, y) values passed as an array of individual UnitDouble values, in
     * an array.
     * @param entries Array of coordinate values, in the order:
     * x1, y1, x2, y2,...
     * @cost Linear in the number of entries.
     */
    @SuppressWarnings("synthetic-access")
    public static PiecewiseFunction1d newFunction(UnitDouble... entries) {
        // Unlike the other overloads, each x and y keeps its own unit, so units may differ from
        // one entry to the next.
        assert entries.length % 2 == 0;
        Entry[] result = new Entry[entries.length / 2];
        int pos = 0;

        while (pos < entries.length) {
            final int ix = pos / 2;
            final UnitDouble x = entries[pos++];
            final UnitDouble y = entries[pos++];
            result[ix] = new Entry(x, y);
        }

        return new PiecewiseFunction1d(result);
    }

    @Override
    public PiecewiseFunction1d toPiecewise(Unit xUnit) {
        // A piecewise function is already in this form, so xUnit is ignored and the same instance
        // is returned.
        return this;
    }

    @SuppressWarnings("boxing")
    @Override
    public int hashCode() {
        return 0x923498F ^ Arrays.hashCode(entries);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ||
            (obj instanceof PiecewiseFunction1d &&
             Arrays.equals(((PiecewiseFunction1d)obj).entries, entries));
    }

    /**
     * Defines a point on a PiecewiseFunction1d, where two different regions are
     * defined.
     * @immutable
     */
    public static class Entry implements Serializable, Comparable<Entry> {
        /** Serial version UID. */
        static final long serialVersionUID = 1;

        /** X-value of this entry. */
        public final UnitDouble x;

        /** Y-value of this entry (the function evaluates to this value at x). */
        public final UnitDouble y;

        public Entry(UnitDouble x, UnitDouble y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                (obj instanceof Entry &&
                 ((Entry)obj).x.equals(x) &&
                 ((Entry)obj).y.equals(y));
        }

        @SuppressWarnings("boxing")
        @Override
        public int hashCode() {
            return 0x73F213A8 ^ Objects.hash(x, y);
        }
        
        @Override
        public int compareTo(Entry o) {
            // Entries order by x only; two entries with equal x and different y compare as equal.
            return x.compareTo(o.x);
        }        
    }
}
