package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.fdsout.KbLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Captures all agent states that may subsequently be output for the duration of the simulation.
 */
public class OccEnvData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /* Quantity names of values extracted from FDS output file.
     */
    public static final String FDS_CO2 = "CARBON DIOXIDE VOLUME FRACTION";
    public static final String FDS_CO  = "CARBON MONOXIDE VOLUME FRACTION";
    public static final String FDS_O2  = "OXYGEN VOLUME FRACTION";
    public static final String FDS_SOOT_VIS = "SOOT VISIBILITY";
    
    public static final String FDS_FED_TOTAL = "*FED_TOTAL*";
    
    /**
     * This is a fractional effective dose threshold.
     */
    public static final double FED_CRITICAL_DOSE = 0.3;
    
    private Map<String,QInfo> d_fdsNameToQuantity = new LinkedHashMap<>();
    
    private Map<Occupant,Map<QInfo,Double>> d_values = new LinkedHashMap();

    private Map<Occupant,Double>  d_lastUpdate = new HashMap<>();
    private Set<Occupant>     d_finalized = new HashSet<>();
    
    /**
     * Initialize value storage from FDS Links sensers.
     * <p>
     * Values are inited to 0.
     * 
     * @param kb compute target
     */
    public void init(final KB kb) {
        //get references
        final KbLink fdsData = kb.getFdsOutputData();
        if (fdsData==null) {
            return; //not initializable without FDS 
        }
        
        //init QInfo maps
        for (final KbLink.SensorInfo sensor : fdsData.getSensors()) {
            final int index = fdsData.getQuanityIndex(sensor.quantity);
            final QInfo qi = new QInfo(index, sensor.quantity.fdsName, sensor.label, sensor.quantity.unit);
            d_fdsNameToQuantity.put(sensor.quantity.fdsName, qi);
        }
        
        //check that we got what we need
        if (d_fdsNameToQuantity.keySet().containsAll(Arrays.asList(FDS_CO2,FDS_CO,FDS_O2))) {
            //add fake quantity for the fed computation
            final QInfo qiFedTotal = new QInfo(-1,FDS_FED_TOTAL,"FED","");
            d_fdsNameToQuantity.put(FDS_FED_TOTAL,qiFedTotal);
        }
        
        //clean up
        d_fdsNameToQuantity = Collections.unmodifiableMap(d_fdsNameToQuantity);
        
        //init values per agent
        for (final OccAgent oa : kb.getAllAgentsEver()) {
            addOccupant(oa.getOcc(), kb.getCurrentSimTime());
        }
    }
    
    public void addOccupant(final Occupant occ, final double t) {
        final Map<QInfo, Double> agentValues = new HashMap();
        for (final QInfo qi : d_fdsNameToQuantity.values()) {
            agentValues.put(qi, 0.0);
        }
        d_values.put(occ, agentValues);
        // NaN marks no update yet, so the first update uses dt = 0 and the reaction-time gate is
        // skipped.
        d_lastUpdate.put(occ, Double.NaN);//NaN marks no update yet, giving 0 FED increase on the first update
    }
    /**
     * Zeroes out all NON-fake (index != -1) variables.
     * 
     * @param occ
     */
    private void finalizeAgentData(final Occupant occ) {
        final Map<QInfo, Double> agentValues = d_values.get(occ);
        for (final QInfo qi : d_fdsNameToQuantity.values()) {
            if (qi.index != -1) {
                agentValues.put(qi, 0.0);
                //note: d_lastUpdate is not updated here
            }
        }
    }
    
    /**
     * Updates values of FED and other relevant quantities obtained from FDS output file.
     * <p>
     * Values of done agents are zeroed once; values are updated for agents whose reaction time
     * has passed since last update.
     * 
     * @param kb knowledge base to read from
     * @param t time to update to
     */
    public void update(final KB kb, final double t) {
        //get references
        final KbLink fdsData = kb.getFdsOutputData();
        if (kb.getFdsOutputData() == null) return; //not initializable without FDS
        if (kb.getActiveAgents().isEmpty()) return; //no update before agents are added
        
        final List<Occupant> trackedOccs = new ArrayList();
        for (final Occupant occ : d_values.keySet()) {
            if (!occ.isDone()) {
                //check if reaction time passed
                final double lastUpdate = d_lastUpdate.get(occ);
                if (!Double.isNaN(lastUpdate)) {
                    // Agents are sampled only once t reaches lastUpdate + reacTime, within a 1e-6
                    // tolerance. Example: lastUpdate 10, reacTime 2, so t = 11.5 is skipped and t
                    // = 12 is sampled.
                    if (!theUtil.ge(t, (lastUpdate + occ.reacTime), 0.000001)) {
                        continue;
                    }
                }
                trackedOccs.add(occ);
            } else if (!d_finalized.contains(occ)) {
                //zero out variables
                finalizeAgentData(occ);
                d_finalized.add(occ);
                continue;
            }
        }
        
        if (trackedOccs.isEmpty()) return;
        
        final List<Point3d> agentPoints = new ArrayList();
        for (final Occupant occ : trackedOccs) {
            //heights is measured from floor
            final Point3d topOfHead = Util3D.add(occ.loc, new Vector3d(0,0,0.9*occ.bodyShape.getHeight()));
            
            agentPoints.add(topOfHead);
        }
        //get relevant fds values
        final double[][] data = fdsData.query(t, agentPoints);//agent, q
        


        //cache quantities
        final QInfo qiFed = d_fdsNameToQuantity.get(FDS_FED_TOTAL);
        final QInfo qiCo  = d_fdsNameToQuantity.get(FDS_CO);
        final QInfo qiCo2 = d_fdsNameToQuantity.get(FDS_CO2);
        final QInfo qiO2  = d_fdsNameToQuantity.get(FDS_O2);
        
        //process and store values
        int i = 0;
        for (final Occupant occ : trackedOccs) {
            final Map<QInfo, Double> agentValues = d_values.get(occ);

            // Rows of data follow the order of agentPoints, which matches trackedOccs, so i
            // indexes both.
            final double[] values = data[i];
            //massage data a bit
            for (final QInfo qi : d_fdsNameToQuantity.values()) {
                // The index -1 entry is the FED total computed here; it has no column in the FDS
                // data.
                if (qi.index != -1) { //special fabrication
                    final double value = values[qi.index];
                    agentValues.put(qi, value);
                }
            }
            
            //time step
            final double lastUpdate = d_lastUpdate.get(occ);
            // dt spans the whole gap since this agent's last sample, which can be longer than a
            // step because of the reaction-time gate.
            final double dt = Double.isNaN(lastUpdate) ? 0 : t - lastUpdate;
            
            //FED: this only works if all FED input quantities are present
            if (qiFed != null) {
                assert agentValues.containsKey(qiCo);
                assert agentValues.containsKey(qiCo2);
                assert agentValues.containsKey(qiO2);
                //set data
                final double coVolFrac  = agentValues.get(qiCo);
                final double co2VolFrac = agentValues.get(qiCo2);
                final double o2VolFrac  = agentValues.get(qiO2);
                
                //compute FED increase and update CO value
                final double fedIncrease = calcFedIncrease(dt, coVolFrac, co2VolFrac, o2VolFrac, kb.getParams().smvHypoxiaLimit);
                
                final double prevFedCO = agentValues.get(qiFed);
                final double currentFedCO = prevFedCO + fedIncrease;
                agentValues.put(qiFed,currentFedCO);
                
                // lastUpdate only advances when FED is computed. Without the CO, CO2 and O2
                // sensors it stays NaN, so the agent is sampled every call.
                d_lastUpdate.put(occ, t);
            }
            
            i++;
        }
    }
    
    /**
     * Computes the fractional effective dose increase over a time step.
     * 
     * @param dt time step in seconds
     * @param coVolFrac CO volume fraction
     * @param co2VolFrac CO2 volume fraction
     * @param o2VolFrac O2 volume fraction
     * @param o2HypoxiaLimit From kb.getParams().smvHypoxiaLimit
     * @return Fractional effective dose increase (typically return value is very small) 
     */
    private static double calcFedIncrease(final double dt, final double coVolFrac, final double co2VolFrac, final double o2VolFrac, final double o2HypoxiaLimit) {
        // This returns 0 for a zero or negative step (including the first update) or for any NaN
        // input, so a missing sample adds no dose.
        if (!(dt<=0) && !Double.isNaN(coVolFrac) && !Double.isNaN(co2VolFrac) && !Double.isNaN(o2VolFrac)) {
            double rmv = 25;//L/min default rate
            
            final double d = 30;//min, for inhalation term only
            
            //CO in ppm
            final double dFedCo = 3.317e-5 * Math.pow(ppm(coVolFrac), 1.036) * rmv/d;
    
            //CO2 multiplier and O2 hypoxia term
            final double multFactorCO2 = Math.exp(0.1903 * pct(co2VolFrac) + 2.0004) / 7.1;
            double addFactorO2 = 0;
            if (o2VolFrac < o2HypoxiaLimit) {
                // This term is added only when O2 is below the hypoxia limit. At 20.9 percent it
                // is exp(-8.13), about 3e-4 per minute.
                addFactorO2 = 1 / Math.exp(8.13 - 0.54 * (20.9 - pct(o2VolFrac)));
            }
    
            //aggregate and convert time
            final double dFED = (dFedCo*multFactorCO2 + addFactorO2)*minutes(dt);
            
            return dFED;
        }
        
        return 0;
    }
    private static double ppm(final double volFrac) {
        return volFrac * 1e6;
    }
    private static double pct(final double x) {
        return x*100;
    }
    private static double minutes(final double x) {
        return x/60;
    }

    
    public Map<String,QInfo> getSupportedQuantities() {
        return d_fdsNameToQuantity;
    }
    
    /**
     * Returns null for an occupant that was never added.
     */
    public Map<QInfo, Double> getValues(Occupant occ) {
        return d_values.get(occ);
    }
    
    public static class QInfo implements Serializable {
        /** Index in FDS output data. */
        public final int index;
        /** Name used by FDS. Don't change, we use to match data. */
        public final String fdsName;
        /** Name as output in tables. */
        public final String outputLabel;
        /** Physical units. */
        public final String unit;
        
        public QInfo(final int index, final String fdsName, final String outputLabel, final String unit) {
            this.index = index;
            this.fdsName = fdsName;
            this.outputLabel = outputLabel;
            this.unit = unit;
        }
    }

}
