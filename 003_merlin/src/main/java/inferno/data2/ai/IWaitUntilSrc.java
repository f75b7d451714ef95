package inferno.data2.ai;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.jscience.physics.units.SI;

import melvotra.util.stat.ICurve;

/**
 * Supplies the time at which people should leave a point on their routes.
 */
public interface IWaitUntilSrc {

    public static final String SIMPLETYPE = "IWaitUntilSrc.SIMPLE";
    public static final String CYCLESRCTYPE = "IWaitUntilSrc.CYCLE";
    public static final String LISTSRCTYPE = "IWaitUntilSrc.LIST";

    String getType();

    /**
     * @return The time at which the agent should leave a point on their route.
     */
    double getWaitTime(double simTime, long delaySeed);

    /**
     * Uses a single ICurve.
     */
    class SimpleWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1059401209432914162L;

        /**
         * The time at which the agent should leave the current point.
         */
        final public ICurve d_waitTime;

        public SimpleWaitUntilSrc(ICurve waitTime) {
            d_waitTime = waitTime;
        }

        @Override
        public double getWaitTime(double simTime, long delaySeed) {
            // A fresh Random per call means the same delaySeed always yields the same wait time
            // for this curve.
            Random r = new Random(delaySeed);
            return d_waitTime.getValue(r).get(SI.SECOND);
        }

        @Override
        public String getType() {
            return SIMPLETYPE;
        }

    }

    /**
     * A step function, where subsequent applications of intervalTime are started
     * after initialTime.
     */
    class CycledWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1L;

        final public ICurve d_initialTime;
        final public ICurve d_intervalTime;

        public CycledWaitUntilSrc(ICurve initTime, ICurve intervalTime) {
            d_initialTime = initTime;
            d_intervalTime = intervalTime;
        }

        @Override
        public double getWaitTime(double simTime, long delaySeed) {
            // Both curves draw from one seeded Random, so the interval sample depends on the
            // initial sample being drawn first; reordering changes results for a given seed.
            Random r = new Random(delaySeed);

            double delay = d_initialTime.getValue(r).get(SI.SECOND);
            // Before the first release time the agent waits for it; at or after it, the next
            // interval boundary is used.
            if (simTime < delay) {
                return delay;
            }

            double interval = d_intervalTime.getValue(r).get(SI.SECOND);
            // Rounds up to the next whole interval at or after simTime. Example: delay 10,
            // interval 4, simTime 17 gives ceil(7/4)=2, so 10+8=18. simTime exactly on a boundary
            // returns simTime itself.
            double numIntervals = Math.ceil((simTime - delay) / interval);
            return delay + numIntervals * interval;
        }

        @Override
        public String getType() {
            return CYCLESRCTYPE;
        }
    }

    /**
     * A step function, that iterates over a list of criteria.
     * <p>
     * Once it is finished with the list, it returns a value based on the last
     * entry indefinitely.
     * <p>
     * The entry is chosen by comparing the simTime against the max value of
     * each ICurve.
     */
    class ListedWaitUntilSrc implements IWaitUntilSrc, Serializable {

        static final long serialVersionUID = 1L;

        final public List<ICurve> d_goTimes;

        /**
         * Cached lazily and not serialized, so it is rebuilt on first use after deserialization.
         */
        private transient double[] d_maxTimes;

        public ListedWaitUntilSrc(List<ICurve> goTimes) {
            d_goTimes = Collections.unmodifiableList(goTimes);
        }

        /**
         * Synchronized so concurrent first calls fill the cache only once.
         */
        synchronized private double[] getMaxTimes() {
            if (d_maxTimes != null) {
                return d_maxTimes;
            }

            double[] times = new double[d_goTimes.size()];
            for (int m = 0; m < d_goTimes.size(); m++) {
                times[m] = d_goTimes.get(m).getMax().get(SI.SECOND);
            }
            d_maxTimes = times;
            return d_maxTimes;
        }


        @Override
        public double getWaitTime(double simTime, long delaySeed) {

            double[] asTimes = getMaxTimes();

            // Binary search assumes the curve maxima are in ascending order; the list order must
            // keep that.
            int ix = Arrays.binarySearch(asTimes, simTime);
            if (ix < 0) {
                // If not found (negative result), then the index is the
                // (negative) index of where the element would have been.
                // So need to invert so it is mapped to a simple index into
                // 'criteria'
                ix = -ix - 1;
            }
            // Times past the last maximum keep using the last curve. An empty list leaves ix at -1
            // and get throws.
            if (ix >= d_goTimes.size()) {
                // The array doesn't extend all the way to infinity... so we
                // need to clamp the max index.
                ix = d_goTimes.size() - 1;
            }

            ICurve currentCurve = d_goTimes.get(ix);
            // Seeded per call, so a given seed gives the same wait for the chosen curve.
            Random r = new Random(delaySeed);
            return currentCurve.getValue(r).getValue(SI.SECOND);
        }

        @Override
        public String getType() {
            return LISTSRCTYPE;
        }

    }
}
