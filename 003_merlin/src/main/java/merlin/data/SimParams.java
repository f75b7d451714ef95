/*
 * Holds the simulation settings as public fields, each initialised to its default. reset,
 * restoreFrom and equals walk the public fields by reflection, so a newly added public field is
 * copied and compared without further code. readObject fills in values for fields that older saved
 * streams lack, since deserialization does not run the field initialisers.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class SimParams implements Serializable {
	static final long serialVersionUID = 8116442157363966490L;
	public boolean runTimeMaxFlag = true;
	public UnitDouble runTimeMax = new UnitDouble(3600.0, SI.SECOND);
	public boolean showVis = false;
	public boolean maxEdgeLengthFlag = false;
	public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);
	public double minAngle = 0.0;  // not used

	public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);
	public UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);
	public UnitDouble dtStatus = new UnitDouble(0.5, SI.SECOND);
	public UnitDouble dtCSV = new UnitDouble(1.0, SI.SECOND);
	/**
	 * All dt values are in seconds; dtSnapshot is 2*60 = 120 s.
	 */
	public UnitDouble dtSnapshot = new UnitDouble(2*60.0, SI.SECOND);
	public UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);

	public boolean handleCollisions = true;
	public boolean forceSeparation = false;
	public boolean reactiveSteering = true;
	public boolean useProfileFundamental = false;
	public boolean useAdvancedProfileSpeeds = false;
	public double minSFPEVelFrac = 0.15;

	@Deprecated
	public boolean inertia = true;

	public boolean useDoorQueues = false;
	/**
	 * The unit is one per second per metre, so 1.32 reads as 1.32 per second for each metre.
	 */
	public UnitDouble specificFlowrateMax = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
	public UnitDouble specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
	public boolean wallSlide = true;
	public boolean printPerformance = false;

	// density etc.
	public UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(3));
	/**
	 * 150 mm, that is 0.15 m.
	 */
	public UnitDouble doorBoundaryLayer = new UnitDouble(150, SI.MILLI(SI.METER));
	public double minFlowrateFactor = 0.10;
	public boolean doorFlowDensityFlag = true;

	@Deprecated
	public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));

	@Deprecated
	public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));

	// elevator crowding
	public double elevatorSizeFactor = 0.6;
	public UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

	public UnitDouble maxTrimError = new UnitDouble(1.0, NonSI.INCH);
	public UnitDouble lowSpeedThreshold = new UnitDouble(0.25, SI.METER.divide(SI.SECOND));

	// CSV data export
	public boolean occCSVFileAsOne = true;
	public boolean writeOccParamsFile = true;

	// experimental calming
	public boolean socialDistanceEnable = false;
	public UnitDouble socialDistance = new UnitDouble(2.0, SI.METER);

	// Wayfinding
	public boolean measurementRegionSeekSpeed = true;  // seek to speed limit of next edge where this occurs
	public double edgeError = 0.1;
	public double faceError = 0.1;

	// smoke
	public boolean smvDataEnable = false;
	public boolean smvSmokeSlowEnable = false;
	public String smvDataFileName = null;
	public UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);

	// vehicle lateral movement experimental option
	public boolean enableVehicleLateralMovementVis = false;

	/** reset simulation parameters to default */
	public void reset() {
		// A fresh instance carries the field defaults; because restoreFrom skips nulls,
		// smvDataFileName, whose default is null, keeps its current value.
		restoreFrom(new SimParams());
	}

	/** Restore non-null values of this object to values of given SimParams object */
	public void restoreFrom(SimParams p) {
		// getFields returns public fields only, so the static serialVersionUID is left out;
		// primitive fields come back boxed and so are never null, meaning every primitive is
		// copied.
		Field[] fields = getClass().getFields();
		for (Field f : fields) {
			try {
				if (f.get(p) != null)
					f.set(this, f.get(p));
			}
			catch (IllegalAccessException e) {
				// A failed field is reported and skipped; the remaining fields are still copied.
				e.printStackTrace();
			}
		}
	}

	/** Is this object equal to another?
	 *     <br>ignores deprecated RSF properties.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (! (obj instanceof SimParams))
			return false;
		SimParams sp = (SimParams)obj;
		// check all sim params; assume both non-null
		Field[] fields = getClass().getFields();
		// The deprecated fields inertia, doorFlowDensityMin and doorFlowDensityMax are skipped;
		// any other public field that differs by theUtil.equal makes the objects unequal.
		for (Field f : fields) {
			// ignore RSF params
			if (f.getAnnotation(Deprecated.class) != null)
				continue;
			try {
				Object val1 = f.get(this);
				Object val2 = f.get(sp);
				if (! theUtil.equal(val1, val2)) {
					return false;
				}
			}
			catch (IllegalAccessException e) {
				// An unreadable field is reported and treated as equal.
				e.printStackTrace();
			}
		}
		return true;
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Fields missing from an older stream stay at null, 0 or false here, so each version check
		// below assigns the value such streams should get.
		ois.defaultReadObject();

		// Streams older than VER_0004 get a steer-update step of 0 s rather than the 0.1 s
		// default.
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0004))
			dtSteerUpdate = new UnitDouble(0.0, SI.SECOND);

		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0007))
			maxTrimError = new UnitDouble(1.0, NonSI.INCH);

		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0021)) {
			elevatorSizeFactor = 0.6;
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0022)) {
			elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0105)) {
			minSFPEVelFrac = 0.15;
			useProfileFundamental = false;
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0120)) {
			minFlowrateFactor = 0.1;
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0135)) {
			writeOccParamsFile = true;
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0136)) {
			socialDistanceEnable = false;
			socialDistance = new UnitDouble(2.0, SI.METER);
			// When the social_distance system property exists, social distancing is enabled; its
			// value replaces 2.0 m only if it parses and lies strictly between 0 and 50, so "1.5"
			// gives 1.5 m while "60" or "abc" keeps 2.0 m.
			if (System.getProperty("social_distance") != null) {
				socialDistanceEnable = true;
				try {
					double sd = Double.parseDouble(System.getProperty("social_distance"));
					if (0.0 < sd && sd < 50.0)
						socialDistance = new UnitDouble(sd, SI.METER);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0137)) {
			// True whenever the property exists, whatever its value.
			forceSeparation = System.getProperty("ASeek.FORCE_SEPARATION") != null;
		}
		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0138)) {
			smvSmokeSlowEnable = false;
		}
		// Checked by null instead of by version, so any stream lacking the field gets 19.5
		// percent.
		if (hypoxiaLimit == null)  // TODO: change to MerlinOIS check instead once we can reliably increase version number??
			hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);
		// Zero stands for a missing value, so an explicitly saved 0.0 also becomes 0.1.
		if (faceError == 0.0)
			faceError = 0.1;
		if (edgeError == 0.0)
			edgeError = 0.1;
	}
}
