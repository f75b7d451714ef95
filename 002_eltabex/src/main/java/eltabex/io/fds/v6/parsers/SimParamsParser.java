/*
 * Maps the HEAD, TIME, MISC and DUMP records onto the one shared SimParams of the container. Each
 * branch calls take for every key it knows, which both reports presence and records the key as
 * used. keepOtherFields then keeps the rest. A key a branch knows is therefore never treated as
 * additional, even when the record omits it.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;

import eltabex.domain.SimParams;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

/**
 * Reads HEAD, TIME, MISC and DUMP into the simulation parameters. Fields the parameters do not
 * hold are kept as the record type's additional fields.
 */
public class SimParamsParser extends AFDS6Parser
{
   public SimParamsParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("HEAD");
      types.add("TIME");
      types.add("MISC");
      types.add("DUMP");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      SimParams sp = getContainer().getSimParams();
      // Filled through take in the TIME, MISC and DUMP branches; HEAD leaves it empty.
      Set<String> used = new HashSet<>();
      switch (rec.getType())
      {
         case "HEAD":
            if (rec.contains("TITLE"))
               sp.setJobTitle(rec.getString("TITLE"));
            // HEAD returns before keepOtherFields, so only TITLE is read from it.
            return true;
         case "TIME":
         {
            SimParams.Time t = sp.getTime();
            if (take(rec, used, "T_BEGIN"))
               t.setStartTime(rec.getUnitDouble("T_BEGIN"));
            if (take(rec, used, "T_END"))
               t.setStopTime(rec.getUnitDouble("T_END"));
            if (take(rec, used, "DT"))
               t.setInitTimeStep(rec.getUnitDouble("DT"));
            if (take(rec, used, "WALL_INCREMENT"))
               t.setWallIncrement(rec.getInteger("WALL_INCREMENT"));
            // The non-short-circuit | makes both keys enter the used set even when LOCK_TIME_STEP
            // is present. Both booleans are then passed, and an absent one is read with the
            // optional flag.
            if (take(rec, used, "LOCK_TIME_STEP") | take(rec, used, "RESTRICT_TIME_STEP"))
               t.setTimeStepLocks(rec.getBoolean("LOCK_TIME_STEP", true), rec.getBoolean("RESTRICT_TIME_STEP", true));
            break;
         }
         case "MISC":
         {
            SimParams.Environment env = sp.getEnvironment();
            if (take(rec, used, "TMPA"))
               env.setAmbTemp(rec.getUnitDouble("TMPA"));
            if (take(rec, used, "P_INF"))
               env.setAmbPressure(rec.getUnitDouble("P_INF"));
            // HUMIDITY is a bare number taken as a percentage.
            if (take(rec, used, "HUMIDITY"))
               env.setRelHumidity(new UnitDouble(((Number) rec.get("HUMIDITY")).doubleValue(), NonSI.PERCENT));
            if (take(rec, used, "MAXIMUM_VISIBILITY"))
               env.setMaxVisibility(rec.getUnitDouble("MAXIMUM_VISIBILITY"));
            // Stored as a plain double with no unit.
            if (take(rec, used, "VISIBILITY_FACTOR"))
               env.setVisibilityFactor(((Number) rec.get("VISIBILITY_FACTOR")).doubleValue());
            break;
         }
         // Reached only by DUMP among the four registered types.
         default:
         {
            SimParams.FileOutput out = sp.getFileOutput();
            if (take(rec, used, "DT_BNDF"))
               out.setDtBoundaryFile(rec.getUnitDouble("DT_BNDF"));
            if (take(rec, used, "DT_DEVC"))
               out.setDtDeviceFiles(rec.getUnitDouble("DT_DEVC"));
            if (take(rec, used, "DT_HRR"))
               out.setDtHeatReleaseRateFiles(rec.getUnitDouble("DT_HRR"));
            if (take(rec, used, "DT_ISOF"))
               out.setDtIsofFiles(rec.getUnitDouble("DT_ISOF"));
            if (take(rec, used, "DT_PART"))
               out.setDtParticleFiles(rec.getUnitDouble("DT_PART"));
            if (take(rec, used, "DT_RESTART"))
               out.setDtRestartFile(rec.getUnitDouble("DT_RESTART"));
            if (take(rec, used, "DT_SLCF"))
               out.setDtSliceFiles(rec.getUnitDouble("DT_SLCF"));
            if (take(rec, used, "DT_PL3D"))
               out.setDtPlot3dFile(rec.getUnitDouble("DT_PL3D"));
            if (take(rec, used, "NFRAMES"))
               out.setNumOutputFrames(rec.getInteger("NFRAMES"));
            break;
         }
      }

      // the rest stays with the record type, written back as read
      keepOtherFields(sp, rec, used);
      return true;
   }

   /**
    * Adds the key to used before testing, so it is claimed whether or not the record contains it.
    */
   private static boolean take(FDSParseRecord rec, Set<String> used, String key)
   {
      used.add(key);
      return rec.contains(key);
   }
}
