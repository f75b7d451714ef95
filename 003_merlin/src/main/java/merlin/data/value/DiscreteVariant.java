package merlin.data.value;

import java.io.Serializable;
import java.util.Arrays;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Immutable varying value. Defines a set of values at different times, held
 * constant in between.
 * @param <ValType> Value type.
 * @immutable
 */
public class DiscreteVariant<ValType> implements IVariant<ValType>,
        Serializable {
    /** Serial version UID. */
    static final long serialVersionUID = 1;

    /** Initial value at t&nbsp;=&nbsp;0. */
    public final ValType initVal;

    /**
     * Entries defining points in time where the value changes.
     * @implementation The list is maintained in the sorted order of the value
     * of property 't'.
     */
    public final Entry<ValType>[] entries;

    /**
     * Instantiates a new DiscreteVariant, given an initial value and the array
     * of entries.
     * @param initVal Initial value, at time t = 0.
     * @param entries List of entry objects, sorted by time in ascending order,
     * with no duplicate times. The array is not duplicated - if it is altered,
     * this variant will also change.
     * @apiNote Note that this constructor is intended for internal use by the
     * <code>VariantUtil</code> class. Instantiate manually only when these
     * prerequisites are known to be satisfied.
     */
    protected DiscreteVariant(ValType initVal, Entry<ValType>[] entries) {
        // The array is kept by reference, so the caller must not change it after construction.
        this.initVal = initVal;
        this.entries = entries;
    }

    @Override
    public int hashCode() {
        // Entry hashes are summed, so the hash ignores entry order while equals compares entries
        // in order; equal variants still hash equally.
        int hash = theUtil.hashCode(initVal);

        for (Entry<?> entry: entries) {
            hash += entry.hashCode();
        }

        return 0xA3324ABE ^ hash;
    }

    @Override
    public boolean equals(Object obj) {
        // Two variants are equal only when their initial values match and their entries match
        // element by element in the same order.
        return obj == this || (obj instanceof DiscreteVariant &&
            theUtil.equal(((DiscreteVariant<?>)obj).initVal, initVal) &&
            Arrays.equals(((DiscreteVariant<?>)obj).entries, entries));
    }

    /**
     * Change point specifying a point in time that the value should change, and
     * the new value.
     * @param <ValType> Value type.
     * @immutable
     */
    public static class Entry<ValType> implements Serializable,
            Comparable<Entry<ValType>> {
        /** Serial version UID. */
        static final long serialVersionUID = 1;

        /** Time of the change. */
        public final UnitDouble t;

        /** New value, beginning at time t, until the next change. */
        public final ValType val;

        /**
         * Instantiates a new Entry, given time of change and the new value.
         * @param t Time of the change.
         * @param val New value, beginning at time t, until the next change.
         */
        public Entry(UnitDouble t, ValType val) {
            this.t = t;
            this.val = val;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof Entry &&
                ((Entry<?>)obj).t.equals(t) &&
                theUtil.equal(((Entry<?>)obj).val, val));
        }

        @Override
        public int hashCode() {
            // The time and value hashes are added, so swapping them between two entries gives the
            // same hash.
            return 0x9234FEEA ^ (theUtil.hashCode(t) + theUtil.hashCode(val));
        }

        @Override
        public int compareTo(Entry<ValType> o) {
            // Entries order by time only, so two entries at the same time compare as equal
            // whatever their values are.
            return t.compareTo(o.t);
        }
    }
}
