/*
 * Holds the simulation parameters of a 2012.1 model, grouped into nested holders for time,
 * calculations, environment, radiation, file output, particles and miscellany, plus extra
 * free-form properties for each FDS record type. The constructor builds each holder and hands the
 * surface manager to Misc. Their defaults come from field initializers and constructors, which run
 * only for objects made with new. A holder read from a file takes its fields from the stream, and
 * any field absent there is left at zero, false or null.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import org.jscience.physics.units.SI;

/** The EltaBex 2012.1 form of {@code eltabex.domain.SimParams}, as read from old model files. */
@Deprecated
public class SimParams implements IPyroObject, Serializable
{
   private static final long serialVersionUID = 1L;
   private String d_jobTitle;
   public String getJobTitle() { return d_jobTitle; }
   private SimParams.Time d_time;
   public SimParams.Time getTime() { return d_time; }
   private SimParams.Calculations d_calculations;
   public SimParams.Calculations getCalculations() { return d_calculations; }
   private SimParams.Environment d_environment;
   public SimParams.Environment getEnvironment() { return d_environment; }
   private SimParams.RadiationTransport d_radiTransport;
   public SimParams.RadiationTransport getRadiTransport() { return d_radiTransport; }
   private SimParams.FileOutput d_fileOutput;
   public SimParams.FileOutput getFileOutput() { return d_fileOutput; }
   private SimParams.Particles d_particles;
   public SimParams.Particles getParticles() { return d_particles; }
   private SimParams.Misc d_misc;
   public SimParams.Misc getMisc() { return d_misc; }
   /**
    * Keyed by FDS record name; in a new model only DUMP, MISC, RADI and TIME have entries, so
    * getCustomFDSProps returns null for any other name, such as SURF.
    */
   private Map<String, CustomFDSProps> d_customFDSProps;
   public CustomFDSProps getCustomFDSProps(String record) { return d_customFDSProps.get(record); }
   private boolean d_enabled = true;
   public boolean isEnabled() { return d_enabled; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
   /** The parameters of a new model: FDS's defaults, with INERT of surfMgr as the default surface. */
   public SimParams(SurfaceManager surfMgr)
   {
      d_jobTitle = "";
      d_time = new Time();
      d_calculations = new Calculations();
      d_environment = new Environment();
      d_radiTransport = new RadiationTransport();
      d_fileOutput = new FileOutput();
      d_particles = new Particles();
      // Misc fetches INERT from surfMgr once, here, so surfMgr must already hold the surfaces
      // wanted; surfaces added to it later are not picked up.
      d_misc = new Misc(surfMgr);
      d_customFDSProps = new HashMap<String, CustomFDSProps>();
      // Each of the four records gets a fresh CustomFDSProps whose property map is still null,
      // since CustomFDSProps has no initializer for it.
      for (String record : new String[] { "DUMP", "MISC", "RADI", "TIME" })
         d_customFDSProps.put(record, new CustomFDSProps());
   }

   /**
    * Numerical settings; getCflRange and getVnRange hand back the arrays themselves, so writing
    * into them changes these settings.
    */
   public static class Calculations implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private boolean d_useMLTurbulentModel;
      public boolean getUseMLTurbulentModel() { return d_useMLTurbulentModel; }
      private boolean d_calcDNS;
      public boolean calcDNS() { return d_calcDNS; }
      /**
       * The only calculation flag that defaults to true.
       */
      private boolean d_correctBaroclinicTorque = true;
      public boolean isCorrectBaroclinicTorque() { return d_correctBaroclinicTorque; }
      /**
       * Two values in order, 0.8 then 1.0; each new Calculations gets its own array from the
       * initializer.
       */
      private double[] d_cflRange = { 0.8, 1.0 };
      public double[] getCflRange() { return d_cflRange; }
      private double[] d_vnRange = { 0.8, 1.0 };
      public double[] getVnRange() { return d_vnRange; }
      private double d_csmag = 0.2;
      public double getCsmag() { return d_csmag; }
      private double d_prandtlNum = 0.5;
      public double getPrandtlNum() { return d_prandtlNum; }
      private double d_schmidtNum = 0.5;
      public double getSchmidtNum() { return d_schmidtNum; }
      /** The FDS convective heat transfer coefficients, FDS's defaults unless the file set them. */
      private double d_cForced = 0.037;
      private double d_cHorizontal = 1.52;
      private double d_cVertical = 1.31;
      public double getCForced() { return d_cForced; }
      public double getCHorizontal() { return d_cHorizontal; }
      public double getCVertical() { return d_cVertical; }
   }

   /**
    * Ambient conditions, with each quantity paired with its jscience unit.
    */
   public static class Environment implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * A plain number with no unit attached, unlike the quantities below.
       */
      private double d_relHumidity = 40;
      public double getRelHumidity() { return d_relHumidity; }
      /**
       * 20 in CELSIUS and 101325 in PASCAL, each kept in its own unit rather than converted.
       */
      private UnitDouble d_ambTemp = new UnitDouble(20, SI.CELSIUS);
      public UnitDouble getAmbTemp() { return d_ambTemp; }
      private UnitDouble d_ambPressure = new UnitDouble(101325, SI.PASCAL);
      public UnitDouble getAmbPressure() { return d_ambPressure; }
      private UnitDouble d_groundLevel = new UnitDouble(0, SI.METER);
      public UnitDouble getGroundLevel() { return d_groundLevel; }
      /**
       * Each gravity component is wrapped as Variant.UnitDoubleVar in metres per second squared,
       * built as METER divided by SECOND squared; the default vector is (0, 0, -9.81), which
       * points down the z axis.
       */
      private Variant d_gravityX = new Variant.UnitDoubleVar(new UnitDouble(0, SI.METER.divide(SI.SECOND.pow(2))));
      public Variant getGravityX() { return d_gravityX; }
      private Variant d_gravityY = new Variant.UnitDoubleVar(new UnitDouble(0, SI.METER.divide(SI.SECOND.pow(2))));
      public Variant getGravityY() { return d_gravityY; }
      private Variant d_gravityZ = new Variant.UnitDoubleVar(new UnitDouble(-9.81, SI.METER.divide(SI.SECOND.pow(2))));
      public Variant getGravityZ() { return d_gravityZ; }
      /**
       * One point holds all three velocity components in metres per second, and all are zero by
       * default.
       */
      private UnitPoint3D d_ambVel = new UnitPoint3D(0, 0, 0, SI.METER.divide(SI.SECOND));
      public UnitPoint3D getAmbVel() { return d_ambVel; }
      /**
       * Has no default, so it is null in a new model.
       */
      private UnitDouble d_atmLapseRate;
      public UnitDouble getAtmLapseRate() { return d_atmLapseRate; }
   }

   /**
    * Output intervals and options; among the interval fields only the restart interval, 300 s, has
    * a default, so the others are null in a new model.
    */
   public static class FileOutput implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private boolean d_limitCSVColumns;
      public boolean isLimitCSVColumns() { return d_limitCSVColumns; }
      private UnitDouble d_dtBoundaryFile;
      public UnitDouble getDtBoundaryFile() { return d_dtBoundaryFile; }
      private UnitDouble d_dtDeviceFiles;
      public UnitDouble getDtDeviceFiles() { return d_dtDeviceFiles; }
      private UnitDouble d_dtHeatReleaseRateFiles;
      public UnitDouble getDtHeatReleaseRateFiles() { return d_dtHeatReleaseRateFiles; }
      private UnitDouble d_dtIsofFiles;
      public UnitDouble getDtIsofFiles() { return d_dtIsofFiles; }
      private UnitDouble d_dtParticleFiles;
      public UnitDouble getDtParticleFiles() { return d_dtParticleFiles; }
      private UnitDouble d_dtRestartFile = new UnitDouble(300, SI.SECOND);
      public UnitDouble getDtRestartFile() { return d_dtRestartFile; }
      private UnitDouble d_dtSliceFiles;
      public UnitDouble getDtSliceFiles() { return d_dtSliceFiles; }
      private UnitDouble d_dtMassFiles;
      public UnitDouble getDtMassFiles() { return d_dtMassFiles; }
      private UnitDouble d_dtPlot3dFile;
      public UnitDouble getDtPlot3dFile() { return d_dtPlot3dFile; }
      private UnitDouble d_dtProfileDumpInterval;
      public UnitDouble getDtProfileDumpInterval() { return d_dtProfileDumpInterval; }
      private int d_numOutputFrames = 1000;
      public int getNumOutputFrames() { return d_numOutputFrames; }
      private boolean d_visualize3dSmoke = true;
      public boolean isVisualize3dSmoke() { return d_visualize3dSmoke; }
      private boolean d_writeSpeciesMassFile;
      public boolean isWriteSpeciesMassFile() { return d_writeSpeciesMassFile; }
   }

   /**
    * Holds the default surface and the evacuation options; the background species has no default
    * and is null in a new model.
    */
   public static class Misc implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private String d_backgroundSpecies;
      public String getBackgroundSpecies() { return d_backgroundSpecies; }
      private Surface d_surfDefault;
      public Surface getSurfDefault() { return d_surfDefault; }
      private UnitPoint3D d_textureOrigin = new UnitPoint3D(0, 0, 0, SI.METER);
      public UnitPoint3D getTextureOrigin() { return d_textureOrigin; }
      private boolean d_predictCOProd;
      public boolean predictCOProd() { return d_predictCOProd; }
      private Map<String, Object> d_evacProps;
      public Map<String, Object> getEvacProps() { return d_evacProps; }
      private boolean d_forceMixFracFlag;
      public boolean getForceMixFracFlag() { return d_forceMixFracFlag; }
      public Misc(SurfaceManager surfMgr)
      {
         // The same Surface object is stored again under EVAC_SURF_DEFAULT below, so both entries
         // refer to one surface.
         d_surfDefault = surfMgr.get("INERT");
         d_evacProps = new HashMap<String, Object>();
         // The map mixes value types, a Boolean, two Integers of 50 each and a Surface, so readers
         // must cast by key.
         d_evacProps.put("EVACUATION_MC_MODE", false);
         d_evacProps.put("EVAC_PRESSURE_ITERATIONS", 50);
         d_evacProps.put("EVAC_TIME_ITERATIONS", 50);
         d_evacProps.put("EVAC_SURF_DEFAULT", d_surfDefault);
      }
   }

   /**
    * Particle options; the cap on particles per mesh defaults to 500000.
    */
   public static class Particles implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * True by default, unlike the underside-droplet flag below.
       */
      private boolean d_pourousFloor = true;
      public boolean isPourousFloor() { return d_pourousFloor; }
      private boolean d_allowUndersideDroplets;
      public boolean getAllowUndersideDroplets() { return d_allowUndersideDroplets; }
      private int d_maxParticlesPerMesh = 500000;
      public int getMaxParticlesPerMesh() { return d_maxParticlesPerMesh; }
   }

   /**
    * Radiation settings; counts and increments are plain ints, while the absorption coefficient,
    * path length and source temperature carry units.
    */
   public static class RadiationTransport implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private boolean d_radiationOn = true;
      public boolean isRadiationOn() { return d_radiationOn; }
      private int d_angleIncrement = 5;
      public int getAngleIncrement() { return d_angleIncrement; }
      private boolean d_includeExtraFuelBands;
      public boolean isIncludeExtraFuelBands() { return d_includeExtraFuelBands; }
      /**
       * Per metre, built as METER to the power -1, and zero by default.
       */
      private UnitDouble d_constAbsorptionCoef = new UnitDouble(0, SI.METER.pow(-1));
      public UnitDouble getConstAbsorptionCoef() { return d_constAbsorptionCoef; }
      private int d_numPolarAngles = 15;
      public int getNumPolarAngles() { return d_numPolarAngles; }
      private int d_numSolidAngles = 100;
      public int getNumSolidAngles() { return d_numSolidAngles; }
      private UnitDouble d_radCalcPathLen = new UnitDouble(0.1, SI.METER);
      public UnitDouble getRadCalcPathLen() { return d_radCalcPathLen; }
      /**
       * A plain fraction, 0.35, with no unit.
       */
      private double d_radiativeLossFraction = 0.35;
      public double getRadiativeLossFraction() { return d_radiativeLossFraction; }
      /**
       * 900 in CELSIUS, kept in that unit rather than converted.
       */
      private UnitDouble d_assumedRadSourceTemp = new UnitDouble(900, SI.CELSIUS);
      public UnitDouble getAssumedRadSourceTemp() { return d_assumedRadSourceTemp; }
      private int d_timeStepInc = 3;
      public int getTimeStepInc() { return d_timeStepInc; }
      private boolean d_nonGrayGasAssumption;
      public boolean isNonGrayGasAssumption() { return d_nonGrayGasAssumption; }
   }

   /**
    * Time settings; the constructor adds the two evacuation time steps after the field
    * initializers have filled in the other defaults.
    */
   public static class Time implements Serializable
   {
      private static final long serialVersionUID = 1L;
      /**
       * Has no default, so it is null in a new model.
       */
      private UnitDouble d_initTimeStep;
      public UnitDouble getInitTimeStep() { return d_initTimeStep; }
      private int d_wallIncrement = 2;
      public int getWallIncrement() { return d_wallIncrement; }
      /**
       * A new model has a start time of 0 s and a stop time of 10 s.
       */
      private UnitDouble d_startTime = new UnitDouble(0, SI.SECOND);
      public UnitDouble getStartTime() { return d_startTime; }
      private UnitDouble d_stopTime = new UnitDouble(10, SI.SECOND);
      public UnitDouble getStopTime() { return d_stopTime; }
      private boolean d_lockTimeSteps;
      public boolean lockTimeSteps() { return d_lockTimeSteps; }
      /**
       * By default, locking is off and restricting is on.
       */
      private boolean d_restrictTimeSteps = true;
      public boolean restrictTimeSteps() { return d_restrictTimeSteps; }
      private Map<String,Object> d_evacProps = new HashMap<String,Object>();
      public Map<String,Object> getEvacProps() { return d_evacProps; }
      public Time()
      {
         // Both entries are UnitDouble values in seconds, 0.01 and 0.05, stored as Object, so
         // readers must cast them back.
         d_evacProps.put("EVAC_DT_FLOWFIELD", new UnitDouble(0.01, SI.SECOND));
         d_evacProps.put("EVAC_DT_STEADY_STATE", new UnitDouble(0.05, SI.SECOND));
      }
   }
}
