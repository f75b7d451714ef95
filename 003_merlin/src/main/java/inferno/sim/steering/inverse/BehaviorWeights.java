/*
 * Holds one weight per steering behavior for an agent. Defaults come from Prefs, where each entry
 * reads the system property "bw.<name>" once when the enum initializes and keeps its built-in
 * value if the property is missing or unparseable. The constructor then overrides defaults for the
 * agent's situation: polygon body, group size and spread, social distancing, terrain speed and
 * sub-unit membership. Later rules win, so the sub-unit values replace any earlier group values.
 */
package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.sim.OccAgent;

public class BehaviorWeights {

    public enum Prefs {
        SEEK("seek", 0.5),
        AVOIDOCCS("avoidOccs", 1),
        AVOIDWALLS("avoidWalls", 1),
        SEEKSEP("seekSep", 2),
        SOCIALDIST("socialDist", 4),
        SEEKWALLSEP("seekWallSep", 1.0),
        LANEBEHAVIOR("laneBehavior", 1.0),
        CORNERBEHAVIOR("cornerBehavior", 0.2),
        PASS("pass", 0.5);

        /**
         * A parse failure is swallowed, so a malformed property silently falls back to the
         * default.
         */
        Prefs(String propName, double defVal) {
            propName = "bw." + propName;
            String sval = System.getProperty(propName);
            if (sval != null) {
                try {
                    double doubleSval = Double.parseDouble(sval);
                    defVal = doubleSval;
                } catch (Throwable th) {
                    //do nothing. defVal will already be set appropriately
                }
            }
            this.def = defVal;
        }

        public final double def;
    }

    public double seek = Prefs.SEEK.def;
    public double avoidOccs = Prefs.AVOIDOCCS.def;
    public double avoidWalls = Prefs.AVOIDWALLS.def;
    public double seekSep = Prefs.SEEKSEP.def;
    public double socialDist = Prefs.SOCIALDIST.def;
    public double seekWallSep = Prefs.SEEKWALLSEP.def;
    public double laneBehavior = Prefs.LANEBEHAVIOR.def;
    public double cornerBehavior = Prefs.CORNERBEHAVIOR.def;
    public double pass = Prefs.PASS.def;

    /**
     * For example, a lone polygon agent under social distancing ends with seekSep 1.5 × 0.25 =
     * 0.375. A tight group (size > 1, max spread ≤ 1) gets 0.1 and skips the social-distancing
     * scaling.
     */
    public BehaviorWeights(OccAgent oa, IAgentBodyShape shapeAgents, boolean isSocialDistancing) {
        if (shapeAgents instanceof PolygonShape) {
            seekSep = 1.5;
            socialDist = 1.5;
            // Corner behavior is not included for polygon agents.
            cornerBehavior = 0;
        }
        if (oa.getOcc().occupantGroup != null && oa.getOcc().occupantGroup.getCurrentSize() > 1) {
            pass = 0.1;
        }
        if (oa.getOcc().occupantGroup != null && oa.getOcc().occupantGroup.getCurrentSize() > 1 && oa.getOcc().occupantGroup.getCurrentMaxDist() <= 1) {// meters
            // We're in a group that is fairly close together
            seekSep = 0.1;
            avoidOccs = 0.1;
        } else {
            if (isSocialDistancing) {
                seekSep *= 0.25;
            }
        }
        // Any nonzero terrain speed modifier turns off both wall avoidance and wall separation.
        if (oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0) {
            avoidWalls = 0;
            seekWallSep = 0;
        }
        if (oa.d_belongsToSubUnit) {
            seekSep = 0.2;
            avoidOccs = 0.2;
            pass = 0.01;
        }
    }
}
