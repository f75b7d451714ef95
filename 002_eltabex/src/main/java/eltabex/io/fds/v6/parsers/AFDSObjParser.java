package eltabex.io.fds.v6.parsers;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;

/**
 * Base of the parsers of records that become geometric model objects (OBST, HOLE, VENT, GEOM):
 * adds the objects to the model's object tree and reads their surfaces, evacuation settings and
 * controlling device or control.
 */
public abstract class AFDSObjParser extends AFDS6Parser
{
   protected AFDSObjParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   /** Adds an object to the model's geometry. */
   protected void addObject(IModelObj obj)
   {
      getContainer().getObstructions().add(obj);
      flagObjectAdded(obj);
   }

   /** Adds objects: one directly, several in a group with the given name. */
   protected void addObjects(String groupName, List<? extends IModelObj> objs)
   {
      // A single object goes in without a group, so the group name matters only for two or more.
      // An empty list still adds an empty group.
      if (objs.size() == 1)
      {
         addObject(objs.get(0));
         return;
      }
      ModelComposite group = new ModelComposite(groupName);
      group.addAll(objs);
      getContainer().getObstructions().add(group);
      // The group is added to the tree, but each member is flagged on its own.
      for (IModelObj obj : objs)
         flagObjectAdded(obj);
   }

   /** The surface used where the record gives none. */
   protected Surface getDefaultMat()
   {
      return getContainer().getDefaultSurface();
   }

   /**
    * The surface of the name; a surface that is missing or not allowed here gives a warning and
    * the default surface.
    */
   protected Surface getSurfaceSafe(FDSParseRecord rec, String name, Predicate<Surface> filter)
   {
      Surface surf = getParsingInfo().findObject(Surface.class, name);
      if (surf == null)
      {
         addWarning(rec, String.format(Intl.intl("Could not find SURF: %s"), name), Intl.intl("Using the default surface."));
         return getDefaultMat();
      }
      // A surface that exists but fails the filter is treated like a missing one.
      if (!filter.test(surf))
      {
         addWarning(rec, String.format(Intl.intl("SURF %s cannot be used here."), name), Intl.intl("Using the default surface."));
         return getDefaultMat();
      }
      return surf;
   }

   /** The box of an XB field as geometry. */
   protected AABoxGeom parseXBGeom(FDSParseRecord rec, String recType, String key, boolean required)
      throws FDSRecordFormatException
   {
      double[] xb = readXB(rec, recType, key, required);
      if (xb == null)
         return null;
      // XB lists x1, x2, y1, y2, z1, z2. The box takes the first corner's three coordinates, then
      // the second's, so XB=0,1,2,3,4,5 gives (0,2,4) and (1,3,5).
      return new AABoxGeom(new AABox(xb[0], xb[2], xb[4], xb[1], xb[3], xb[5]));
   }

   /** EVACUATION and MESH_ID: an evacuation-only object, and the evacuation mesh it is in. */
   protected EvacProps parseEvac(FDSParseRecord rec, String evacKey, String meshKey)
   {
      Boolean evac = rec.getBoolean(evacKey);
      String meshID = rec.getString(meshKey);
      Grid mesh = meshID == null ? null : getParsingInfo().findObject(Grid.class, meshID);
      // An unknown mesh only gives a warning. The object is still read, with no mesh.
      if (meshID != null && mesh == null)
         addWarning(rec, String.format(Intl.intl("Could not find MESH: %s"), meshID), Intl.intl("Ignoring MESH_ID."));
      // An absent EVACUATION counts as false, so the object is for both fire and evacuation.
      int evacuation = evac != null && evac ? EvacProps.EVACUATION_EVACONLY : EvacProps.EVACUATION_FIREANDEVAC;
      return EvacProps.get(evacuation, mesh);
   }

   /**
    * Connects the object's input to the device or control the record names, once every output
    * is known.
    */
   protected void markSingleInputForRetrieval(FDSParseRecord rec, ISignalSink sink, PinConnParser pinConns,
      String devcKey, String ctrlKey)
   {
      // The device key wins over the control key. Only one name is ever connected.
      String id = rec.getString(devcKey);
      if (id == null)
         id = rec.getString(ctrlKey);
      if (id != null)
         pinConns.markInputForRetrieval(rec, sink.getInputPin(), Collections.singletonList(id));
   }
}
