package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacAircoil;
import eltabex.domain.hvac.HvacComponent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacDuct.AirflowObj;
import eltabex.domain.hvac.HvacFan;
import eltabex.domain.hvac.HvacFilter;
import eltabex.domain.hvac.HvacLeak;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.hvac.IHvacGeomComp;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Parses HVAC records into the parts of the HVAC systems by their TYPE_ID (DUCT, NODE, FAN,
 * FILTER, AIRCOIL, LEAK), with the keywords of the record; the parts a record names (NODE_ID,
 * FAN_ID, AIRCOIL_ID, FILTER_ID) are joined once every HVAC record is read, a node's VENT_ID
 * to the vent read, and a duct's CTRL_ID or DEVC_ID to its input.
 */
public class HvacParser extends AFDS6Parser
{
   /**
    * Maps the upper-cased TYPE_ID to the constructor taking the ID. A TYPE_ID missing here makes
    * the record stay in the additional records.
    */
   private static final Map<String, Function<String, HvacComponent>> TYPES = new HashMap<>();
   static
   {
      TYPES.put("DUCT", HvacDuct::new);
      TYPES.put("NODE", HvacNode::new);
      TYPES.put("FAN", HvacFan::new);
      TYPES.put("FILTER", HvacFilter::new);
      TYPES.put("AIRCOIL", HvacAircoil::new);
      TYPES.put("LEAK", HvacLeak::new);
   }

   /** The keywords naming other parts. */
   private static final Set<String> REFS = Set.of("NODE_ID", "FAN_ID", "AIRCOIL_ID", "FILTER_ID");

   /**
    * Every part accepted, by ID. The names resolved in done() are looked up here.
    */
   private final Map<String, HvacComponent> d_parts = new HashMap<>();
   /**
    * Entries of { component, keyword, value } for the REFS keywords. They are resolved in done()
    * because a named part may come later in the file.
    */
   private final List<Object[]> d_refs = new ArrayList<>();

   private final PinConnParser d_pinConns;

   public HvacParser(FDS6ParsingInfo parsingInfo, PinConnParser pinConns)
   {
      super(parsingInfo);
      d_pinConns = pinConns;
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("HVAC");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", HvacComponent.class);
      String type = rec.getString("TYPE_ID");
      // Trimmed and upper-cased, so " duct" still matches. A missing TYPE_ID gives no constructor.
      Function<String, HvacComponent> make = type == null ? null : TYPES.get(type.trim().toUpperCase());
      if (id == null || id.isEmpty() || make == null)
      {
         addWarning(rec, Intl.intl("HVAC needs an ID and a known TYPE_ID."), Intl.intl("Adding record to additional records section."));
         return false;
      }
      HvacComponent comp = make.apply(id);
      for (Map.Entry<String, Object> e : rec.getProperties().entrySet())
      {
         String key = e.getKey();
         // Arrays become lists, so setProp and done() only ever see List for multi-valued fields.
         Object val = e.getValue() instanceof FDSArray ? toList((FDSArray<?>) e.getValue()) : e.getValue();
         switch (key)
         {
            case "ID":
            case "TYPE_ID":
               break;
            case "FYI":
               comp.setFYI(rec.getString("FYI"));
               break;
            case "VENT_ID":
            {
               // Only a node's VENT_ID is looked up. For other types, or a vent not found, the
               // name is kept as a plain property.
               Vent vent = comp instanceof HvacNode ? getParsingInfo().findObject(Vent.class, rec.getString(key)) : null;
               if (vent != null)
               {
                  ((HvacNode) comp).setVent(vent);
                  // a node at a vent is at the vent's centre, unless placed by XYZ
                  if (!rec.contains("XYZ"))
                     comp.setProp("XYZ", new UnitPoint3D(vent.getBounds().getCenter(), Geometry.LU));
               }
               else
                  comp.setProp(key, val);
               break;
            }
            case "VOLUME_FLOW":
               // On a duct this becomes a constant time-based flow in m³/s. Other types keep the
               // raw value.
               if (comp instanceof HvacDuct)
               {
                  ((HvacDuct) comp).setVolflow(new TimeBasedValue<>(new UnitDouble(((Number) val).doubleValue(),
                     SI.METER.pow(3).divide(SI.SECOND)), TimeFunction.newDefault()));
                  break;
               }
               comp.setProp(key, val);
               break;
            case "AREA":
            case "LOSS":
               // a duct's area and losses as the duct editor reads them, with their units
               if (comp instanceof HvacDuct && val instanceof List)
                  val = ((List<?>) val).stream().map(v -> v == null ? null : SIUS.newud(((Number) v).doubleValue(), 28))
                     .collect(Collectors.toCollection(ArrayList::new));
               else if (comp instanceof HvacDuct)
                  val = SIUS.newud(((Number) val).doubleValue(), 79);
               comp.setProp(key, val);
               break;
            case "XYZ":
               comp.setProp(key, parsePoint(rec, key, false));
               break;
            case "CTRL_ID":
            case "DEVC_ID":
               // a duct's damper or fan control is joined to its input below
               if (!(comp instanceof HvacDuct))
                  comp.setProp(key, val);
               break;
            default:
               if (REFS.contains(key))
                  d_refs.add(new Object[] { comp, key, val });
               else
                  comp.setProp(key, val);
         }
      }
      // The check comes after the component is built. The first record with an ID keeps the name,
      // and later ones go to the additional records.
      if (d_parts.containsKey(id))
      {
         addWarning(rec, String.format(Intl.intl("An object named %s already exists."), id),
            Intl.intl("Adding record to additional records section."));
         return false;
      }
      // read from the file: written back even when nothing uses it
      comp.setForceWrite(true);
      d_parts.put(id, comp);
      // ducts and nodes are model objects, kept with the obstructions as when made in the program
      if (comp instanceof IHvacGeomComp)
         getContainer().getObstructions().add((IHvacGeomComp) comp);
      else
         getContainer().getHvacList().add(comp);
      flagObjectAdded(comp);
      // DEVC_ID takes precedence when both DEVC_ID and CTRL_ID are given.
      String ctrlID = rec.contains("DEVC_ID") ? rec.getString("DEVC_ID") : rec.getString("CTRL_ID");
      if (comp instanceof HvacDuct && ctrlID != null)
         d_pinConns.markInputForRetrieval(rec, ((HvacDuct) comp).getInputPin(), List.of(ctrlID));
      if (comp instanceof HvacDuct)
      {
         // the duct editor's shape and flow device as the record gives them (the editor drops the other devices' keys)
         if (rec.contains("AREA") && !rec.contains("DIAMETER"))
            comp.setProp("opt_shape", HvacDuct.Shape.NON_CIRCULAR);
         // Precedence is FAN_ID, AIRCOIL_ID, DAMPER=.TRUE., VOLUME_FLOW, then a lone control
         // counting as a damper, else NONE. For example, VOLUME_FLOW with CTRL_ID gives VOLFLOW.
         comp.setProp("opt_none_damper_fan", rec.contains("FAN_ID") ? AirflowObj.FAN : rec.contains("AIRCOIL_ID") ? AirflowObj.AIRCOIL
            : Boolean.TRUE.equals(rec.getBoolean("DAMPER")) ? AirflowObj.DAMPER : rec.contains("VOLUME_FLOW") ? AirflowObj.VOLFLOW
            : ctrlID != null ? AirflowObj.DAMPER : AirflowObj.NONE);
      }
      return true;
   }

   /**
    * Copies element by element and keeps null entries.
    */
   private static List<Object> toList(FDSArray<?> arr)
   {
      List<Object> l = new ArrayList<>();
      for (int i = 0; i < arr.size(); ++i)
         l.add(arr.get(i));
      return l;
   }

   /** Joins the parts to the parts they name; a name not read stays as its text. */
   @Override
   public void done() throws FDSRecordFormatException
   {
      for (Object[] r : d_refs)
      {
         HvacComponent comp = (HvacComponent) r[0];
         // Each listed name becomes its part if one was read. Null entries stay null.
         if (r[2] instanceof List)
         {
            List<Object> parts = new ArrayList<>();
            for (Object name : (List<?>) r[2])
               parts.add(name == null ? null : d_parts.containsKey(name) ? d_parts.get(name) : name);
            comp.setProp((String) r[1], parts);
         }
         else
         {
            // A single name with no part read stays as its text.
            HvacComponent part = d_parts.get(r[2]);
            comp.setProp((String) r[1], part != null ? part : r[2]);
         }
      }
   }
}
