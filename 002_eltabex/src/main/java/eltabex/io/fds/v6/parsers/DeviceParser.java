/*
 * Sorts a DEVC/PROP group into PROP records, looked up by ID, and DEVC records, each of which
 * becomes a timer, a point measurer or a PROP-based detector or sprinkler, or else stays in the
 * additional records. The PROP's values build shared link, detector and spray models through
 * model(), which reuses a model only if this parser made it. Each device added has its output pins
 * named after its ID in the shared PinConnParser, so records naming that ID can be wired to it.
 * Every PROP must be in d_props before any DEVC is processed, because a device looks up its PROP
 * there.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jscience.physics.units.SI;

import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.domain.Composite;
import eltabex.domain.ExSpec;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.devices.ASourceDevice;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.particle.Particle;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.signals.IOutPin;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v6.common.GeomUtil;
import eltabex.unitsystem.SIUS;

import melvotra.geometry.objs.Point;

import melvotra.units.UnitDouble;

/**
 * Parses timer devices (DEVC with QUANTITY='TIME' and a SETPOINT, without PROP_ID) into timers, point
 * measurements (a gas QUANTITY at XYZ, or a solid one at XYZ with IOR) into point measuring devices (a THERMOCOUPLE with
 * the bead of its PROP), and devices with a PROP into
 * heat and smoke detectors, sprinklers and sprinkler links; the records naming a device
 * (CTRL_ID, DEVC_ID, INPUT_ID) are connected to its outputs. Other devices stay in the additional
 * records.
 */
public class DeviceParser extends AFDS6Parser
{
   /**
    * Shared with the other parsers: this parser records device output names and clock-fed time
    * DEVC IDs in it, and reads it to refuse duplicate IDs.
    */
   private final PinConnParser d_pinConns;

   public DeviceParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
   }

   /** The PROP records by ID, and those the devices read from the file use. */
   private final Map<String, FDSParseRecord> d_props = new HashMap<>();
   /**
    * A PROP joins this set only after a device reading it has passed existsStatus and been added,
    * so a PROP whose device was rejected stays as text.
    */
   private final Set<FDSParseRecord> d_usedProps = new HashSet<>();

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("DEVC");
      types.add("PROP");
   }

   /**
    * The PROP records are read by the devices that name them; a PROP no device read from the file
    * uses, or one a device kept as text names, stays in the additional records.
    */
   @Override
   public void process(List<FDSParseRecord> records, Set<FDSParseRecord> unparsedRecs) throws FDSParseException
   {
      // PROP records are keyed by ID; a later PROP with the same ID replaces the earlier one in
      // the map.
      List<FDSParseRecord> devcs = new ArrayList<>();
      for (FDSParseRecord rec : records)
      {
         if (rec.getType().equals("PROP"))
            d_props.put(rec.getString("ID"), rec);
         else
            devcs.add(rec);
      }
      // The PROP map is filled before this call because every DEVC's processing looks up its PROP
      // there.
      super.process(devcs, unparsedRecs);
      // A PROP that one device used is still taken back out of the used set if any other device
      // naming it ended in unparsedRecs, so the text device keeps a PROP to refer to.
      for (FDSParseRecord rec : devcs)
         if (unparsedRecs.contains(rec) && rec.contains("PROP_ID"))
            d_usedProps.remove(d_props.get(rec.getString("PROP_ID")));
      // Runs last, after both the additions and the removals, to decide which PROP records are
      // written back as text.
      for (FDSParseRecord prop : d_props.values())
         if (!d_usedProps.contains(prop))
            unparsedRecs.add(prop);
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      // A timer needs QUANTITY TIME and a SETPOINT and must not have a PROP_ID; a PROP device
      // needs a PROP_ID and XYZ and must not have a QUANTITY. A PROP_ID naming no known PROP
      // leaves prop null.
      boolean isTimer = "TIME".equalsIgnoreCase(rec.getString("QUANTITY")) && rec.contains("SETPOINT") && !rec.contains("PROP_ID");
      FDSParseRecord prop = rec.contains("PROP_ID") && !rec.contains("QUANTITY") && rec.contains("XYZ")
         ? d_props.get(rec.getString("PROP_ID")) : null;
      // a time DEVC stays as read but for the controls reading it, which the program's clock feeds
      if ("TIME".equalsIgnoreCase(rec.getString("QUANTITY")) && !rec.contains("SETPOINT") && !rec.contains("PROP_ID"))
         d_pinConns.addClockName(rec, rec.getString("ID"));
      // Nothing matched, including the clock-fed time DEVC above, so the record is left for the
      // additional records.
      if (!isTimer && prop == null && !isPoint(rec))
         return false;
      String id = rec.getString("ID");
      // The ID is the name that other records use to connect to this device, so without it no
      // connection could be made.
      if (id == null || id.trim().isEmpty())
      {
         addWarning(rec, Intl.intl("Device has no ID."), Intl.intl("Adding device to additional records section."));
         return false;
      }
      // Returns true so the record is consumed and neither added nor kept as text. The warning
      // says the device is ignored.
      if (d_pinConns.outputNameExists(id))
      {
         addWarning(rec, Intl.intl("DEVC ID is not unique across all controls and devices."), Intl.intl("Ignoring device."));
         return true;
      }
      if (prop != null)
         return processPropDevice(rec, id, prop);
      if (!isTimer)
         return processPoint(rec, id);
      // SETPOINT is read as a plain number and given seconds. INITIAL_STATE becomes the timer's
      // starting state.
      Timer timer = new Timer(id, new UnitDouble(((Number) rec.get("SETPOINT")).doubleValue(), SI.SECOND),
         rec.getBoolean("INITIAL_STATE", true));
      // A nonzero status stops processing here, and convertToReturn decides whether the record
      // counts as parsed.
      int exists = existsStatus(rec, timer, IDevice.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getDevices().add(timer);
      flagObjectAdded(timer);
      // A timer has one output, which is registered under the DEVC ID so that a CTRL or DEVC
      // naming that ID can connect to it.
      d_pinConns.addOutputName(timer.getOutputPins().get(0), id);
      return true;
   }

   /**
    * A measurement at a point: QUANTITY at XYZ (on a solid face when IOR is given), without PROP_ID
    * but for a thermocouple's bead.
    */
   private static boolean isPoint(FDSParseRecord rec)
   {
      // TIME is left to the timer and clock cases above. XB and QUANTITY2 are excluded, so only
      // single-point measurements match. A PROP_ID is allowed only for a THERMOCOUPLE, whose PROP
      // supplies the bead.
      return rec.contains("QUANTITY") && !"TIME".equalsIgnoreCase(rec.getString("QUANTITY")) && rec.contains("XYZ")
         && (!rec.contains("PROP_ID") || "THERMOCOUPLE".equalsIgnoreCase(rec.getString("QUANTITY"))) && !rec.contains("XB")
         && !rec.contains("QUANTITY2");
   }

   /**
    * A detector or sprinkler of its PROP: a heat detector (LINK TEMPERATURE), a smoke detector
    * (CHAMBER OBSCURATION), a sprinkler (SPRINKLER LINK TEMPERATURE with the PART_ID of a particle
    * read) or a sprinkler link (without one). The PROP's values make the link, detector and spray
    * models, named after the PROP and shared by the devices that name it.
    */
   private boolean processPropDevice(FDSParseRecord rec, String id, FDSParseRecord prop) throws FDSRecordFormatException
   {
      // The detector type comes from the PROP's QUANTITY, not the DEVC's; a DEVC with a QUANTITY
      // never reaches this method.
      String quantity = prop.getString("QUANTITY");
      String propID = prop.getString("ID");
      FreePointLoc loc = parseLoc(rec);
      // LATCH gives TripFlags.LATCH and INITIAL_STATE gives TripFlags.INITIALLY_ON. Each flag is
      // set only when its boolean reads true.
      int flags = (rec.getBoolean("LATCH", true) ? TripFlags.LATCH : 0)
         | (rec.getBoolean("INITIAL_STATE", true) ? TripFlags.INITIALLY_ON : 0);
      ASourceDevice devc;
      Set<String> propFields;
      if ("LINK TEMPERATURE".equalsIgnoreCase(quantity))
      {
         // The supplier runs only when model() finds no model of this PROP, so the PROP's values
         // are read by the first device naming it, and later devices share that model.
         HeatLinkModel model = model(HeatLinkModel.class, propID, () -> new HeatLinkModel(propID,
            new UnitDouble(dbl(prop, "RTI"), SIUS.unit(3)), prop.getUnitDouble("INITIAL_TEMPERATURE"),
            prop.getUnitDouble("ACTIVATION_TEMPERATURE", true)), getContainer().getHeatLinkModels());
         HeatDetector det = new HeatDetector(id, model, loc);
         det.setTripFlags(flags);
         devc = det;
         propFields = Set.of("ID", "QUANTITY", "RTI", "INITIAL_TEMPERATURE", "ACTIVATION_TEMPERATURE");
         keepOtherFields(model, prop, propFields);
      }
      else if ("CHAMBER OBSCURATION".equalsIgnoreCase(quantity))
      {
         // A SPEC_ID that names no species gives null here. SPEC_ID is then left out of the fields
         // read, so it is kept with the model.
         ExSpec smoke = prop.contains("SPEC_ID") ? getParsingInfo().findObject(ExSpec.class, prop.getString("SPEC_ID")) : null;
         // With LENGTH the Heskestad model is used; without it, the Cleary model is built from the
         // four ALPHA/BETA coefficients.
         SmokeLinkModel.ISpec spec = prop.contains("LENGTH")
            ? new SmokeLinkModel.Heskestad(prop.getUnitDouble("LENGTH"))
            : new SmokeLinkModel.Cleary(dbl(prop, "ALPHA_C"), dbl(prop, "BETA_C"), dbl(prop, "ALPHA_E"), dbl(prop, "BETA_E"));
         SmokeLinkModel model = model(SmokeLinkModel.class, propID, () -> new SmokeLinkModel(propID,
            prop.getUnitDouble("ACTIVATION_OBSCURATION", true), smoke, spec),
            getContainer().getSmokeLinkModels());
         SmokeDetector det = new SmokeDetector(id, model, loc);
         det.setTripFlags(flags);
         devc = det;
         propFields = new HashSet<>(Set.of("ID", "QUANTITY", "ACTIVATION_OBSCURATION", "LENGTH", "ALPHA_C", "BETA_C",
            "ALPHA_E", "BETA_E"));
         if (smoke != null)
            propFields.add("SPEC_ID");
         keepOtherFields(model, prop, propFields);
      }
      else if ("SPRINKLER LINK TEMPERATURE".equalsIgnoreCase(quantity))
      {
         // A PART_ID naming a known particle makes a sprinkler; a PROP without PART_ID makes a
         // bare link.
         Particle part = prop.contains("PART_ID") ? getParsingInfo().findObject(Particle.class, prop.getString("PART_ID")) : null;
         // a spray of particles that were not read stays as read
         if (prop.contains("PART_ID") && part == null)
            return false;
         // C_FACTOR is optional and gives null when absent.
         SprinklerLinkModel link = model(SprinklerLinkModel.class, propID, () -> new SprinklerLinkModel(propID,
            new UnitDouble(dbl(prop, "RTI"), SIUS.unit(3)), prop.getUnitDouble("INITIAL_TEMPERATURE"),
            prop.getUnitDouble("ACTIVATION_TEMPERATURE", true), prop.contains("C_FACTOR")
               ? new UnitDouble(dbl(prop, "C_FACTOR"), SIUS.unit(60)) : null),
            getContainer().getSprinklerLinkModels());
         if (part != null)
         {
            SprayModel spray = model(SprayModel.class, propID, () -> sprayModel(propID, prop, part),
               getContainer().getSprayModels());
            // The sprinkler takes its initial and latch states from the flags computed above, not
            // from setTripFlags.
            devc = new Sprinkler(id, spray, new Sprinkler.TraditionalModel(link, (flags & TripFlags.INITIALLY_ON) != 0,
               (flags & TripFlags.LATCH) != 0), loc);
            keepOtherFields(spray, prop, Set.of("ID", "QUANTITY", "RTI", "INITIAL_TEMPERATURE", "ACTIVATION_TEMPERATURE",
               "C_FACTOR", "PART_ID", "OFFSET", "PARTICLES_PER_SECOND", "FLOW_RATE", "FLOW_RAMP", "FLOW_TAU", "PARTICLE_VELOCITY",
               "ORIFICE_DIAMETER", "SPRAY_ANGLE"));
         }
         else
         {
            SprinklerLink det = new SprinklerLink(id, link, loc);
            det.setTripFlags(flags);
            devc = det;
            keepOtherFields(link, prop, Set.of("ID", "QUANTITY", "RTI", "INITIAL_TEMPERATURE", "ACTIVATION_TEMPERATURE",
               "C_FACTOR"));
         }
      }
      else
         return false;
      // The DEVC's own fields are handled after the model branches, so this happens for all three
      // device kinds.
      keepOtherFields(devc, rec, Set.of("ID", "PROP_ID", "XYZ", "ORIENTATION", "ROTATION",
         "LATCH", "INITIAL_STATE"));
      int exists = existsStatus(rec, devc, IDevice.class);
      if (exists != 0)
         return convertToReturn(exists);
      // The PROP is marked used only once the device is known to be added.
      d_usedProps.add(prop);
      getContainer().getDevices().add(devc);
      flagObjectAdded(devc);
      // Each output pin of the device is registered under the same DEVC ID.
      for (IOutPin pin : devc.getOutputPins())
         d_pinConns.addOutputName(pin, id);
      return true;
   }

   /** The model of the PROP read already, or a new one added to its manager. */
   private <T extends NamedPyroObject> T model(Class<T> type, String name, Supplier<T> create, Composite<? super T> mgr)
   {
      // A model is reused only when this parser made it, as recorded in d_propModels. An object of
      // the same type and name from elsewhere is ignored, and a second model with that name is
      // added.
      for (Object o : mgr.flatten())
         if (type.isInstance(o) && ((NamedPyroObject) o).getName().equals(name) && d_propModels.contains(o))
            return type.cast(o);
      T model = create.get();
      mgr.add(model);
      d_propModels.add(model);
      flagObjectAdded(model);
      return model;
   }

   /**
    * Compares by identity, so models are told apart even if their equals method would treat them
    * as equal.
    */
   private final Set<Object> d_propModels = Collections.newSetFromMap(new IdentityHashMap<>());

   /**
    * A spray of one conical (or banded) jet: FLOW_RATE (with FLOW_RAMP or FLOW_TAU),
    * PARTICLE_VELOCITY (or ORIFICE_DIAMETER) and SPRAY_ANGLE.
    */
   private SprayModel sprayModel(String name, FDSParseRecord prop, Particle part)
   {
      // The default model supplies the value for each field the PROP leaves out: jet angles,
      // velocity, offset, flow rate and particle rate.
      SprayModel def = new SprayModel(name, part);
      SprayModel.Jet defJet = def.getJets().get(0);
      FDSArray<UnitDouble> angles = prop.getArray("SPRAY_ANGLE", false);
      // The i-th SPRAY_ANGLE value replaces the i-th of d_lat1, d_lat2, d_long1, d_long2. For
      // example, SPRAY_ANGLE=30,80 replaces d_lat1 and d_lat2 and keeps the default long pair.
      UnitDouble[] a = { defJet.d_lat1, defJet.d_lat2, defJet.d_long1, defJet.d_long2 };
      for (int i = 0; angles != null && i < 4; ++i)
         if (angles.get(i) != null)
            a[i] = angles.get(i);
      // the jet's velocity, or the orifice diameter FDS derives it from
      UnitDouble orifice = prop.contains("ORIFICE_DIAMETER") && !prop.contains("PARTICLE_VELOCITY")
         ? prop.getUnitDouble("ORIFICE_DIAMETER") : null;
      // The velocity is null when the orifice diameter is used. Otherwise it is PARTICLE_VELOCITY,
      // or the default jet's velocity if that is absent.
      SprayModel.Jet jet = new SprayModel.Jet(orifice != null ? null : prop.contains("PARTICLE_VELOCITY")
         ? prop.getUnitDouble("PARTICLE_VELOCITY") : defJet.d_velocity, orifice, 1.0, a[2], a[3], a[0], a[1]);
      // The ramp parser is given a fresh set that is then discarded, so no fields are recorded as
      // read from it.
      return new SprayModel(name, part, prop.contains("OFFSET") ? prop.getUnitDouble("OFFSET") : def.getSprayOffset(),
         prop.contains("FLOW_RATE") ? new SprayModel.ExplicitFlowRate(prop.getUnitDouble("FLOW_RATE"),
            parseTimeFunc(prop, "FLOW_RAMP", "FLOW_TAU", new HashSet<>())) : def.getFlowRate(),
         prop.contains("PARTICLES_PER_SECOND") ? prop.getInteger("PARTICLES_PER_SECOND") : def.getDropsPerSecond(),
         Collections.singletonList(jet));
   }

   /**
    * Takes a value that has a unit as its number without the unit, and takes a plain Number as it
    * is.
    */
   private static double dbl(FDSParseRecord rec, String key)
   {
      Object v = rec.get(key, true);
      return v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : ((Number) v).doubleValue();
   }

   /** XYZ with ORIENTATION and ROTATION. */
   private FreePointLoc parseLoc(FDSParseRecord rec)
   {
      // The three ORIENTATION components form the direction vector, and ROTATION is passed along
      // with it.
      FDSArray<Double> orient = rec.getArray("ORIENTATION", true);
      return new FreePointLoc(new Point(parsePoint(rec, "XYZ", false).getPoint3dValue(Geometry.LU)),
         new Vector3d(orient.get(0), orient.get(1), orient.get(2)), rec.getUnitDouble("ROTATION", true));
   }

   /** A thermocouple with the bead of its PROP (BEAD_DIAMETER, BEAD_EMISSIVITY, BEAD_DENSITY, BEAD_SPECIFIC_HEAT). */
   private static Thermocouple thermocouple(String id, FDSParseRecord prop, FreePointLoc loc)
   {
      // A thermocouple without a PROP falls back to the constructor without bead values.
      if (prop == null)
         return new Thermocouple(id, loc);
      return new Thermocouple(id, prop.getUnitDouble("BEAD_DIAMETER", true), dbl(prop, "BEAD_EMISSIVITY"),
         SIUS.newud(dbl(prop, "BEAD_DENSITY"), 4), prop.getUnitDouble("BEAD_SPECIFIC_HEAT", true), loc);
   }

   /**
    * Called only for records that isPoint accepts, so any PROP_ID here belongs to a THERMOCOUPLE.
    */
   private boolean processPoint(FDSParseRecord rec, String id) throws FDSRecordFormatException
   {
      IQuantity q = parseQuantity(rec);
      boolean solid = rec.contains("IOR");
      // The quantity must be solid when IOR is given and gas otherwise, and its outputTypes must
      // include the bit of the matching measurer. If not, the record is left as text.
      if (q == null || q.get().quantityType != (solid ? QuantityType.SOLID : QuantityType.GAS)
         || (q.get().outputTypes & (solid ? SolidPointMeasurer.getOutputType() : GasPointMeasurer.getOutputType())) == 0)
         return false;
      FDSParseRecord prop = rec.contains("PROP_ID") ? d_props.get(rec.getString("PROP_ID")) : null;
      // A PROP_ID that names no PROP keeps the record as text rather than building a thermocouple
      // without its bead.
      if (rec.contains("PROP_ID") && prop == null)
         return false;
      // A solid point's direction comes from IOR; for example, IOR=-3 gives (0,0,-1) through
      // GeomUtil.fromFDSVec.
      AMeasuringDevc msr = solid
         ? new SolidPointMeasurer(id, q, new AttachedPointLoc(parsePoint(rec, "XYZ", false),
            GeomUtil.fromFDSVec(rec.getInteger("IOR")), rec.getUnitDouble("ROTATION", true)))
         : q.get() == Quantity.THERMOCOUPLE ? thermocouple(id, prop, parseLoc(rec)) : new GasPointMeasurer(id, q, parseLoc(rec));
      if (rec.contains("SETPOINT"))
      {
         int flags = (rec.getBoolean("LATCH", true) ? TripFlags.LATCH : 0)
            | (rec.getBoolean("INITIAL_STATE", true) ? TripFlags.INITIALLY_ON : 0);
         // SETPOINT is given the unit of the quantity's unit type, and the trip flags are computed
         // as for the PROP devices.
         msr.getMsrInfo().setAlarmInfo(new AlarmInfo(new UnitDouble(((Number) rec.get("SETPOINT")).doubleValue(),
            SIUS.unit(q.get().unitType)), flags));
      }
      keepOtherFields(msr, rec, Set.of("ID", "QUANTITY", "SPEC_ID", "PART_ID", "XYZ", "ORIENTATION", "ROTATION",
         "SETPOINT", "LATCH", "INITIAL_STATE", "IOR", "PROP_ID"));
      // Only the bead fields of the PROP are treated as read, so any other PROP fields stay with
      // the measurer.
      if (prop != null)
         keepOtherFields(msr, prop, Set.of("ID", "BEAD_DIAMETER", "BEAD_EMISSIVITY", "BEAD_DENSITY", "BEAD_SPECIFIC_HEAT"));
      int exists = existsStatus(rec, msr, IDevice.class);
      if (exists != 0)
         return convertToReturn(exists);
      // As for the PROP devices, the PROP is marked used only after existsStatus passes.
      if (prop != null)
         d_usedProps.add(prop);
      getContainer().getDevices().add(msr);
      flagObjectAdded(msr);
      for (IOutPin pin : msr.getOutputPins())
         d_pinConns.addOutputName(pin, id);
      return true;
   }
}
