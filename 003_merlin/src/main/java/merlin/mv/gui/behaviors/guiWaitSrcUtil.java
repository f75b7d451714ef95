/*
 * Turns a wait-until source into a display string, choosing the format by the source's concrete
 * type. A single time prints just its formatted curve. A periodic source prints "Periodic:
 * [offset, interval]", and a listed source prints "Scheduled: [t1,t2,...]". When verbose is false,
 * only the first listed time is shown, followed by ",..." if there are more. Curves are formatted
 * with guiCurveUtil using the same numeric argument of 1.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.stat.guiCurveUtil;

import melvotra.util.stat.IDistributedVal;

public class guiWaitSrcUtil {

    public static String format(IWaitUntilSrc src, boolean verbose) {
        if (src instanceof IWaitUntilSrc.SimpleWaitUntilSrc) {
            IWaitUntilSrc.SimpleWaitUntilSrc sSrc = (IWaitUntilSrc.SimpleWaitUntilSrc) src;
            String curveStr = guiCurveUtil.format((IDistributedVal) sSrc.d_waitTime, 1);
            return String.format(Intl.intl("%s"), curveStr);
        }
        if (src instanceof IWaitUntilSrc.CycledWaitUntilSrc) {
            IWaitUntilSrc.CycledWaitUntilSrc cSrc = (IWaitUntilSrc.CycledWaitUntilSrc) src;
            String curveStr = String.format("[%s, %s]",
                    guiCurveUtil.format((IDistributedVal) cSrc.d_initialTime, 1),
                    guiCurveUtil.format((IDistributedVal) cSrc.d_intervalTime, 1));
            return String.format(Intl.intl("Periodic: %s"), curveStr);
        }
        if (src instanceof IWaitUntilSrc.ListedWaitUntilSrc) {
            IWaitUntilSrc.ListedWaitUntilSrc lSrc = (IWaitUntilSrc.ListedWaitUntilSrc) src;
            StringBuilder sb = new StringBuilder();
            sb.append('[');
            int count = lSrc.d_goTimes.size();
            // For example, three times with verbose false give "[t1,...]", and an empty list gives
            // "[]".
            if (!verbose && count > 1) {
                count = 1;
            }
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    sb.append(',');
                }
                sb.append(guiCurveUtil.format(lSrc.d_goTimes.get(i), 1));
            }
            if (lSrc.d_goTimes.size() > count) {
                sb.append(",...");
            }
            sb.append(']');
            String curveStr = sb.toString();
            return String.format(Intl.intl("Scheduled: %s"), curveStr);
        }
        // A null source, or any other type, fails every instanceof test and yields an empty
        // string.
        return "";
    }
}
