package inferno.data2;

import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import melvotra.util.theUtil;

public class VelocityHistory extends ABoundedHistory<Vector3f>
{
    static final long serialVersionUID = 1L;
    
    public VelocityHistory(double maxTimeHint, double maxFreq)
    {
        super(maxTimeHint, maxFreq);
    }//ctor

    public VelocityHistory(int size, double maxFreq)
    {
        super(size, maxFreq);
    }//ctor

    public void record(double t, Vector3d vel)
    {
        super.record(t, new Vector3f((float) vel.x, (float) vel.y, (float) vel.z));
    }//fun

    public Vector3d getAverage(double tCurr, double tLen)
    {
        // Empty history averages to a zero vector instead of dividing by a zero length.
        if (isEmpty()) return new Vector3d(0,0,0);
        double tBegin = tCurr - tLen;
        int beginEntryIx = findEntry(tBegin, true);
        // If no entry is found, the window starts at the oldest entry.
        if (beginEntryIx == -1) beginEntryIx = 0;
        int endEntryIx = getCount();//actually, ends right before the counted val
        // The window is cut to start no earlier than the first kept entry, so the average covers
        // only recorded time.
        tBegin = Math.max(tBegin, getEntry(beginEntryIx).t);
        tLen = tCurr - tBegin;
        // A zero window length, when tCurr equals tBegin, averages to the velocity held at that time.
        if (tLen == 0) return new Vector3d(getEntry(beginEntryIx).val);
        //at this point, we have a valid tBegin and tLen
        Vector3d result = new Vector3d(0,0,0);
        for (int m = beginEntryIx; m < endEntryIx; m++)
        {
            Entry<Vector3f> entry1 = getEntry(m);
            double t1 = Math.max(entry1.t, tBegin);
            double t2;
            if (m < (endEntryIx-1))
            {
                Entry<Vector3f> entry2 = getEntry(m+1);
                t2 = entry2.t;
            }
            else
                t2 = tCurr;
            assert(t2 >= t1);
            // Each velocity is weighted by how long it held; the last one holds until tCurr.
            // Example: 2 for 1 s then 4 for 3 s over 4 s averages 3.5.
            double frac = (t2 - t1);
            result.x += entry1.val.x * frac;
            result.y += entry1.val.y * frac;
            result.z += entry1.val.z * frac;
        }//m
        // The window length is non-zero here, so the components stay finite.
        result.scale(1 / tLen);
        return result;
    }//fun

    @Override
    protected Vector3f combine(Vector3f v1, Vector3f v2)
    {
        return v2;
    }

    @Override
    protected boolean canAddEntry(Entry<Vector3f> currEntry, double t, Vector3f newVal)
    {
        // Only a change in velocity adds an entry, so each entry lasts until the next one.
        return !theUtil.equal(currEntry.val, newVal);
    }//fun
}//class
