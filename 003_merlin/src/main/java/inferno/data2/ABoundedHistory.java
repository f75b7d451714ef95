/*
 * Keeps a time-ordered, fixed-capacity record of values sampled no faster than a given frequency.
 * record either merges a sample into the newest entry through combine, when it arrives within one
 * period of that entry, or appends a new entry if the subclass's canAddEntry allows it. Entries
 * live in BoundedArrayList, a ring buffer that overwrites the oldest entry once full and remaps
 * indices so index 0 is the oldest. New entries are only appended when not earlier than the newest
 * time plus a period, so times stay ascending, which findEntry's binary search relies on.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import melvotra.util.theUtil;

public abstract class ABoundedHistory<T> implements Serializable{

    static final long serialVersionUID = 1L;

    private final BoundedArrayList<Entry<T>> d_history;
    private final double d_tPeriod;

    /**
     * Capacity is the number of periods in the time span, rounded up: 60 time units at frequency
     * 10 gives 600 entries.
     */
    public ABoundedHistory(double maxTimeHint, double maxFreq){ this((int) Math.ceil(maxTimeHint * maxFreq), maxFreq); }

    public ABoundedHistory(int maxCount, double maxFreq){
        d_history = new BoundedArrayList<>(maxCount, 1);
        d_tPeriod = 1.0 / maxFreq;
    }

    public double getRecordFrequency(){ return 1.0 / d_tPeriod; }

    public double getTMin(){ return d_history.isEmpty() ? Double.NaN : d_history.get(0).t; }

    public double getTLength(double tCurr){ return d_history.isEmpty() ? 0 : (tCurr - getTMin()); }

    protected int getCount(){ return d_history.size(); }

    protected Entry<T> getEntry(int m){ return d_history.get(m); }

    protected boolean isOverflowed(){ return d_history.isOverflowed(); }

    public void record(double t, T v){
        if(d_history.isEmpty()){
            d_history.add(new Entry<>(t, v));
            return;
        }

        Entry<T> curr = d_history.get(d_history.size() - 1);
        double tNext = curr.t + d_tPeriod;
        // A sample earlier than the next period slot, judged by theUtil.lt with a 1e-4 tolerance,
        // folds into the newest entry: at frequency 10 with the newest entry at 2.0, a sample at
        // 2.05 is combined, while one at 2.1 may become a new entry.
        if(theUtil.lt(t, tNext, 1e-4f))
            curr.set(combine(curr.val, v));
        else if(canAddEntry(curr, t, v))
            d_history.add(new Entry<>(t, v));
    }

    protected abstract boolean canAddEntry(Entry<T> currEntry, double t, T newVal);

    protected int findEntry(double t, boolean lowerBound){
        if(d_history.isEmpty())
            return -1;
        else if(t <= getTMin())
            return 0;

        // An exact match is returned as is; otherwise lowerBound picks the entry before t and
        // false picks the one after. With times 0, 1, 2 and t 1.5 the search gives -3, so
        // lowerBound yields 1 and otherwise 2, which can equal the count.
        int hix = Collections.binarySearch(d_history, t);
        if(hix < 0){
            if(lowerBound)
                hix = -hix - 2;
            else
                hix = -hix - 1;
        }
        return hix;
    }

    public boolean isEmpty(){
        return d_history.isEmpty();
    }

    protected abstract T combine(T v1, T v2);

    protected static final class Entry<T> implements Serializable, Comparable<Double> {
        static final long serialVersionUID = 1L;
        public final double t;
        public T val;
        public Entry(double t, T val){ this.t = t; this.val = val; }
        public void set(T v){ val = v; }

        @Override
        public int compareTo(Double o){
            return Double.compare(t, o);
        }
    }

    protected static final class BoundedArrayList<T> extends ArrayList<T> {
        static final long serialVersionUID = 1L;

        private final int d_max;
        private int d_start;
        private boolean d_overflowed;

        public BoundedArrayList(int max){ super(); d_max=max; d_start=0; d_overflowed=false; }
        public BoundedArrayList(int max, int initialCapacity){ super(initialCapacity); d_max=max; d_start=0; d_overflowed=false; }

        public int getMax(){ return d_max; }
        public boolean isOverflowed(){ return d_overflowed; }

        @Override
        public boolean add(T e){
            if(size() == d_max){
                // ring buffer: overwrite the oldest entry
                d_overflowed = true;
                // When full, (start + size) mod max equals start, the oldest slot; it is
                // overwritten and start advances so get(0) stays the oldest.
                int recordIndex = (d_start + size()) % d_max;
                super.set(recordIndex, e);
                d_start = (d_start + 1) % d_max;
            }
            else{
                if(!super.add(e))
                    return false;
                if(size() == d_max)
                    trimToSize();
            }

            return true;
        }

        @Override
        public T remove(int index){ throw new UnsupportedOperationException(); }

        @Override
        public boolean remove(Object o){ throw new UnsupportedOperationException(); }

        @Override
        public void add(int index, T element){ throw new UnsupportedOperationException(); }

        @Override
        public void clear(){ super.clear(); d_start = 0; }

        /**
         * Logical index i maps to physical slot (start + i) mod size.
         */
        @Override
        public T get(int index){ return super.get((d_start + index) % size()); }

        @Override
        public T set(int index, T element){ return super.set((d_start + index) % size(), element); }

        @Override
        public int indexOf(Object o){
            int ix = super.indexOf(o);
            if(ix < 0)
                return -1;
            return ix < d_start ? (ix - d_start + size()) : (ix - d_start);
        }
    }
}
