/*
 * Fills shared singleton records instead of emitting records itself: the case ID and title go into
 * HEAD, time stepping into TIME, ambient conditions and restart into MISC, and output intervals
 * and frame count into DUMP. The user's additional fields for TIME, MISC, DUMP and RADI are
 * appended last. The records are written later, together with the fields other renderers add.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Map;
import java.util.Set;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.io.fds.FDSRenderRecord;

/**
 * Fills HEAD, TIME, MISC and DUMP from the simulation parameters. Values equal to the FDS
 * defaults are left out.
 */
public class SimParamsRenderer extends AFDS6Renderer
{
   /**
    * May be null, in which case no CHID is set.
    */
   private final String d_chid;

   /**
    * @param chid the case ID, from the file name
    */
   public SimParamsRenderer(String chid)
   {
      d_chid = chid;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(SimParams.class);
   }

   @Override
   public void fillSingletonRecords(SingletonRecords sr, IPyroObject obj)
   {
      // Objects that are not SimParams leave the records untouched.
      if (!(obj instanceof SimParams))
         return;
      SimParams sp = (SimParams) obj;

      // The title is written only when it is non-empty; null and "" both leave it out.
      if (d_chid != null)
         sr.headRec.setValue("CHID", d_chid);
      if (sp.getJobTitle() != null && !sp.getJobTitle().isEmpty())
         sr.headRec.setValue("TITLE", sp.getJobTitle());

      SimParams.Time time = sp.getTime();
      sr.timeRec.setValue("T_BEGIN", time.getStartTime(), false);
      // T_END is the only time value passed with true; every other field here passes false.
      sr.timeRec.setValue("T_END", time.getStopTime(), true);
      sr.timeRec.setValue("DT", time.getInitTimeStep(), false);
      sr.timeRec.setValue("WALL_INCREMENT", time.getWallIncrement(), false);
      sr.timeRec.setValue("LOCK_TIME_STEP", time.lockTimeSteps(), false);
      sr.timeRec.setValue("RESTRICT_TIME_STEP", time.restrictTimeSteps(), false);

      SimParams.Environment env = sp.getEnvironment();
      sr.miscRec.setValue("TMPA", env.getAmbTemp(), false);
      sr.miscRec.setValue("P_INF", env.getAmbPressure(), false);
      // The relative humidity is written as a plain number without unit, or null when it is unset.
      sr.miscRec.setValue("HUMIDITY", env.getRelHumidity() == null ? null : env.getRelHumidity().getValueNoUnit(), false);
      sr.miscRec.setValue("MAXIMUM_VISIBILITY", env.getMaxVisibility(), false);
      sr.miscRec.setValue("VISIBILITY_FACTOR", env.getVisibilityFactor(), false);
      // a run resumed from its restart files (set just before its input file is written)
      sr.miscRec.setValue("RESTART", sp.getMisc().getAndClearResume(), false);

      SimParams.FileOutput out = sp.getFileOutput();
      sr.dumpRec.setValue("DT_BNDF", out.getDtBoundaryFile(), false);
      sr.dumpRec.setValue("DT_DEVC", out.getDtDeviceFiles(), false);
      sr.dumpRec.setValue("DT_HRR", out.getDtHeatReleaseRateFiles(), false);
      sr.dumpRec.setValue("DT_ISOF", out.getDtIsofFiles(), false);
      sr.dumpRec.setValue("DT_PART", out.getDtParticleFiles(), false);
      sr.dumpRec.setValue("DT_RESTART", out.getDtRestartFile(), false);
      sr.dumpRec.setValue("DT_SLCF", out.getDtSliceFiles(), false);
      sr.dumpRec.setValue("DT_PL3D", out.getDtPlot3dFile(), false);
      sr.dumpRec.setValue("NFRAMES", out.getNumOutputFrames(), false);

      // Custom fields are added after the built-in ones, each entry of the group's map becoming
      // one unknown property of the matching record.
      addCustom(sr.timeRec, sp.getCustomFDSProps("TIME"));
      addCustom(sr.miscRec, sp.getCustomFDSProps("MISC"));
      addCustom(sr.dumpRec, sp.getCustomFDSProps("DUMP"));
      addCustom(sr.radiRec, sp.getCustomFDSProps("RADI"));
   }

   private static void addCustom(FDSRenderRecord rec, CustomFDSProps props)
   {
      // A missing group of custom fields adds nothing.
      if (props == null)
         return;
      for (Map.Entry<String, String> e : props.getProps().entrySet())
         rec.addUnknownProp(e.getKey(), e.getValue());
   }
}
