package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Base seek calculation. Samples directions around the seek direction, scores
 * them by their angle to the preferred direction, and stops within the arrival
 * radius when one is set.
 */
public abstract class ASeek implements ISeekCalc, Serializable {
	static final long serialVersionUID=1L;
	
    private static final boolean RAND_PASS_PREF=System.getProperty("ASeek.RAND_PASS_PREF")!=null;
    private static final double SWENSON_SEEK= theUtil.getSystemDouble("ASeek.SWENSON_SEEK", Double.NaN);

	private double d_arrivalRadius;
	private double d_seekSpeed;
    private boolean d_travel360;
    private boolean d_passPrefRight;

	public ASeek(final KB kb, final OccAgent agent, final double arrivalRadius) {
		this.d_arrivalRadius=arrivalRadius;
		this.d_seekSpeed=0.0;
		// The XOR with a fixed constant keeps this stream from matching other uses of the same
		// occupant seed; without the property every agent passes on the right.
		this.d_passPrefRight=RAND_PASS_PREF ? new Random(agent.getOcc().rseed ^ 0x9a8f8f83298aL).nextBoolean(): true;
	}
	
	protected boolean getArrive() {
		// A NaN arrival radius disables arriving: the agent always seeks at max velocity.
		return !Double.isNaN(getArrivalRadius());
	}

	protected double getArrivalRadius() {
		return this.d_arrivalRadius;
	}

	@Override
	public void doorCrossed(final double t, final OccAgent agent, final DoorQueue queue) { }

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
        this.d_seekSpeed = calcSeekSpeed(kb, oi, seekCurve);
    }

    protected double getDistanceToDest(KB kb, OccAgent agent, IParametric3D seekCurve) {
        return seekCurve.length();
    }

    protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
	    if (!getArrive()) {
	        return oi.cache.maxVel;
        }
        double currSpeed = oi.cache.currVel;
        double distToStop = getDistanceToDest(kb, oi.oa, seekCurve);
        double maxSpeed;
        // An infinite or NaN distance means no stop is needed, so max velocity applies.
        if (!Double.isFinite(distToStop)) {
            distToStop = Double.POSITIVE_INFINITY;
            maxSpeed=oi.cache.maxVel;
        } else {
            maxSpeed = InvSteerUtil.getMaxVelToStop(kb, oi, distToStop, currSpeed);
        }
        double accel=oi.oa.getMaxStartAccel(kb);
        // If the agent wants to speed up, check the time they could reach the desired new speed and compare
        // to their reaction time.
        if (maxSpeed<=currSpeed)
        {
            // Agent wants to slow down (or stay same), just allow that by default.
        } else {
            // Agent wants to speed up
            double timeToReachMaxSpeed = OccAgent.calcSpeedupTime(currSpeed, maxSpeed, accel);
            // Speed-up that would finish within the reaction time yields zero speed, so short
            // restarts are suppressed.
            if (theUtil.lt(timeToReachMaxSpeed, oi.oa.getOcc().reacTime, 1.e-6)) {
                // If time to accelerate is less than reaction time, just stay stopped.
                return 0.0;
            }
        }
        // Vehicles stop fully if they could not stop from max speed within the remaining distance
        if (oi.oa.hasVehicle()) {
            double distToStopFromMaxVel=OccAgent.calcStopDist(oi.cache.maxVel, oi.oa.getMaxStopAccel(kb));
            // A vehicle closer than its stopping distance from max velocity stops fully rather
            // than creeping.
            if (distToStop<distToStopFromMaxVel) {
                return 0.0;
            }
        }
        return maxSpeed;
    }
    
    @Override
    public IdleSeparation getSeparation(final KB kb, final OccInfo oi) {
        boolean forceSeparation = kb.getParams().force_separation;
        // Transport nodes always force separation regardless of the parameter.
        if (oi.oa.getOcc().curNode.isTransportNode()) {
            forceSeparation=true;
        }
        return new IdleSeparation(kb, oi, forceSeparation);
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo oi) {
        // Waiting or slow agents sense all around; otherwise a half-circle field of view.
        return (oi.oa.isWaiting(kb) || isSlow(kb, oi)) ? Math.PI * 2 : Math.PI;
    }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
        Vector3d seekDir = seek.curve.getTangent(0.0);
        double seekDirLen = Util3D.safeNormalize(seekDir, 1.e-9);
        boolean seeking;
        if (!getArrive()) {
            // Don't try to arrive, always seeking, just update direction if necessary.
            seeking=true;
            if (seekDirLen==0.0) {
                // No seek direction given, continue in the direction of movement.
                seekDir=new Vector3d(oi.oa.getVel());
                if (Util3D.safeNormalize(seekDir, 1.e-9)==0.0) {
                    // Not moving at all, just use forward orientation.
                    seekDir=oi.oa.getOcc().orient;
                }
            }
        } else {
            double distToEndpoint = seek.curve.length();
            if (distToEndpoint <= d_arrivalRadius) {
                // At the end-point, stopping.
                seeking=false;
                // Within 1e-9 of the endpoint the direction is null, which getCost scores as being
                // at the target.
                if (theUtil.eq0(distToEndpoint, 1.e-9)) {
                    // Null direction if very close to target
                    seekDir = null;
                }
            } else {
                seeking=true;
            }
        }
        return new SeekInfo(seek, seekDir, seeking);
    }

    private interface TriConsumer<T1, T2, T3> {
        void accept(T1 first, T2 second, T3 third);
    }

    private enum AngleType {
        TRAVEL360("ASeek.t360", 180, 45),
        SEEK_NARROW("ASeek.narrow", 60, 15),
        SEEK_WIDE("ASeek.wide", 75, 15);
        /**
         * The stray semicolon is an empty statement and does not add a constant.
         */
        ;
        public final double maxAngleDeg;
        public final double dThetaDeg;

        AngleType(String propName, double defMaxAngleDeg, double defDThetaDeg) {
            this.maxAngleDeg=dp(propName+".max",defMaxAngleDeg);
            this.dThetaDeg=dp(propName+".dtheta",defDThetaDeg);
        }

        private static double dp(String name, Double defVal) {
            return theUtil.getSystemDouble(name, defVal);
        }
    }

    /**
     * Indexed by prefer-right, stand-allowed, seeking and angle type, all built once at class
     * load.
     */
    private static final double ALL_ANGLES[][][][][]=new double[2][2][2][3][];
    static {
        Consumer<AngleType> addAngles=angleid -> {
            List<Double> angles=new ArrayList<>();
            for (int preferRight=0; preferRight<2; preferRight++) {
                for (int standAllowed=0; standAllowed<2; standAllowed++) {
                    for (int seeking=0; seeking<2; seeking++) {
                        angles.clear();
                        // NaN marks the stand-still sample; when not seeking it comes before
                        // straight ahead so stopping is tried first.
                        if (standAllowed==0) {
                            angles.add(0.0);
                        } else {
                            if (seeking==0) {
                                angles.add(Double.NaN);
                                angles.add(0.0);
                            } else {
                                angles.add(0.0);
                                angles.add(Double.NaN);
                            }
                        }
                        // Angles alternate sides at each step, e.g. narrow gives 15, -15, 30, -30
                        // up to 60 degrees; at 180 only one sample is added since both signs are
                        // the same direction.
                        for (double angleDeg=angleid.dThetaDeg; angleDeg<=angleid.maxAngleDeg; angleDeg+=angleid.dThetaDeg) {
                            // The preferred side is placed first at each step so it wins ties.
                            if (preferRight==0) angles.add(Math.toRadians(angleDeg));
                            if (angleDeg!=180.0) angles.add(Math.toRadians(-angleDeg));
                            if (preferRight!=0) angles.add(Math.toRadians(angleDeg));
                        }
                        ALL_ANGLES[preferRight][standAllowed][seeking][angleid.ordinal()]=theUtil.toDoubleArray(angles);
                    }
                }
            }
        };
        addAngles.accept(AngleType.TRAVEL360);
        addAngles.accept(AngleType.SEEK_NARROW);
        addAngles.accept(AngleType.SEEK_WIDE);
    }

    private static double[] getSampleAngles(boolean preferRight, boolean standAllowed, boolean seeking, AngleType angleid) {
        int pr=preferRight?1:0;
        int sa=standAllowed?1:0;
        int sk=seeking?1:0;
        return ALL_ANGLES[pr][sa][sk][angleid.ordinal()];
    }

    @Override
    public Vector3d[] /*handles null*/ getSeekDirs(final KB kb, final OccInfo oi, SeekInfo seekInfo, final IdleSeparation sep, final int options) {
        d_travel360=getTravel360(kb, oi, sep, options);
        Vector3d baseDir=seekInfo.seekDir!=null ? seekInfo.seekDir : oi.oa.getOcc().orient;
        boolean seeking=seekInfo.seekDir!=null;
        // Option bit 2 forbids standing, bit 1 disables 360 travel, bit 4 marks social distancing.
        boolean standAllowed=!theUtil.testAny(options, 2);
        // Sample a wider range of angles when corner behavior is active
        final AngleType atype;
        if (d_travel360) {
            atype = AngleType.TRAVEL360;
        } else {
            BehaviorWeights weights=new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, theUtil.testAny(options, 4));
            if (weights.cornerBehavior > 0) {
                atype=AngleType.SEEK_WIDE;
            } else {
                atype=AngleType.SEEK_NARROW;
            }
        }
        double[] angles = getSampleAngles(d_passPrefRight, standAllowed, seeking, atype);
        return InvSteerUtil.generateSampleDirs(kb, oi.oa, baseDir, angles);
    }

    private boolean getTravel360(final KB kb, final OccInfo oi, final IdleSeparation sep, final int options) {
        if (theUtil.testAny(options, 1)) {
            return false;
        }
        if (!oi.oa.getOcc().bodyShape.canTravel360()) {
            // No 360 for this body shape
            return false;
        }
        if (theUtil.testAny(options, 4)) {
            // Allow 360 in social distancing
            return true;
        }
        if (oi.oa.isWaiting(kb) && sep.isSeparating()) {
            // Separating, so allow 360 turns
            return true;
        }
        for (OccAgent occ: sep.getInfluencingOccs()) {
            // Any influencing occupant of lower priority level lets this agent turn fully around.
            if (OccPriority.compareLevels(oi.priority, occ.getPriority(kb))>0) {
                // Priority level compares above an influencing occ, allow 360 turns
                return true;
            }
        }
        // Allow 360 if going slow
        return isSlow(kb, oi);
    }

    @Override
    public double /*handles null*/[] getCost(final KB kb, final OccInfo oi, final Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
        // A stopped vehicle pays 40 per unit of stuck time, pushing it to move again.
        double stuckCost=dir==null && oi.oa.hasVehicle() ? oi.oa.getVehicle().getStuckTime() * 40 : 0;
        if (dir==null && preferredDir==null) {
            return new double[]{0 + stuckCost,0};  // Seeking nowhere, and at nowhere --> anywhere good
        }
        if (dir==null) {
            return new double[]{0.5 + stuckCost,0}; // Seeking nowhere, but not currently there --> stopping here is moderate cost
        }
        if (preferredDir==null) {
            return new double[]{0.5 + stuckCost,0}; // Seeking but no preferred dir --> moderate cost
        }
        double angle=Util.angle2d(dir, preferredDir);
        double speed=d_seekSpeed;
        
        // Optional linear cost up to a cutoff angle:
        if (!Double.isNaN(SWENSON_SEEK)) {
            double cutoff=Math.toRadians(SWENSON_SEEK);
            // Cost rises linearly to 1 at the cutoff, e.g. cutoff 90 and angle 45 degrees gives
            // 0.5.
            final double cost=angle<cutoff ? (angle/cutoff) : 1;
            return new double[]{cost + stuckCost, speed};
        }

        // Inferno score:

        if (theUtil.eq(angle, Math.PI/2, 1.e-6)) {
            // Exactly perpendicular gets 0.5, the same as the angle/pi value, but keeps seek
            // speed.
            return new double[]{0.5 + stuckCost,speed};
        }
        if (angle<=Math.PI/2) {
            // Forward direction keeps the seek speed
        } else {
            // Backward direction, go max vel to get some distance from here.
            speed=oi.cache.maxVel;
        }
        // Cost runs from 0 straight ahead to 1 directly backward, e.g. 90 degrees gives 0.5.
        final double cost=angle/Math.PI;

        return new double[]{cost + stuckCost,speed};
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDist)
    {
        return new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDist);
    }

    @Override
    public boolean isDirectionAllowed(final KB kb, final OccAgent oa, final Vector3d baseDir, final Vector3d dir) {
        // Without 360 travel, directions more than 90 degrees from the base direction are
        // rejected.
        if (d_travel360 || baseDir==null || dir==null) return true;
        double dot=baseDir.dot(dir);
        return dot>=0.0;
    }
    
    private boolean isSlow(KB kb, OccInfo oi)
    {
        return oi.oa.isSlow(kb, oi.cache.currVel);
    }

}
