/*
 * Opens a model file by reading its header of an int format version and a UTF revision string,
 * which can then be queried before readModel reads the Serialized model. Model classes learn the
 * version through the static getVersion(ObjectInputStream), and problems go into the stream's
 * WarningReport. The static helpers each take an already read Serialized model and a warning
 * report. They change older model data in place and add Problem/Action warnings. They share
 * private helpers that find which group of a Composite tree holds an object, so objects can be
 * removed or swapped without losing their group.
 */
package eltabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltabex.Intl;
import eltabex.domain.Serialized;
import eltabex.domain.SimParams;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.unitsystem.SIUS;
import melvotra.units.UnitDouble;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.Obstruction;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.TransformInfo;
import eltabex.domain.output.Isosurface;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.quantity.IQuantity;

import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.variant.Variant;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.util.IPropertySet;
import melvotra.util.theUtil;
import org.jscience.physics.units.Unit;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Reads EltaBex model (.psm) files written by {@link EltaBexObjectOutputStream}. The header gives
 * the file format version: files older than {@link #MIN_VERSION} are read by the legacy readers
 * and files newer than {@link #VERSION} cannot be read. Model classes ask the stream for the
 * version in their readObject methods to bring old data up to date, and may add warnings.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
   /** The format version this program writes. */
   public static final int VERSION = 131;

   /** The oldest format version this reader opens; older ones are legacy (2012.1 and before). */
   public static final int MIN_VERSION = 30;

   private final int d_version;
   private final String d_revision;
   /**
    * Filled by addWarning while objects are read; its columns are titled Problem and Action.
    */
   private final WarningReport<Warning> d_warnings;

   public EltaBexObjectInputStream(InputStream in) throws IOException
   {
      // The superclass reads the standard serialization stream header first, so the int and UTF
      // string below are the first block data that follows it.
      super(in);
      // Version, then revision: this order must match what the writer puts after the stream
      // header, or every later read is misaligned.
      d_version = readInt();
      d_revision = readUTF();
      // The trailing 0 and the two column titles shape how the report lists each warning's problem
      // and action.
      d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
         new String[] { Intl.intl("Problem"), Intl.intl("Action") }, 0);
   }

   /** @return the format version of the file */
   public int getVersion()
   {
      return d_version;
   }

   /** @return the revision of the program that wrote the file */
   public String getRevision()
   {
      return d_revision;
   }

   /** @return true if this reader opens the file's version (it is not too old) */
   public boolean canOpenVersion()
   {
      // Example: version 30 opens, and 29 does not.
      return d_version >= MIN_VERSION;
   }

   /** @return true if the file was written by a newer program */
   public boolean isNewer()
   {
      // Example: with VERSION 131, a file of version 132 counts as newer.
      return d_version > VERSION;
   }

   /** @return true if the version is one this program reads completely */
   public boolean isSupported()
   {
      // Example: versions 30 to 131 are supported, and 29 or 132 are not.
      return canOpenVersion() && !isNewer();
   }

   /**
    * The format version of the stream a model object is read from: the file's version for a
    * .psm stream, the current version otherwise (copies made by serialization).
    */
   public static int getVersion(ObjectInputStream in)
   {
      // Any other ObjectInputStream, such as one used to copy objects through serialization,
      // reports VERSION, so readObject code applies no upgrade steps there.
      return in instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) in).getVersion() : VERSION;
   }

   /** Reads the model. */
   public Serialized readModel() throws IOException, ClassNotFoundException
   {
      // The cast assumes the model was written as a single Serialized object; another type throws
      // ClassCastException.
      return (Serialized) readObject();
   }

   public WarningReport<Warning> getWarnings()
   {
      return d_warnings;
   }

   /** Adds a warning about the file's contents, shown once the model is open. */
   public void addWarning(String problem, String action)
   {
      // Each call adds one row, so the same problem added twice shows twice.
      d_warnings.addWarning(new Warning(problem, action));
   }

   // ==========================================================================
   //  Fix-ups of models converted from older formats (eltabexV5V6.Convert)
   // ==========================================================================

   /** Adds the predefined PERIODIC surface, which older models lack. */
   public static void addPeriodicSurface(Serialized ser, WarningReport<Warning> warnings)
   {
      // Adds the PERIODIC surface only when the surface manager has none, so a second call changes
      // nothing.
      if (ser.surfmgr.get(PredefSurf.PERIODIC) == null)
         ser.surfmgr.add(PredefSurf.PERIODIC.newSurface());
   }

   /** Removes the quantities that FDS no longer writes from the boundary and Plot3D output. */
   public static void removePre52deprecatedQuants(Serialized ser, WarningReport<Warning> warnings)
   {
      // The boundary output and the Plot3D output get the same treatment, one after the other.
      for (AMeasurementSet set : new AMeasurementSet[] { ser.boundaryOutput, ser.plot3d })
      {
         // Builds the list of kept quantities instead of removing while iterating over
         // getQuantities.
         List<IQuantity> kept = new ArrayList<IQuantity>();
         for (IQuantity q : set.getQuantities())
         {
            // Each deprecated quantity gets its own warning, named by its description.
            if (q.get().isDeprecated())
               warnings.addWarning(new Warning(
                  String.format(Intl.intl("Quantity %s is no longer supported by FDS."), q.getDescription()),
                  String.format(Intl.intl("%s removed from the output."), q.getDescription())));
            else
               kept.add(q);
         }
         // setQuantities is called only when something was dropped, so a set without deprecated
         // quantities is left untouched.
         if (kept.size() != set.getQuantities().size())
            set.setQuantities(kept);
      }
   }

   /** Fire spread needs a burner surface: it is dropped from vents of any other surface. */
   public static void fixPre75FireSpreadVents(Serialized ser, WarningReport<Warning> warnings)
   {
      // Only vents that have a fire spread rate and whose surface fails Vent.isValidFireSpreadSurf
      // lose it; the vent itself stays.
      for (Vent vent : ser.obstructions.flatten(Vent.class))
      {
         if (vent.getFireSpreadRate() != null && !Vent.isValidFireSpreadSurf(vent.getSurface()))
         {
            vent.setFireSpreadRate(null);
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Vent %s spreads fire without a burner surface."), vent.getName()),
               Intl.intl("Fire spread removed.")));
         }
      }
   }

   /** Removes each slice that is equivalent to one before it. */
   public static void fixPre76SliceDuplicates(Serialized ser, WarningReport<Warning> warnings)
   {
      // Holds only the slices that were kept, so each removed slice is compared against earlier
      // kept ones.
      List<PlanarSlice> seen = new ArrayList<PlanarSlice>();
      // Iterates over a copy because removeMember changes ser.slices during the loop.
      for (PlanarSlice slice : new ArrayList<PlanarSlice>(ser.slices.flatten()))
      {
         // Example: with slices A, B and A2, where A2 isEquiv A, A and B are kept and A2 is
         // removed with one warning.
         if (seen.stream().anyMatch(s -> s.isEquiv(slice)))
         {
            removeMember(ser.slices, slice);
            warnings.addWarning(new Warning(
               String.format(Intl.intl("A %s slice duplicates another slice."), slice.getQuantity().getDescription()),
               Intl.intl("Duplicate slice removed.")));
         }
         else
            seen.add(slice);
      }
   }

   /** Thermocouple readings were gas point measurers of THERMOCOUPLE; they become thermocouples. */
   public static void fixPre52ThermocoupleQuants(Serialized ser, WarningReport<Warning> warnings)
   {
      // A copy again, because replaceMember changes the device tree while it is being walked.
      for (GasPointMeasurer meas : new ArrayList<GasPointMeasurer>(ser.devices.flatten(GasPointMeasurer.class)))
      {
         // A measurer that is already a Thermocouple is skipped, so a second pass replaces
         // nothing.
         if (!(meas instanceof Thermocouple) && meas.getQuantity().get() == Quantity.THERMOCOUPLE)
            replaceMember(ser.devices, meas, toThermocouple(meas));
      }
   }

   /**
    * A thermocouple holding the measurer's fields (setpoint, alarm, extra fields, enabled flag),
    * with the measurer's pins, so the controls wired to them stay wired to the thermocouple.
    */
   private static Thermocouple toThermocouple(GasPointMeasurer meas)
   {
      // Name and location given here are overwritten anyway by the field copy below.
      Thermocouple tc = new Thermocouple(meas.getName(), meas.getLocation());
      try
      {
         // Walks from GasPointMeasurer up to Object, so every instance field a GasPointMeasurer
         // has is copied, while fields declared only in Thermocouple keep the values the
         // constructor gave them.
         for (Class<?> c = GasPointMeasurer.class; c != Object.class; c = c.getSuperclass())
            for (Field field : c.getDeclaredFields())
               if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers()))
               {
                  // The fields are private to their classes, so access is opened before reading
                  // and writing.
                  field.setAccessible(true);
                  // The values are assigned, not copied in depth, so tc now shares the measurer's
                  // objects, pins included.
                  field.set(tc, field.get(meas));
               }
      }
      catch (IllegalAccessException e)
      {
         throw new IllegalStateException(e);
      }
      // The shared measurement info still named the old measurer as its source; it is pointed at
      // tc.
      tc.getMsrInfo().legacySetSource(tc);
      // The same applies to the freeze pin, whose sink becomes tc, so signals reach the new
      // device.
      tc.getFreezePin().setSink(tc);
      return tc;
   }

   /** HRRPUA is a surface quantity: slices and isosurfaces of it are removed. */
   public static void removePre54HRRPUA(Serialized ser, WarningReport<Warning> warnings)
   {
      // Slices and isosurfaces are gathered first and removed afterwards, so neither tree changes
      // while it is flattened.
      List<IPyroObject> removed = new ArrayList<IPyroObject>();
      for (PlanarSlice slice : ser.slices.flatten())
         if (slice.getQuantity().get() == Quantity.HRRPUA)
            removed.add(slice);
      for (Isosurface iso : ser.isosurfaces.flatten())
         if (iso.getQuantity().get() == Quantity.HRRPUA)
            removed.add(iso);
      // The type of each object picks the tree it is removed from: isosurfaces from
      // ser.isosurfaces, all others from ser.slices.
      for (IPyroObject obj : removed)
         removeMember(obj instanceof Isosurface ? ser.isosurfaces : ser.slices, obj);
      // One warning covers all of them, with the count, for example "3 slices and isosurfaces of
      // HRRPUA removed."
      if (!removed.isEmpty())
         warnings.addWarning(new Warning(Intl.intl("HRRPUA can only be measured on surfaces."),
            String.format(Intl.intl("%d slices and isosurfaces of HRRPUA removed."), removed.size())));
   }

   /** Obstruction sides and vents without a surface get INERT, the default surface. */
   public static void fixPre54DefaultSurfs(Serialized ser, WarningReport<Warning> warnings)
   {
      // Looked up once and used for every empty side and vent.
      Surface inert = ser.surfmgr.get(PredefSurf.INERT);
      for (Obstruction obst : ser.obstructions.flatten(Obstruction.class))
      {
         Surface[] surfs = obst.getSurfaces();
         // Obstructions with no surface array at all are left as they are; only null entries
         // inside an array are filled.
         if (surfs != null && java.util.Arrays.asList(surfs).contains(null))
         {
            // Works on a clone so the array from getSurfaces is not written to, and the result is
            // stored through setSurfaces.
            surfs = surfs.clone();
            for (int i = 0; i < surfs.length; i++)
               if (surfs[i] == null)
                  surfs[i] = inert;
            obst.setSurfaces(surfs);
         }
      }
      // Vents are found in the same obstruction tree, and each one without a surface gets INERT
      // too.
      for (Vent vent : ser.obstructions.flatten(Vent.class))
         if (vent.getSurface() == null)
            vent.setSurface(inert);
   }

   /** A surface of the model named ADIABATIC is renamed: the name is now the predefined surface's. */
   public static void updatePre69Adiabatic(Serialized ser, WarningReport<Warning> warnings)
   {
      // Uses the enum constant's name as the surface name to look for.
      String adiabatic = PredefSurf.ADIABATIC.name();
      for (Surface surf : ser.surfmgr.flatten())
      {
         if (adiabatic.equals(surf.getName()) && !surf.isPredefined())
         {
            // Example: if ADIABATIC and ADIABATIC_1 are both taken, the loop stops at ADIABATIC_2.
            String name = adiabatic;
            for (int i = 1; ser.surfmgr.get(name) != null; i++)
               name = adiabatic + "_" + i;
            surf.setName(name);
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Surface %s has the name of a predefined surface."), adiabatic),
               String.format(Intl.intl("Surface renamed to %s."), name)));
         }
      }
   }

   /** FDS+Evac objects are kept when evacuation is off; the user is told. */
   public static void fixPre84Evac(Serialized ser, WarningReport<Warning> warnings)
   {
      // Adds up the objects of all eight FDS+Evac lists, sub-groups included through flatten.
      int count = 0;
      for (Composite<?> list : new Composite<?>[] { ser.perss, ser.exits, ser.evacs, ser.entrs, ser.evhos,
                                                    ser.corrs, ser.evsss, ser.doors })
         count += list.flatten().size();
      // The objects are never removed here; a warning is only added when there are some and
      // evacuation is off.
      if (count > 0 && !ser.enableFdsEvac)
         warnings.addWarning(new Warning(
            String.format(Intl.intl("The model has %d FDS+Evac objects but evacuation is off."), count),
            Intl.intl("The objects are kept; turn FDS+Evac on to use them.")));
   }

   /** A dry pipe serving a single sprinkler is reported. */
   public static void warnPre91SingleSprkDryPipe(Serialized ser, WarningReport<Warning> warnings)
   {
      // Counts sprinklers per dry pipe; the map uses the DryPipe's own equals and hashCode.
      Map<DryPipe, Integer> users = new HashMap<DryPipe, Integer>();
      // merge starts a pipe at 1 and adds 1 for each further sprinkler, so a pipe seen twice ends
      // at 2.
      for (Sprinkler sprk : ser.devices.flatten(Sprinkler.class))
         if (sprk.getDryPipe() != null)
            users.merge(sprk.getDryPipe(), 1, Integer::sum);
      // Only pipes with exactly one sprinkler are warned about; the HashMap gives no fixed order
      // to the warnings.
      for (Map.Entry<DryPipe, Integer> e : users.entrySet())
         if (e.getValue() == 1)
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Dry pipe %s serves a single sprinkler."), e.getKey().getName()),
               Intl.intl("A dry pipe's delay now applies to all the sprinklers on it; check its settings.")));
   }

   /** Surfaces that take air out of the model are reported. */
   public static void warnPre94OutflowSurfs(Serialized ser, WarningReport<Warning> warnings)
   {
      // Every surface whose description is an InFlowSurfDesc gets a warning; no values are
      // changed.
      for (Surface surf : ser.surfmgr.flatten())
         if (surf.getSurfDesc() instanceof InFlowSurfDesc)
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Surface %s is an exhaust (outflow) surface."), surf.getName()),
               Intl.intl("Its flow is now given as an exhaust rate; check its direction.")));
   }

   /** More than one active reaction is reported. */
   public static void fixPre95MultipleReacs(Serialized ser, WarningReport<Warning> warnings)
   {
      // Only the number of active reactions is checked; no reaction is changed.
      if (ser.reactions.getActiveReactions().size() > 1)
         warnings.addWarning(new Warning(Intl.intl("The model has more than one active reaction."),
            Intl.intl("Check the reactions before running FDS.")));
   }

   /** A spray model without jets is reported. */
   public static void fixMissingJets(Serialized ser, WarningReport<Warning> warnings)
   {
      // A null jet list and an empty one are both reported, and the model is not changed.
      for (SprayModel model : ser.sprayModels.flatten())
         if (model.getJets() == null || model.getJets().isEmpty())
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Spray model %s has no jets."), model.getName()),
               Intl.intl("Add a jet before running FDS.")));
   }

   /** Sprinkler references to spray models and dry pipes that are not in the model are cleared. */
   public static void fixBadDeviceRefs(Serialized ser)
   {
      // A snapshot of all devices, taken once, to check dry pipe references against.
      List<IDevice> devices = new ArrayList<IDevice>(ser.devices.flatten());
      for (Sprinkler sprk : ser.devices.flatten(Sprinkler.class))
      {
         // A dry pipe that is not itself a device of the model is cleared from the sprinkler.
         if (sprk.getDryPipe() != null && !devices.contains(sprk.getDryPipe()))
            sprk.setDryPipe(null);
         // The spray models are flattened again for each sprinkler that has one; a model not in
         // ser.sprayModels is cleared.
         if (sprk.getSprayModel() != null && !ser.sprayModels.flatten().contains(sprk.getSprayModel()))
            sprk.setSprayModel(null);
      }
   }

   /**
    * The inner temperature of a layered surface was a single value (d_initInnerTemp); it is now
    * the constant of the inner temperature variant. A temperature ramp of the old form has no
    * counterpart and is reported.
    */
   @SuppressWarnings("deprecation")
   public static void updatePre63Surfs(Serialized ser, WarningReport<Warning> warnings)
   {
      for (Surface surf : ser.surfmgr.flatten())
      {
         if (!(surf.getSurfDesc() instanceof LayeredSurfDesc))
            continue;
         // The fields of the description and the composition are read directly, since they are
         // rebuilt field by field.
         LayeredSurfDesc desc = (LayeredSurfDesc) surf.getSurfDesc();
         SurfComposition comp = desc.d_surfComp;
         if (comp == null)
            continue;
         // The ramp is only reported here; no other step below carries it over.
         if (comp.d_tempRamp != null)
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Surface %s has a ramp of its inner temperature."), surf.getName()),
               Intl.intl("Ramp removed; check the inner temperature.")));
         // The description is rebuilt only when there is an old inner temperature to move into a
         // constant variant.
         if (comp.d_initInnerTemp != null)
         {
            // Backing, layer division and layers go over unchanged; only the inner temperature
            // becomes a Variant.
            SurfComposition newComp = new SurfComposition(Variant.constant(comp.d_initInnerTemp), comp.d_backing,
               comp.d_layerDivide, comp.d_layers);
            // Every other field of the description is passed through in the constructor's order,
            // so the rebuilt description differs only in its composition.
            surf.setSurfDesc(new LayeredSurfDesc(desc.d_geometry, desc.d_slip, desc.d_iReac, newComp, desc.d_specInj,
               desc.d_partInj, desc.d_burnAway, desc.d_leakPath, desc.d_temperature));
         }
      }
   }

   /** A surface without a description (one that could not be read) gets the basic one, inert. */
   public static void updatePre65Surfs(Serialized ser, WarningReport<Warning> warnings)
   {
      // Fills in only surfaces whose description is null; others keep theirs.
      for (Surface surf : ser.surfmgr.flatten())
      {
         if (surf.getSurfDesc() == null)
         {
            surf.setSurfDesc(Surface.newBasicDesc());
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Surface %s has no description."), surf.getName()),
               Intl.intl("Surface made inert.")));
         }
      }
   }

   /** A spray model without a spray offset or droplet rate gets the value of a new spray model. */
   public static void fixPre68SprayModels(Serialized ser, WarningReport<Warning> warnings)
   {
      for (SprayModel model : ser.sprayModels.flatten())
      {
         if (model.getSprayOffset() != null && model.getDropsPerSecond() != null)
            continue;
         // A fresh spray model of the same name serves only as a source of default values.
         SprayModel def = new SprayModel(model.getName());
         // Each missing value is set on its own, so a value that is present is kept.
         if (model.getDropsPerSecond() == null)
            model.setDropsPerSecond(def.getDropsPerSecond());
         if (model.getSprayOffset() == null)
         {
            try
            {
               // The spray offset is a final field, so it is assigned through
               // theUtil.assignFinalField rather than through a setter.
               theUtil.assignFinalField(model, SprayModel.class, "d_sprayOffset", def.getSprayOffset());
            }
            catch (Exception e)
            {
               throw new IllegalStateException(e);
            }
         }
         // One warning per model lacking either value, whichever of the two was missing.
         warnings.addWarning(new Warning(
            String.format(Intl.intl("Spray model %s lacks its spray offset or droplet rate."), model.getName()),
            Intl.intl("Default values set.")));
      }
   }

   /** A spray model's flow rate without a time function gets the default one. */
   public static void fixPre73SprayModels(Serialized ser, WarningReport<Warning> warnings)
   {
      for (SprayModel model : ser.sprayModels.flatten())
      {
         SprayModel.FlowRate rate = model.getFlowRate();
         // Models with no flow rate, or whose flow rate already has a ramp, are left alone.
         if (rate == null || rate.d_ramp != null)
            continue;
         // Each known kind of flow rate is rebuilt with its own values and a default time
         // function; any other kind is left unchanged.
         if (rate instanceof SprayModel.ExplicitFlowRate)
            model.setFlowRate(new SprayModel.ExplicitFlowRate(((SprayModel.ExplicitFlowRate) rate).d_rate,
               TimeFunction.newDefault()));
         else if (rate instanceof SprayModel.PressurizedFlowRate)
            model.setFlowRate(new SprayModel.PressurizedFlowRate(((SprayModel.PressurizedFlowRate) rate).d_opPressure,
               ((SprayModel.PressurizedFlowRate) rate).d_kFactor, TimeFunction.newDefault()));
         else if (rate instanceof SprayModel.VaryingFlowRate)
         {
            SprayModel.VaryingFlowRate v = (SprayModel.VaryingFlowRate) rate;
            model.setFlowRate(new SprayModel.VaryingFlowRate(v.d_pressureRamp, v.d_opPressure, v.d_kFactor, v.d_rate,
               TimeFunction.newDefault()));
         }
      }
   }

   /**
    * Fan curves: a fan (HvacFan) holds its FDS keywords (VOLUME_FLOW, MAX_FLOW, MAX_PRESSURE,
    * TAU_FAN) in HvacComponent's properties, but no older fan reaches this point: the conversion
    * of older models skips their HVAC parts with a warning (Convert.fromLegacyHvacList), so there
    * is nothing of an older form to bring up to date.
    */
   public static void fixPre82FanCurves(Serialized ser, WarningReport<Warning> warnings)
   {
   }

   /** The quantities that FDS 6.3 no longer writes are removed from slices, isosurfaces and devices. */
   public static void fds_6_3_update(Serialized ser, WarningReport<Warning> warnings)
   {
      // Collects one label per removed object: the quantity description for slices and
      // isosurfaces, the name for devices.
      List<String> names = new ArrayList<String>();
      // Each tree is walked through a copy, because removeMember changes it during the loop.
      for (PlanarSlice slice : new ArrayList<PlanarSlice>(ser.slices.flatten()))
         if (isDeprecatedIn(slice.getQuantity(), "6.3"))
         {
            removeMember(ser.slices, slice);
            names.add(slice.getQuantity().getDescription());
         }
      for (Isosurface iso : new ArrayList<Isosurface>(ser.isosurfaces.flatten()))
         if (isDeprecatedIn(iso.getQuantity(), "6.3"))
         {
            removeMember(ser.isosurfaces, iso);
            names.add(iso.getQuantity().getDescription());
         }
      // Only measuring devices are checked; other devices have no quantity to test.
      for (AMeasuringDevc dev : new ArrayList<AMeasuringDevc>(ser.devices.flatten(AMeasuringDevc.class)))
         if (isDeprecatedIn(dev.getQuantity(), "6.3"))
         {
            removeMember(ser.devices, dev);
            names.add(dev.getName());
         }
      for (String name : names)
         warnings.addWarning(new Warning(
            String.format(Intl.intl("%s uses a quantity that FDS 6.3 no longer supports."), name),
            Intl.intl("Removed from the output.")));
   }

   private static boolean isDeprecatedIn(IQuantity q, String vFDS)
   {
      // A missing quantity, or one with no value behind it, is never treated as deprecated.
      if (q == null || q.get() == null)
         return false;
      try
      {
         // Looks up the public field of Quantity named after the constant and reads its
         // FDSDeprecated annotation.
         Quantity.FDSDeprecated dep = Quantity.class.getField(q.get().name()).getAnnotation(Quantity.FDSDeprecated.class);
         // Example: a constant annotated with vFDS "6.3" gives true for "6.3", while one annotated
         // with another version or not at all gives false.
         return dep != null && vFDS.equals(dep.vFDS());
      }
      catch (NoSuchFieldException e)
      {
         return false;
      }
   }

   /**
    * Geometry of older files has no crease elements: they are made from the facets (an edge
    * between faces that are not flush is a crease), as for imported geometry.
    */
   public static void generatePre87Elements(Serialized ser, WarningReport<Warning> warnings)
   {
      for (Obstruction obst : ser.obstructions.flatten(Obstruction.class))
         obst.setGeom(withCreases(obst.getGeom()));
      for (GenericGeomSrc src : ser.obstructions.flatten(GenericGeomSrc.class))
         src.setGeom(withCreases(src.getGeom()));
   }

   private static IGeomNode withCreases(IGeomNode node)
   {
      if (node == null)
         return null;
      // Children are rebuilt first, so every node of the tree is handled bottom up.
      List<IGeomNode> children = new ArrayList<IGeomNode>();
      for (IGeomNode child : node.getChildren())
         children.add(withCreases(child));
      // Only the node's own elements are checked and extended; elements it inherits are not.
      IPropertySet elems = node.getLocalElements();
      // A node that already has creases keeps its element set as it is.
      if (!elems.isDefined(Elements.CREASE))
      {
         // The creases are added to a copy, so the element set the old node holds is not changed.
         elems = Elements.copyOf(elems);
         elems.set(Elements.CREASE,
            Elements.generateCreasesFromFacets(node.getLocalGeom(), null, node.getElements(Elements.ORIENT)));
         elems = Elements.finalizeElements(elems);
      }
      // A new node is built for every node, with or without new creases, keeping its transform,
      // geometry and rebuilt children.
      return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elems, children);
   }

   /**
    * Aspirator flow rates are mass flow rates; one stored in a unit of another kind keeps its
    * number, taken in kg/s.
    */
   public static void fixPre131AspiratorUnits(Serialized ser, WarningReport<Warning> warnings)
   {
      // Every flow rate not compatible with this unit is moved to it.
      Unit flowUnit = SIUS.unit(38);
      for (Aspirator asp : ser.devices.flatten(Aspirator.class))
      {
         boolean fixed = false;
         // The number is kept and only the unit is replaced, for example 2.0 in a unit of another
         // kind becomes 2.0 in flowUnit, with no conversion.
         UnitDouble bypass = asp.getBypassFlowrate();
         // Only a bypass flow rate whose unit is not compatible is changed; a compatible unit is
         // kept, even if it differs from flowUnit.
         if (bypass != null && !bypass.getUnit().isCompatible(flowUnit))
         {
            asp.setBypassFlowrate(new UnitDouble(bypass.getValueNoUnit(), flowUnit));
            fixed = true;
         }
         // The full list is rebuilt, with unchanged lines copied over, so it can replace the old
         // one as a whole.
         List<Aspirator.SamplerLine> lines = new ArrayList<Aspirator.SamplerLine>();
         for (Aspirator.SamplerLine line : asp.getSamplerLines())
         {
            if (line.d_flowrate != null && !line.d_flowrate.getUnit().isCompatible(flowUnit))
            {
               line = new Aspirator.SamplerLine(line.d_sampler, new UnitDouble(line.d_flowrate.getValueNoUnit(), flowUnit),
                  line.d_delay);
               fixed = true;
            }
            lines.add(line);
         }
         // The new sampler lines are stored and the warning added only when the bypass or a line
         // actually changed.
         if (fixed)
         {
            asp.setSamplerLines(lines);
            warnings.addWarning(new Warning(
               String.format(Intl.intl("Aspirator %s has flow rates in a unit of another kind."), asp.getName()),
               String.format(Intl.intl("Flow rates taken in %s."), flowUnit)));
         }
      }
   }

   /** Puts repl in the place of old in the group of root that holds old. */
   private static void replaceMember(Composite<?> root, IPyroObject old, IPyroObject repl)
   {
      // The object is swapped in the group that holds it, not at the root, so its group is kept.
      Composite<?> group = groupOf(root, old);
      // The index is taken before removal, so repl ends up at the same position and the group's
      // order is kept.
      int ix = group.indexOf(old);
      group.remove(old);
      group.insert(Collections.singletonList(repl), ix);
   }

   private static void removeMember(Composite<?> root, IPyroObject obj)
   {
      groupOf(root, obj).remove(obj);
   }

   /** @return the group of root (root itself or a sub-group) that holds obj directly */
   private static Composite<?> groupOf(Composite<?> root, IPyroObject obj)
   {
      // Checks the root's direct members first, then every sub-group that flattenNodes returns.
      if (root.getMembers().contains(obj))
         return root;
      for (Composite<?> group : root.flattenNodes())
         if (group.getMembers().contains(obj))
            return group;
      // When no group holds obj, the root is returned.
      return root;
   }

   /** The atmospheric lapse rate is a temperature gradient; one stored in another unit is taken in K/m. */
   public static void manuallyConvertPre86AtmGradUnits(Serialized ser, WarningReport<Warning> warnings)
   {
      SimParams.Wind wind = ser.simParams.getWind();
      // Only LAPSE_RATE is checked; the other wind values are left as they are.
      UnitDouble rate = wind.get(SimParams.Wind.LAPSE_RATE);
      UnitDouble def = SimParams.Wind.LAPSE_RATE.defVal;
      // A rate whose unit is compatible with the default's unit is kept, even if it is not the
      // same unit.
      if (rate != null && !rate.getUnit().isCompatible(def.getUnit()))
      {
         // Keeps the number and puts the default's unit on it, with no conversion.
         UnitDouble fixed = new UnitDouble(rate.getValueNoUnit(), def.getUnit());
         wind.set(SimParams.Wind.LAPSE_RATE, fixed);
         warnings.addWarning(new Warning(Intl.intl("The atmospheric lapse rate had a unit of another kind."),
            String.format(Intl.intl("Lapse rate taken as %s."), fixed)));
      }
   }

   /** Devices that share an output pin (copies made by older versions) are reported. */
   public static void fixPre72ClonedPins(Serialized ser, WarningReport<Warning> warnings)
   {
      // An identity map, so only the very same pin object counts as shared, not pins that are
      // merely equal.
      Map<IOutPin, IDevice> owners = new java.util.IdentityHashMap<IOutPin, IDevice>();
      for (IDevice dev : ser.devices.flatten())
      {
         if (!(dev instanceof ISignalSource))
            continue;
         for (IOutPin pin : ((ISignalSource)dev).getOutputPins())
         {
            // putIfAbsent returns the device that already has the pin, or null the first time the
            // pin is seen.
            IDevice owner = owners.putIfAbsent(pin, dev);
            // A device that lists the same pin twice is not reported; each other device sharing a
            // pin adds its own warning.
            if (owner != null && owner != dev)
               warnings.addWarning(new Warning(
                  String.format(Intl.intl("Devices %s and %s share an output."), owner.getName(), dev.getName()),
                  Intl.intl("Check the controls that use their outputs.")));
         }
      }
   }

   /** The transforms of single-geometry obstructions and geometry are baked into the geometry where allowed. */
   public static void bakePre99Transforms(Serialized ser, WarningReport<Warning> warnings)
   {
      // Each obstruction and geometry source gets a fresh TransformInfo, and bakeIfRecommended
      // decides per geometry whether its transform is baked.
      for (Obstruction obst : ser.obstructions.flatten(Obstruction.class))
         obst.setGeom(GeomNodeUtil.bakeIfRecommended(new TransformInfo(), obst.getGeom()));
      for (GenericGeomSrc src : ser.obstructions.flatten(GenericGeomSrc.class))
         src.setGeom(GeomNodeUtil.bakeIfRecommended(new TransformInfo(), src.getGeom()));
   }
}
