/*
 * Records a double over time, storing a new entry only when the value changes by more than 0.001
 * and letting later samples in the same period replace earlier ones; getAverage turns the entries
 * into a time-weighted mean.
 */
package inferno.data2;

import melvotra.util.theUtil;

public class DoubleHistory extends ABoundedHistory<Double> {

    static final long serialVersionUID = 1L;

    public DoubleHistory(double maxTimeHint, double maxFreq){ super(maxTimeHint, maxFreq); }

    public DoubleHistory(int size, double maxFreq){ super(size, maxFreq); }

    @Override
    protected boolean canAddEntry(Entry<Double> currEntry, double t, Double newVal) {
        return !theUtil.eq(currEntry.val, newVal, 0.001);
    }

    @Override
    protected Double combine(Double v1, Double v2) {
        return v2;
    }

    /**
     * Gives weighted time-average of the stored values.
     * This is able to account for variably-sized pieces of time.
     */
    public double getAverage(double tCurr, double tLen){
        if(isEmpty())
            return 0;

        double tBegin = tCurr - tLen;
        int beginEntryIx = findEntry(tBegin, true);
        if(beginEntryIx == -1)
            beginEntryIx = 0;

        int endEntryIx = getCount();
        // The window is clipped to the oldest entry: entries (0, 2) and (4, 6) with tCurr 10 and
        // tLen 8 give tBegin 2, value 2 for 2 units and 6 for 6 units, so (4 + 36) / 8 = 5.
        tBegin = Math.max(tBegin, getEntry(beginEntryIx).t);
        tLen = tCurr - tBegin;
        double totVal = 0;
        for(int m=beginEntryIx; m < endEntryIx; ++m){
            Entry<Double> entry1 = getEntry(m);
            double t1 = Math.max(entry1.t, tBegin);
            double t2;
            if(m < endEntryIx-1){
                Entry<Double> entry2 = getEntry(m+1);
                t2 = entry2.t;
            }
            else
                t2 = tCurr;

            assert t2 >= t1;
            double dt = t2 - t1;

            totVal += entry1.val * dt;
        }

        return totVal / tLen;
    }
}
