package eltabex.io.eltabexV5V6;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpecList;
import eltabex.domain.SimParams;
import eltabex.domain.devices.IDevice;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.DeadbandCtrl;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.IntEqualOp;
import eltabex.legacy_2012_1.domain.controls.IntGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.IntLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IntNotEqualOp;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.ManualCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.SumOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.util.Util;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

public class Convert {

  private WarningReport<Warning> d_warnings;

  private Map<Object, DelayedRef> d_delayLoadMap;
  private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;
  private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;
  private Map<SignalInput, ISignalSource> d_rampSignalInputs;

  /**
   * Records how legacy signal objects map to new ones, and recursively converts any upstream
   * controls, clocks and timers that feed a sink. The first mapping stored for an object wins, and
   * later calls never overwrite it.
   */
  private void addToConnectionsMap(Object newObj, Object oldObj) {
    // special case for connecting to a clock
    if (oldObj instanceof Clock) {
      // All legacy clocks collapse onto the single new clock instance, so every connection to any
      // clock ends at the same source.
      newObj = eltabex.domain.devices.measurers.Clock.INSTANCE;
    }

    if (oldObj instanceof ISignalSource && !d_signalSources.containsKey(oldObj))
      d_signalSources.put((ISignalSource) oldObj,
                          (eltabex.domain.signals.ISignalSource) newObj);

    if (oldObj instanceof ISignalSink) {
      Set<ISignalSource> legSources = ((ISignalSink) oldObj).getInputPin()
      .getConnectedSources();

      // A sink with no connected sources returns early, before it is put in d_signalSinks.
      // connectPins therefore never visits it.
      if (legSources.isEmpty()) return;

      for (ISignalSource legSource : legSources) {

        Object newSource = null;

        // handle controls. Bridges shouldn't be in connection map.
        if (legSource instanceof IControl
            && !(legSource instanceof ControlBridge)) {

          // don't create a control if it already exists (is bridged)
          if (d_delayLoadMap.containsKey(legSource)) continue;

          // otherwise, create new control
          newSource = fromLegacyIControl((IControl) legSource);
        }
        else if (legSource instanceof Clock) {
          newSource = fromLegacyDevc((eltabex.legacy_2012_1.domain.devices.IDevice) legSource, null);
        }
        else if (legSource instanceof Timer && !d_delayLoadMap.containsKey(legSource)) {
          newSource = fromLegacyDevc((Timer) legSource, null);
        }

        // Recursing lets chains of controls be converted to any depth. An unsupported source type
        // leaves newSource null and is left out of the map, so connectPins drops its links.
        if (newSource != null)
          addToConnectionsMap(newSource, legSource);
      } // end for each legSource

      // The sink is registered only after its sources, so a sink reached again through a cycle
      // keeps its first mapping.
      if (!d_signalSinks.containsKey(oldObj))
        d_signalSinks.put((ISignalSink) oldObj,
                          (eltabex.domain.signals.ISignalSink) newObj);
    }
  }

  /**
   * Must run only after every legacy object has gone through addToConnectionsMap, because it looks
   * up new sources by their legacy key and skips any that are missing. Controls are wired first
   * and ramps second.
   */
  private void connectPins() {
    // first connect controls
    for (Map.Entry<ISignalSink, eltabex.domain.signals.ISignalSink> sinkEntry : d_signalSinks.entrySet()) {

      Set<ISignalSource> legSources = sinkEntry.getKey().getInputPin()
      .getConnectedSources();

      for (ISignalSource legSource : legSources) {
        eltabex.domain.signals.ISignalSource newSource = d_signalSources.get(legSource);

        eltabex.domain.signals.ISignalSink newSink = sinkEntry.getValue();

        // skip sources that were not converted
        if (newSource == null) continue;

        // connect the first compatible output pin
        for (eltabex.domain.signals.IOutPin outPin : newSource.getOutputPins()) {
          // Takes the first output pin the sink accepts and stops there. The pin order of the new
          // source decides which one is wired when several are compatible.
          if (newSink.getInputPin().isCompatible(outPin)) {
            newSink.getInputPin().connect(outPin);
            break;
          }
        }
      } // end for legSource
    } // end for sinkMap

    // now connect ramps
    for (Map.Entry<SignalInput, ISignalSource> rampEntry : d_rampSignalInputs.entrySet()) {
      eltabex.domain.signals.ISignalSource newSrc = d_signalSources.get(rampEntry.getValue());
      for (eltabex.domain.signals.IOutPin out : newSrc.getOutputPins()) {
        try {
          // Binds the ramp input to the first output pin of the converted source by writing the
          // final field "input" reflectively, because the field cannot be assigned any other way
          // here. The break below means only one pin is ever tried. If the source was never
          // converted, newSrc is null and the loop header throws.
          Util.assignFinalField(rampEntry.getKey(), "input", out);
        }
        catch (Exception e) {
          // A failed reflective write is silently dropped in a run without assertions, so the ramp
          // keeps whatever input it had.
          assert false;
        }
        break;
      }
    }
  }

  /**
   * Maps each legacy control type to its new counterpart and carries over the thresholds and
   * settings. An unrecognised type, including ControlBridge, returns null.
   */
  private eltabex.domain.controls.IControl fromLegacyIControl(IControl legacy) {

    eltabex.domain.controls.IControl newControl = null;

    if (legacy instanceof DblGreaterThanOp) {
      // ConvertUtil.c turns legacy unit-bearing values into the new unit types. Integer thresholds
      // are passed through unchanged.
      newControl = new eltabex.domain.controls.DblGreaterThanOp(ConvertUtil.c(((DblGreaterThanOp) legacy)
      .getN()));
    }
    else if (legacy instanceof DblLessThanOp) {
      newControl = new eltabex.domain.controls.DblLessThanOp(ConvertUtil.c(((DblLessThanOp) legacy)
      .getN()));
    }
    else if (legacy instanceof IntLessThanOp) {
      newControl = new eltabex.domain.controls.IntLessThanOp(((IntLessThanOp) legacy)
      .getN());
    }
    else if (legacy instanceof IntGreaterThanOp) {
      newControl = new eltabex.domain.controls.IntGreaterThanOp(((IntGreaterThanOp) legacy)
      .getN());
    }
    else if (legacy instanceof IntEqualOp) {
      newControl = new eltabex.domain.controls.IntEqualOp(((IntEqualOp) legacy).getN());
    }
    else if (legacy instanceof IntNotEqualOp) {
      newControl = new eltabex.domain.controls.IntNotEqualOp(((IntNotEqualOp) legacy)
      .getN());
    }
    else if (legacy instanceof AndOp) {
      newControl = new eltabex.domain.controls.AndOp();
    }
    else if (legacy instanceof OrOp) {
      newControl = new eltabex.domain.controls.OrOp();
    }
    else if (legacy instanceof NotOp) {
      newControl = new eltabex.domain.controls.NotOp();
    }
    else if (legacy instanceof SumOp) {
      newControl = new eltabex.domain.controls.SumOp();
    }
    else if (legacy instanceof CustomCtrl) {
      newControl = new eltabex.domain.controls.CustomCtrl(legacy.isEnabled(),
                                                          ConvertUtil.c(((CustomCtrl) legacy).getTripValues()));
    }
    else if (legacy instanceof DeadbandCtrl) {
      DeadbandCtrl legCtrl = (DeadbandCtrl) legacy;
      newControl = new eltabex.domain.controls.DeadbandCtrl(legCtrl.getTripDirection(),
                                                            ConvertUtil.c(legCtrl.getLowerBound()),
                                                            ConvertUtil.c(legCtrl.getUpperBound()));
    }
    else if (legacy instanceof LatchCtrl) {
      newControl = new eltabex.domain.controls.LatchCtrl();
    }
    else if (legacy instanceof ManualCtrl) {
      ManualCtrl legCtrl = (ManualCtrl) legacy;
      newControl = new eltabex.domain.controls.ManualCtrl(legCtrl.getFDSText(),
                                                          legCtrl.getName());
    }
    else if (legacy instanceof TimeDelayCtrl) {
      newControl = new eltabex.domain.controls.TimeDelayCtrl(ConvertUtil.c(((TimeDelayCtrl) legacy)
      .getTimeDelay()));
    }
    return newControl;

  }

  private SimParams fromLegacySimParams(eltabex.legacy_2012_1.domain.SimParams legacy,
                                        SimParams newParams,
                                        ExSpecList specs) {
    newParams.setJobTitle(legacy.getJobTitle());
    // Each section of the parameters is converted on its own. The misc section is passed the
    // species list because it may add the background species to it.
    fromLegacySPTime(legacy.getTime(), newParams.getTime());
    fromLegacySPCalc(legacy.getCalculations(), newParams.getCalculations());
    fromLegacySPEnv(legacy.getEnvironment(), newParams.getEnvironment());
    fromLegacySPWind(legacy.getEnvironment(), newParams.getWind());
    fromLegacySPRad(legacy.getRadiTransport(), newParams.getRadiTransport());
    fromLegacySPFile(legacy.getFileOutput(), newParams.getFileOutput());
    fromLegacySPPart(legacy.getParticles(), newParams.getParticles());
    fromLegacySPMisc(legacy.getMisc(), newParams.getMisc(), specs);

    // custom FDS params
    newParams.setCustomFDSProps("TIME", fromLegacyCustomFDS(legacy.getCustomFDSProps("TIME")));
    newParams.setCustomFDSProps("DUMP", fromLegacyCustomFDS(legacy.getCustomFDSProps("DUMP")));
    newParams.setCustomFDSProps("RADI", fromLegacyCustomFDS(legacy.getCustomFDSProps("RADI")));
    newParams.setCustomFDSProps("MISC", fromLegacyCustomFDS(legacy.getCustomFDSProps("MISC")));

    return newParams;
  }

  private void fromLegacySPTime(eltabex.legacy_2012_1.domain.SimParams.Time legacy,
                                SimParams.Time newTime) {
    newTime.setInitTimeStep(ConvertUtil.c(legacy.getInitTimeStep()));
    newTime.setWallIncrement(legacy.getWallIncrement());
    newTime.setStartTime(ConvertUtil.c(legacy.getStartTime()));
    newTime.setStopTime(ConvertUtil.c(legacy.getStopTime()));
    newTime.setTimeStepLocks(legacy.lockTimeSteps(),
                             legacy.restrictTimeSteps());
    Map<String, Object> props = legacy.getEvacProps();
    for (Map.Entry<String, Object> entry : props.entrySet()) {
      newTime.setEvacProp(entry.getKey(), fromLegacyEvacProp(entry.getValue()));
    }
  }

  private void fromLegacySPCalc(eltabex.legacy_2012_1.domain.SimParams.Calculations legacy,
                                SimParams.Calculations newCalcs) {
    // The turbulence model has no equivalent, so only a warning is added and nothing is written.
    if (legacy.getUseMLTurbulentModel()) {
      d_warnings.addWarning(new Warning(Intl.intl("FDS no longer supports the H_EDDY parameter in the MISC namelist (Moinuddin and Li Turbulent Model)."),
                                        Intl.intl("Moinuddin and Li Turbulent Model dropped from MISC record.")));
    }

    // DNS always forces the baroclinic state to AUTO. Under VLES the legacy torque flag chooses
    // between AUTO and FALSE.
    if (legacy.calcDNS()) {
      newCalcs.setSimMode(SimParams.Calculations.SimulationMode.DNS);
      newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
    }
    else {
      newCalcs.setSimMode(SimParams.Calculations.SimulationMode.VLES);
      if (legacy.isCorrectBaroclinicTorque()) {
        newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
      }
      else {
        newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.FALSE);
      }
    }
    newCalcs.setCflRange(legacy.getCflRange()[0], legacy.getCflRange()[1]);
    newCalcs.setVnRange(legacy.getVnRange()[0], legacy.getVnRange()[1]);
    newCalcs.setCsmag(legacy.getCsmag());
    newCalcs.setPrandtlNum(legacy.getPrandtlNum());
    newCalcs.setSchmidtNum(legacy.getSchmidtNum());

    // A fresh legacy Calculations object supplies the defaults, so a warning is given only when
    // the user changed a coefficient that is now dropped. The comparison uses exact double
    // equality.
    eltabex.legacy_2012_1.domain.SimParams.Calculations defCalcs = new eltabex.legacy_2012_1.domain.SimParams.Calculations();

    if (legacy.getCForced() != defCalcs.getCForced()) {
      d_warnings.addWarning(new Warning(Intl.intl("Forced convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_FORCED",
                                                      legacy.getCForced())));
    }
    if (legacy.getCHorizontal() != defCalcs.getCHorizontal()) {
      d_warnings.addWarning(new Warning(Intl.intl("Horizontal convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_HORIZONTAL",
                                                      legacy.getCHorizontal())));
    }
    if (legacy.getCVertical() != defCalcs.getCVertical()) {
      d_warnings.addWarning(new Warning(Intl.intl("Vertical convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_VERTICAL",
                                                      legacy.getCVertical())));
    }
  }

  private void fromLegacySPEnv(eltabex.legacy_2012_1.domain.SimParams.Environment legacy,
                               SimParams.Environment newEnv) {
    // Legacy relative humidity is a plain number and is taken here as a percentage.
    newEnv.setRelHumidity(new UnitDouble(legacy.getRelHumidity(), NonSI.PERCENT));
    newEnv.setAmbTemp(ConvertUtil.c(legacy.getAmbTemp()));
    newEnv.setAmbPressure(ConvertUtil.c(legacy.getAmbPressure()));
    newEnv.setGroundLevel(ConvertUtil.c(legacy.getGroundLevel()));
    newEnv.setGravityAccel(fromLegacyVariant(legacy.getGravityX(),
                                             newEnv.getGravityX()),
                           fromLegacyVariant(legacy.getGravityY(),
                                             newEnv.getGravityY()),
                           fromLegacyVariant(legacy.getGravityZ(),
                                             newEnv.getGravityZ()));
  }

  /**
   * A legacy variant of an unknown kind leaves the new variable's current value unchanged.
   */
  private Variant fromLegacyVariant(eltabex.legacy_2012_1.domain.Variant legacy,
                                    Variant newVar) {
    if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.UnitDoubleVar) {
      newVar = Variant.constant(ConvertUtil.c((eltabex.legacy_2012_1.melvotra.units.UnitDouble) ((eltabex.legacy_2012_1.domain.Variant.UnitDoubleVar) legacy).val));
    }
    else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.DefaultVar) {
      newVar = Variant.DEFAULT;
    }
    else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.RampVar) {
      eltabex.legacy_2012_1.domain.Variant.RampVar rampVar = (eltabex.legacy_2012_1.domain.Variant.RampVar) legacy;
      newVar = Variant.ramp(fromLegacyRamp(rampVar.val));
    }
    return newVar;
  }

  private void fromLegacySPRad(eltabex.legacy_2012_1.domain.SimParams.RadiationTransport legacy,
                               SimParams.RadiationTransport newRad) {
    newRad.setRadiationOn(legacy.isRadiationOn());
    newRad.setAngleIncrement(legacy.getAngleIncrement());

    if (legacy.isIncludeExtraFuelBands()) {
      d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports CH4_BANDS parameter in the MISC namelist."),
                                        Intl.intl("Use Additional Fuel Bands dropped from MISC record.")));
    }

    // The 13 is passed straight to ConvertUtil.c along with the warning report and label. What it
    // stands for is decided inside that helper.
    UnitDouble absorptionCoeff = ConvertUtil.c(d_warnings,
                                               Intl.intl("Radiation Absorption Coefficient"),
                                               13,
                                               legacy.getConstAbsorptionCoef());
    newRad.setConstAbsorptionCoef(absorptionCoeff);

    newRad.setNumPolarAngles(legacy.getNumPolarAngles());
    newRad.setNumSolidAngles(legacy.getNumSolidAngles());
    newRad.setRadCalcPathLen(ConvertUtil.c(legacy.getRadCalcPathLen()));
    newRad.setRadiativeLossFraction(legacy.getRadiativeLossFraction());
    newRad.setAssumedRadSourceTemp(ConvertUtil.c(legacy.getAssumedRadSourceTemp()));
    newRad.setTimeStepInc(legacy.getTimeStepInc());
    newRad.setNonGrayGasAssumption(legacy.isNonGrayGasAssumption());
  }

  private void fromLegacySPFile(eltabex.legacy_2012_1.domain.SimParams.FileOutput legacy,
                                SimParams.FileOutput newOut) {
    newOut.setLimitCSVColumns(legacy.isLimitCSVColumns());
    newOut.setDtBoundaryFile(ConvertUtil.c(legacy.getDtBoundaryFile()));
    newOut.setDtDeviceFiles(ConvertUtil.c(legacy.getDtDeviceFiles()));
    newOut.setDtHeatReleaseRateFiles(ConvertUtil.c(legacy.getDtHeatReleaseRateFiles()));
    newOut.setDtIsofFiles(ConvertUtil.c(legacy.getDtIsofFiles()));
    newOut.setDtParticleFiles(ConvertUtil.c(legacy.getDtParticleFiles()));
    newOut.setDtRestartFile(ConvertUtil.c(legacy.getDtRestartFile()));
    newOut.setDtSliceFiles(ConvertUtil.c(legacy.getDtSliceFiles()));
    newOut.setDtMassFiles(ConvertUtil.c(legacy.getDtMassFiles()));
    newOut.setDtPlot3dFile(ConvertUtil.c(legacy.getDtPlot3dFile()));
    newOut.setDtProfileDumpInterval(ConvertUtil.c(legacy.getDtProfileDumpInterval()));
    newOut.setNumOutputFrames(legacy.getNumOutputFrames());
    newOut.setVisualize3dSmoke(legacy.isVisualize3dSmoke());
    newOut.setWriteSpeciesMassFile(legacy.isWriteSpeciesMassFile());
  }

  private void fromLegacySPPart(eltabex.legacy_2012_1.domain.SimParams.Particles legacy,
                                SimParams.Particles newPart) {
    newPart.setPourousFloor(legacy.isPourousFloor());
    newPart.setAllowUndersideDroplets(legacy.getAllowUndersideDroplets());
    newPart.setMaxParticlesPerMesh(legacy.getMaxParticlesPerMesh());
  }

  /**
   * A name that is neither in the list nor predefined is ignored and gives no warning. AIR is left
   * alone because the list always holds it. In every other case BACKGROUND is merged into the
   * species' custom props.
   */
  private void setBGSpec(ExSpecList exSpecList, String specName) {

    eltabex.domain.ExSpec bgSpec = exSpecList.get(specName);
    if (bgSpec == null) {
      // it might be a predefined species that we need to add
      if (!ExSpecList.isPredefinedSpecies(specName))
        return;

      if (specName.equals(ExSpecList.Predefined.AIR.getName()))
        return; // there's always a 'AIR' species

      // create ExSpec for predefined record and add it.
      exSpecList.add(new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies(specName)));

      bgSpec = exSpecList.get(specName);
    }

    // mark this species as the background through its custom FDS params
    CustomFDSProps bgProps = bgSpec.getCustomFDSProps();
    Map<String, String> newProp = new HashMap<>();
    FDSRecordSpec specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC");
    // Falls back to default render props when no application instance exists, so the conversion
    // can also run headless.
    FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps()
      : new FDSRenderProps();
    addPropIfNotDefault(newProp,
                        renderProps,
                        specSpec,
                        "BACKGROUND",
                        true);
    bgSpec.setCustomFDSProps(CustomFDSProps.union(bgProps,
                                                  CustomFDSProps.get(newProp)));
    d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the BACKGROUND parameter in the SPEC namelist."),
                                      String.format(Intl.intl("%s moved to %s Advanced Parameters."),
                                                    "BACKGROUND",
                                                    specName)));
  }

  private void fromLegacySPWind(eltabex.legacy_2012_1.domain.SimParams.Environment legacyEnv,
                                SimParams.Wind newWind) {

    eltabex.legacy_2012_1.domain.SimParams.Environment defEnv = new eltabex.legacy_2012_1.domain.SimParams.Environment();

    // Wind is written only when the legacy velocity differs from the default, so the new wind
    // settings keep their own defaults otherwise.
    if (!defEnv.getAmbVel().equals(legacyEnv.getAmbVel())) {
      UnitPoint3D legVel = ConvertUtil.c(legacyEnv.getAmbVel());
      newWind.set(SimParams.Wind.INITSPEEDOPT,
                  SimParams.Wind.InitSpeedOptions.UV);
      newWind.set(SimParams.Wind.U0, legVel.xu());
      newWind.set(SimParams.Wind.V0, legVel.yu());
      newWind.set(SimParams.Wind.W0, legVel.zu());
    }
    // A null lapse rate means it was never set, so it is left out.
    if (legacyEnv.getAtmLapseRate() != null) {
      newWind.set(SimParams.Wind.LAPSE_RATE,
                  ConvertUtil.c(legacyEnv.getAtmLapseRate()));
    }
  }

  private void fromLegacySPMisc(eltabex.legacy_2012_1.domain.SimParams.Misc legacy,
                                SimParams.Misc newMisc,
                                ExSpecList exSpecList) {
    String bgSpecName = legacy.getBackgroundSpecies();
    setBGSpec(exSpecList, bgSpecName);

    // The default surface may not be converted yet, so the field is filled in later by reflection
    // once surfaces exist. A missing field is rethrown unchecked.
    try {
      registerForDelayLoad(newMisc,
                           SimParams.Misc.class.getDeclaredField("d_surfDefault"),
                           legacy.getSurfDefault());
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    newMisc.setTextureOrigin(ConvertUtil.c(legacy.getTextureOrigin()));

    if (legacy.predictCOProd()) {

      d_warnings.addWarning(new Warning(Intl.intl("CO Production now handled by finite element reactions."),
                                        Intl.intl("CO Production dropped from MISC record.")));
    }

    for (Map.Entry<String, Object> entry : legacy.getEvacProps().entrySet()) {

      if (entry.getValue() instanceof Surface) {

        String key = entry.getKey();
        Surface oldSurf = (Surface) entry.getValue();
        // Surface-valued evac props resolve through the delay-load map. If the surface was never
        // registered, a warning is added and the key is left unset.
        DelayedRef ref = d_delayLoadMap.get(oldSurf);
        if (ref == null) {
          d_warnings.addWarning(new Warning(Intl.intl("SURF: Problem converting field EVAC_DEFAULT."),
                                            Intl.intl("Surface INERT set as default.")));
          continue;
        }

        eltabex.domain.boundcond.surf.Surface newSurf = (eltabex.domain.boundcond.surf.Surface) ref.get();
        newMisc.setEvacProp(key, newSurf);
      }
      else {
        newMisc.setEvacProp(entry.getKey(), entry.getValue());
      }
    }
  }

}
