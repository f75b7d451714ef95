package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.evac.AEvacObj;
import eltabex.domain.evac.Evac;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import melvotra.units.UnitDouble;

/**
 * Writes the FDS+Evac objects (EXIT, DOOR, ENTR, EVAC, EVHO, EVSS, CORR, PERS) as records of
 * their type: the ID, an agent region's box as XB, and the object's keywords, an object named by
 * a keyword (a mesh, another FDS+Evac object) by its ID and the objects of a map by theirs.
 */
public class EvacRenderer extends AFDS6UniqueRenderer
{
   public EvacRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(AEvacObj.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      AEvacObj evac = (AEvacObj) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord(evac.getRecordType());
      rec.setValue("ID", value(getNameMap().mapToName(evac.getRecordType(), evac)));
      // An XB keyword the object holds takes the place of its geometry's bounding box, so the box
      // is written only when there is no such keyword.
      if (evac instanceof Evac && ((Evac) evac).getGeom() != null && evac.getProp("XB") == null)
         renderAABox(rec, "XB", ((Evac) evac).getGeom().getBoundingBox());
      for (Map.Entry<String, Object> e : evac.getProps().entrySet())
         rec.setValue(e.getKey(), value(e.getValue()));
      props.render(rec, evac);
      return true;
   }

   /**
    * A keyword's value as written (the record types have no field specs, so text is quoted here):
    * named objects by their IDs, a map by its keys, a list of values as an array.
    */
   private Object value(Object val)
   {
      // Named objects become their IDs before the text check below, so an ID is quoted like any
      // other text.
      if (val instanceof INamed)
         val = getNameMap().getName(val);
      if (val instanceof String)
         return ((String) val).indexOf('\'') >= 0 ? "\"" + val + "\"" : "'" + val + "'";
      if (val instanceof UnitDouble[])
         return new FDSArray<UnitDouble>((UnitDouble[]) val);
      // A map stands for its keys, each written like any other value, so a map of named objects
      // becomes a list of their IDs.
      if (val instanceof Map)
         val = ((Map<?, ?>) val).keySet();
      if (val instanceof Iterable)
      {
         List<Object> l = new ArrayList<>();
         for (Object o : (Iterable<?>) val)
            l.add(value(o));
         return l;
      }
      return val;
   }
}
