package eltabex.io.eltabexV5V6;
import java.util.ArrayList;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.ExSpecList;
import eltabex.domain.Serialized;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.detectors.APointDetector;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.aspiration.AspiratorSampler;
import eltabex.legacy_2012_1.domain.devices.detectors.CableFailDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.hvac.HvacDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.InnerTempMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.simctrl.KillDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.RestartFileDevc;
import eltabex.legacy_2012_1.domain.devices.sprayers.DryPipe;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import melvotra.geometry.objs.AARectangle;
import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Converts legacy 2012.1 model objects into their current domain equivalents.
 */
public class Convert {

  private WarningReport<Warning> d_warnings;

  private final LegacyDictionary_2012_1 d_dictionary;

  private ExSpecList d_specList;


  private IDevice fromLegacyDevc(
          eltabex.legacy_2012_1.domain.devices.IDevice legacy,
          Serialized documents) {
    IDevice newDevice = null;
    if (legacy instanceof eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) {
      eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator aspirator = (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) legacy;

      newDevice = new eltabex.domain.devices.aspiration.Aspirator(
              aspirator.getName(),
              ConvertUtil.c(aspirator.getBypassFlowrate()),
              fromLegacyFreePoint(aspirator.getLocation()));

      for (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legLine : aspirator.getSamplerLines()) {
        ((eltabex.domain.devices.aspiration.Aspirator) newDevice)
                .setSamplerLine(fromLegacySampler(legLine));
      }

    } else if (legacy instanceof AspiratorSampler) {
      newDevice = new eltabex.domain.devices.aspiration.AspiratorSampler(
              legacy.getName(),
              fromLegacyFreePoint(((AspiratorSampler) legacy).getLocation()));

    } else if (legacy instanceof CableFailDetector) {
      // Cable failure detectors have no current equivalent; the device is dropped and the user is
      // told through the warning report.
      d_warnings.addWarning(new Warning(
              Intl.intl("EltaBex no longer supports Cable Failure Detectors."),
              String.format(Intl.intl("Device %s removed. See FDS6 User's Guide section 15.3.8."),
                      legacy.getName())));
      // Returns before the connection map and delay-load registration, so nothing else can resolve
      // a reference to this device.
      return null;

    } else if (legacy instanceof HeatDetector) {
      HeatDetector detector = (HeatDetector) legacy;
      newDevice = new eltabex.domain.devices.detectors.HeatDetector(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        // The link is set by reflection on the private field "d_link" once the referenced model
        // exists; renaming that field in HeatDetector makes getDeclaredField throw, and the catch
        // turns it into a RuntimeException that aborts the whole conversion.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.HeatDetector.class
                        .getDeclaredField("d_link"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof SmokeDetector) {
      SmokeDetector detector = (SmokeDetector) legacy;
      newDevice =  new eltabex.domain.devices.detectors.SmokeDetector(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.SmokeDetector.class
                        .getDeclaredField("d_model"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof SprinklerLink) {
      SprinklerLink detector = (SprinklerLink) legacy;
      newDevice = new eltabex.domain.devices.detectors.SprinklerLink(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.SprinklerLink.class
                        .getDeclaredField("d_linkDesc"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof Timer) {
      Timer timer = (Timer) legacy;
      // Timers only carry an alarm setpoint and initial trip state; TripFlags.initiallyOn derives
      // the starting state from the legacy flags.
      newDevice = new eltabex.domain.devices.detectors.Timer(timer.getName(),
              ConvertUtil.c(timer.getAlarmInfo().setpoint), TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags));
    } else if (legacy instanceof HvacDevice) {
      HvacDevice dev = (HvacDevice) legacy;
      // Only duct and node devices are handled; any other HvacDevice subtype leaves newDevice
      // null.
      if (legacy instanceof HvacDevice.DuctDevice) {
        IQuantity q = fromLegacyIQuant(dev.getQuantity());
        // A null quantity means the legacy quantity has no current form, and the device is
        // silently left out.
        if (q != null) {
          newDevice = new DuctDevice(dev.getName(), q);
        }
      } else if (legacy instanceof HvacDevice.NodeDevice) {
        IQuantity q = fromLegacyIQuant(dev.getQuantity());
        if (q != null) {
          newDevice = new NodeDevice(dev.getName(), q);
        }
      }
    } else if (legacy instanceof AABoxMeasurer) {
      AABoxMeasurer meas = (AABoxMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.AABoxMeasurer(meas.getName(),
                q, ConvertUtil.c(meas.getBox()));
      }
    } else if (legacy instanceof FlowMeasurer) {
      FlowMeasurer meas = (FlowMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.FlowMeasurer(meas.getName(),
                q, (AARectangle) fromLegacyNode(meas.getRect()).flatten().getLocalGeom(),
                meas.getFlowDir());
      }
    } else if (legacy instanceof GaugeHeatFluxMeasurer) {
      GaugeHeatFluxMeasurer meas = (GaugeHeatFluxMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getGaugeTemperature()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof InnerTempMeasurer) {
      InnerTempMeasurer meas = (InnerTempMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.InnerTempMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getDepth()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof LayerMeasurer) {
      LayerMeasurer measurer = (LayerMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.LayerMeasurer(
              measurer.getName(),
              measurer.getHeightInfo().isEnabled(),
              measurer.getUpperTempInfo().isEnabled(),
              measurer.getLowerTempInfo().isEnabled(),
              ConvertUtil.c(measurer.getBeam()));

      // Each layer measurement index carries its own optional alarm, copied onto the matching
      // index of the new measurer, so both must expose the same number of measurements.
      for (int i = 0; i < measurer.getNumMeasurements(); i++) {
        AlarmInfo legInfo
                = ((LayerMeasurer) legacy).getMsrInfo(i).getAlarmInfo();

        if (legInfo != null) {
          ((eltabex.domain.devices.measurers.LayerMeasurer) newDevice)
                  .getMsrInfo(i)
                  .setAlarmInfo(fromLegacyAlarm(legInfo));
        }
      }
    } else if (legacy instanceof PathObscurationMeasurer) {
      PathObscurationMeasurer meas = (PathObscurationMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.PathObscurationMeasurer(
              meas.getName(), ConvertUtil.c(meas.getBeam()));
    } else if (legacy instanceof PressureCoeffMeasurer) {
      PressureCoeffMeasurer meas = (PressureCoeffMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.PressureCoeffMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getCharacteristicVel()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof SolidDensityMeasurer) {
      SolidDensityMeasurer meas = (SolidDensityMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.SolidDensityMeasurer(
                meas.getName(),
                (ObjectQuantity) q,
                fromLegacyAttachPoint(meas.getAttachedLocation()));
      }
    } else if (legacy instanceof SolidPointMeasurer) {
      SolidPointMeasurer meas = (SolidPointMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.SolidPointMeasurer(
                meas.getName(),
                q,
                fromLegacyAttachPoint(meas.getAttachedLocation()));
      }
    } else if (legacy instanceof Thermocouple) {
      Thermocouple meas = (Thermocouple) legacy;
      newDevice = new eltabex.domain.devices.measurers.Thermocouple(
              meas.getName(),
              ConvertUtil.c(meas.getBeadDiameter()),
              meas.getEmissivity(),
              ConvertUtil.c(meas.getBeadDensity()),
              ConvertUtil.c(meas.getBeadSpecHeat()),
              fromLegacyFreePoint(meas.getLocation()));
    } else if (legacy instanceof Clock) {
      // Clock is a shared singleton, so every legacy clock maps to the same instance.
      newDevice = eltabex.domain.devices.measurers.Clock.INSTANCE;
    } else if (legacy instanceof GasPointMeasurer) {
      GasPointMeasurer meas = (GasPointMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.GasPointMeasurer(
                meas.getName(),
                q,
                fromLegacyFreePoint(meas.getLocation()));
      } else {
        // Unlike the other quantity-based devices, a gas point device whose quantity fails to
        // convert is reported to the user as removed.
        d_warnings.addWarning(new Warning(
                Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                String.format(Intl.intl("Gas-phase Device %s removed from model."),
                        meas.getName())));
      }
    } else if (legacy instanceof KillDevice) {
      newDevice = new eltabex.domain.devices.simctrl.KillDevice(legacy.getName());
    } else if (legacy instanceof RestartFileDevc) {
      newDevice = new eltabex.domain.devices.simctrl.RestartFileDevc(legacy.getName());
    } else if (legacy instanceof DryPipe) {
      DryPipe pipe = (DryPipe) legacy;
      newDevice = new eltabex.domain.devices.sprayers.DryPipe(
              pipe.getName(), ConvertUtil.c(pipe.getDelay()));
    } else if (legacy instanceof Nozzle) {
      Nozzle nozzle = (Nozzle) legacy;
      newDevice = new eltabex.domain.devices.sprayers.Nozzle(
              nozzle.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(nozzle.getLocation()));
      try {
        // d_sprayDescription is declared on Nozzle's superclass rather than on Nozzle itself, so
        // the lookup must go through getSuperclass(); getDeclaredField does not search inherited
        // fields.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Nozzle.class
                        .getSuperclass()
                        .getDeclaredField("d_sprayDescription"),
                nozzle.getSprayModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof Sprinkler) {
      Sprinkler legSprinkler = (Sprinkler) legacy;

      eltabex.domain.devices.sprayers.Sprinkler.LinkModel newLinkModel =
              fromLegacySprinklerLink(legSprinkler.getLinkModel());

      // A sprinkler whose link model cannot be converted still gets activation, falling back to a
      // traditional model on the "Default" link model.
      if (newLinkModel == null) {
        d_warnings.addWarning(new Warning(
                Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                String.format(Intl.intl("Sprinkler %s activation set to the default Sprinkler Link Model."),
                        legSprinkler.getName())));

        eltabex.domain.devices.detectors.SprinklerLinkModel defLink
                = documents.sprkLinkModels.find(
                        "Default",
                        eltabex.domain.devices.detectors.SprinklerLinkModel.class,
                        true);

        //If the model doesn't contain a default link model, create it...
        if (defLink == null) {
          defLink = new eltabex.domain.devices.detectors.SprinklerLinkModel(
                  Intl.intl("Legacy Default"));
          documents.sprkLinkModels.add(defLink);
        }

        // Passes the fallback link with false and true in the same positions as the legacy init
        // state and latch flags.
        newLinkModel = new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(
                defLink, false, true);
      }

      newDevice = new eltabex.domain.devices.sprayers.Sprinkler(
              legSprinkler.getName(),
              null, //to be delay loaded
              newLinkModel,
              fromLegacyFreePoint(legSprinkler.getLocation()));

      try {
        // The dry pipe is another device that may not be converted yet, so the field is filled
        // later through the delay-load registry instead of being resolved now.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Sprinkler.class
                        .getDeclaredField("d_dryPipe"),
                legSprinkler.getDryPipe());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }

      try {
        // As with Nozzle, the spray description field belongs to the superclass, so moving it up
        // or down the hierarchy breaks this lookup.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Sprinkler.class
                        .getSuperclass()
                        .getDeclaredField("d_sprayDescription"),
                legSprinkler.getSprayModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    // The alarm is copied after the type dispatch so every measuring device gets it in one place;
    // this relies on the legacy object also being a legacy AMeasuringDevc whenever the new one is,
    // or the cast fails.
    if (newDevice instanceof AMeasuringDevc) {
      AlarmInfo oldAlarm
              = ((eltabex.legacy_2012_1.domain.devices.measurers.AMeasuringDevc) legacy)
              .getMsrInfo()
              .getAlarmInfo();

      if (oldAlarm != null) {
        ((AMeasuringDevc) newDevice).getMsrInfo().setAlarmInfo(
                fromLegacyAlarm(oldAlarm));
      }
    }

    // Trip flags are copied for every point detector after construction, overriding whatever the
    // constructor set, and the same legacy/new type pairing is assumed for the cast.
    if (newDevice instanceof APointDetector) {
      ((APointDetector) newDevice).setTripFlags(
              ((eltabex.legacy_2012_1.domain.devices.detectors.APointDetector) legacy)
                      .getTripFlags());
    }
    // These run for every outcome except the cable-failure early return, including when newDevice
    // is still null because a quantity could not be converted.
    addToConnectionsMap(newDevice, legacy);
    // Registering the new device under its legacy counterpart lets other objects that point at
    // this legacy device be resolved to it later; this must happen for each device or their
    // delayed references stay unresolved.
    makeAvailableForDelayLoad(newDevice, legacy);
    return newDevice;
  }

  private eltabex.domain.devices.aspiration.Aspirator.SamplerLine fromLegacySampler(
          eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legacy) {
    eltabex.domain.devices.aspiration.Aspirator.SamplerLine newLine
            = new eltabex.domain.devices.aspiration.Aspirator.SamplerLine(
            new eltabex.domain.devices.aspiration.AspiratorSampler(null, null), //delay loaded
            ConvertUtil.c(legacy.d_flowrate),
            ConvertUtil.c(legacy.d_delay));
    try {
      registerForDelayLoad(newLine,
              eltabex.domain.devices.aspiration.Aspirator.SamplerLine.class
                      .getDeclaredField("d_sampler"),
              legacy.d_sampler);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
    return newLine;
  }

  private eltabex.domain.devices.AlarmInfo fromLegacyAlarm(AlarmInfo legacy) {
    return new eltabex.domain.devices.AlarmInfo(
            ConvertUtil.c(legacy.setpoint), legacy.tripFlags);
  }

  private eltabex.domain.devices.sprayers.Sprinkler.LinkModel fromLegacySprinklerLink(
          Sprinkler.LinkModel legacy) {
    // A traditional model's link points at another object, so it is delay loaded; a quantity model
    // converts directly. Any other type, or an unconvertible quantity, yields null and triggers
    // the sprinkler's default fallback.
    if (legacy instanceof Sprinkler.TraditionalModel) {
      Sprinkler.TraditionalModel legacyModel = (Sprinkler.TraditionalModel) legacy;
      eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel newModel =
              new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(
                      null, //will get delay loaded
                      legacyModel.d_initState,
                      legacyModel.d_latch);
      try {
        registerForDelayLoad(newModel,
                eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel
                        .class.getDeclaredField("d_link"),
                legacyModel.d_link);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
      return newModel;
    } else if (legacy instanceof Sprinkler.QuantityModel) {
      Sprinkler.QuantityModel legacyModel = (Sprinkler.QuantityModel) legacy;
      IQuantity q = fromLegacyIQuant(legacyModel.d_quantity);
      if (q != null) {
        eltabex.domain.devices.sprayers.Sprinkler.QuantityModel newModel
                = new eltabex.domain.devices.sprayers.Sprinkler.QuantityModel(
                fromLegacyIQuant(legacyModel.d_quantity),
                ConvertUtil.c(legacyModel.d_setPoint),
                legacyModel.d_initState,
                legacyModel.d_latch);
        return newModel;
      }
    }
    return null;
  }


  private AttachedPointLoc fromLegacyAttachPoint(
          eltabex.legacy_2012_1.domain.geom.AttachedPointLoc legacy) {
    return legacy.fromLegacy(d_dictionary);
  }

  private FreePointLoc fromLegacyFreePoint(
          eltabex.legacy_2012_1.domain.geom.FreePointLoc legacy) {
    return legacy.fromLegacy(d_dictionary);
  }

  private Boundaries fromLegacyBound(eltabex.legacy_2012_1.domain.output.Boundaries legacy, Boundaries newBounds) {

    List<IQuantity> newQuantities = new ArrayList<>();
    for (eltabex.legacy_2012_1.domain.quantity.IQuantity oldQuantity
            : legacy.getQuantities()) {
      IQuantity q = fromLegacyIQuant(oldQuantity);
      // Quantities with no current form are dropped, so the boundary output may end up with fewer
      // quantities than the legacy one, possibly none.
      if (q != null) {
        newQuantities.add(
                fromLegacyIQuant(oldQuantity));
      }
    }
    IQuantity[] newQuantArray = newQuantities.toArray(
            new IQuantity[newQuantities.size()]);
    // The passed-in newBounds is ignored and replaced by a freshly built Boundaries.
    newBounds = new Boundaries(newQuantArray);

    newBounds.setGaugeTemperature(ConvertUtil.c(
            legacy.getGaugeTemperature()));
    newBounds.setPressCoeffCharVel(ConvertUtil.c(
            legacy.getPressCoeffCharVel()));
    newBounds.setVelocitySign(fromLegacyVeloSign(
            legacy.getVelocitySign()));
    // Registered so objects referring to the legacy boundaries can be pointed at this converted
    // one.
    makeAvailableForDelayLoad(newBounds, legacy);
    return newBounds;
  }


  private IsosurfaceMgr fromLegacyIsoMgr(
          eltabex.legacy_2012_1.domain.output.IsosurfaceMgr legacy, IsosurfaceMgr newMgr) {
    // Manager members are either nested managers (converted recursively, keeping the name) or
    // isosurfaces; a Composite that is not a legacy IsosurfaceMgr fails the cast.
    for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
      if (legObj instanceof Composite) {
        eltabex.legacy_2012_1.domain.output.IsosurfaceMgr oldSubComp = (eltabex.legacy_2012_1.domain.output.IsosurfaceMgr) legObj;
        IsosurfaceMgr newSubComp = new IsosurfaceMgr(oldSubComp.getName());
        newMgr.add(fromLegacyIsoMgr(oldSubComp, newSubComp));
      } else {
        Isosurface iso = fromLegacyIsosurf((eltabex.legacy_2012_1.domain.output.Isosurface) legObj);
        assert(iso != null);
        // An isosurface whose quantity cannot be converted is skipped when assertions are off;
        // with assertions enabled it fails instead.
        if (iso != null) {
          newMgr.add(fromLegacyIsosurf(
                  (eltabex.legacy_2012_1.domain.output.Isosurface) legObj));
        }
      }
    }
    return newMgr;
  }

  private eltabex.domain.output.Isosurface fromLegacyIsosurf(
          eltabex.legacy_2012_1.domain.output.Isosurface legacy) {
    IQuantity q = fromLegacyIQuant(legacy.getQuantity());
    // Returning null lets callers drop isosurfaces whose quantity has no current equivalent.
    if (q == null) {
      return null;
    }
    eltabex.domain.output.Isosurface surf = new eltabex.domain.output.Isosurface(
            fromLegacyIQuant(legacy.getQuantity()),
            ConvertUtil.c(legacy.getContours()));
    surf.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
    return surf;
  }


  private void addPredefSpecToDomain(eltabex.domain.ExSpec spec) {
    // Keeps each predefined species in the list at most once, per the list's contains check.
    if (!d_specList.contains(spec)) {
      d_specList.add(spec);
    }
  }

}
