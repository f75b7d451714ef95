/*
 * Renders a distributed value as a short summary by testing its concrete type in turn and
 * formatting each parameter with guiUtil.format. Normal and log-normal values show the mean as u,
 * the standard deviation as s, and the bounds in brackets. Uniform values show only the bounds,
 * and a constant shows a single number. Urns show the minimum and maximum from
 * CurveUtil.getUrnStats followed by a localized word. Any other type, and null, falls through
 * every instanceof test and yields an empty string.
 */
package merlin.gui.stat;

import merlin.Intl;
import merlin.data.stat.CurveUtil;
import merlin.gui.guiUtil;

import melvotra.units.UnitDouble;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

public class guiCurveUtil {
    public static String format(IDistributedVal<UnitDouble> curve) {
        // Delegates with unitType -1, which is passed on unchanged to every guiUtil.format call.
        return format(curve, -1);
    }

    public static String format(IDistributedVal<UnitDouble> curve, int unitType) {
        if (curve instanceof StdNormCurve) {
            StdNormCurve sncurve = (StdNormCurve) curve;
            // If the mean formats as 10, the deviation as 2 and the bounds as 0 and 20, the result
            // is "u=10 s=2 [0, 20]".
            return String.format("u=%s s=%s [%s, %s]",
                    guiUtil.format(sncurve.getAvg(), unitType),
                    guiUtil.format(sncurve.getStdDev(), unitType),
                    guiUtil.format(sncurve.getMin(), unitType),
                    guiUtil.format(sncurve.getMax(), unitType));
        } else if (curve instanceof UniformCurve) {
            UniformCurve ucurve = (UniformCurve) curve;
            return String.format("[%s, %s]",
                    guiUtil.format(ucurve.getMin(), unitType),
                    guiUtil.format(ucurve.getMax(), unitType));
        } else if (curve instanceof ConstantCurve) {
            ConstantCurve ccurve = (ConstantCurve) curve;
            // A constant's single value is taken from getMax.
            return guiUtil.format(ccurve.getMax(), unitType);
        } else if (curve instanceof LogNormCurve) {
            LogNormCurve lcurve = (LogNormCurve) curve;
            return String.format("u=%s s=%s [%s, %s]",
                    guiUtil.format(lcurve.getAvg(), unitType),
                    guiUtil.format(lcurve.getStdDev(), unitType),
                    guiUtil.format(lcurve.getMin(), unitType),
                    guiUtil.format(lcurve.getMax(), unitType));
        } else if (curve instanceof IUrn) {
            // The stats are computed with the same unitType used for formatting. The bracketed
            // range ends with a space before the localized word is appended.
            CurveUtil.UrnStats urnStats = CurveUtil.getUrnStats((IUrn) curve, unitType);
            return String.format("[%s, %s] ",
                    guiUtil.format(urnStats.min, unitType),
                    guiUtil.format(urnStats.max, unitType)) + Intl.intl("discrete");
        }
        // Reached for null or an unlisted type, so callers get an empty summary rather than an
        // exception.
        return "";
    }
}
