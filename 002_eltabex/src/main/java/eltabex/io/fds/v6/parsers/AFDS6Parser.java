package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.IFDSRecordParser;

import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.NameGenerator;
import melvotra.util.Pair;

/**
 * Base of the FDS 6 record parsers: runs {@link #process(FDSParseRecord)} on each record and
 * keeps the records it does not take; the helpers read the fields shared by many record types.
 */
public abstract class AFDS6Parser implements IFDSRecordParser
{
   /** The color parseColor returns for an object that is not shown (TRANSPARENCY=0, COLOR='INVISIBLE'). */
   protected static final Color INVISIBLE_COLOR = new Color(0, 0, 0, 0);

   private static final Map<String, Color> COLORS = new HashMap<>();
   static
   {
      COLORS.put("BLACK", Color.BLACK);
      COLORS.put("WHITE", Color.WHITE);
      COLORS.put("RED", Color.RED);
      COLORS.put("GREEN", new Color(0, 255, 0));
      COLORS.put("BLUE", Color.BLUE);
      COLORS.put("YELLOW", Color.YELLOW);
      COLORS.put("CYAN", Color.CYAN);
      COLORS.put("MAGENTA", Color.MAGENTA);
      COLORS.put("ORANGE", new Color(255, 165, 0));
      COLORS.put("PINK", new Color(255, 192, 203));
      COLORS.put("PURPLE", new Color(160, 32, 240));
      COLORS.put("BROWN", new Color(165, 42, 42));
      COLORS.put("GRAY", new Color(190, 190, 190));
      COLORS.put("GREY", new Color(190, 190, 190));
      COLORS.put("SILVER", new Color(192, 192, 192));
      COLORS.put("GOLD", new Color(255, 215, 0));
      COLORS.put("TAN", new Color(210, 180, 140));
      COLORS.put("BEIGE", new Color(245, 245, 220));
      COLORS.put("OLIVE", new Color(128, 128, 0));
      COLORS.put("NAVY", new Color(0, 0, 128));
      COLORS.put("MAROON", new Color(128, 0, 0));
      COLORS.put("BRICK", new Color(156, 102, 31));
      COLORS.put("KHAKI", new Color(240, 230, 140));
      // The same instance as INVISIBLE_COLOR, so parseColor can tell it apart by identity.
      COLORS.put("INVISIBLE", INVISIBLE_COLOR);
   }

   private final FDS6ParsingInfo d_pi;
   private final Map<String, NameGenerator> d_nameGens = new HashMap<>();

   protected AFDS6Parser(FDS6ParsingInfo parsingInfo)
   {
      d_pi = parsingInfo;
   }

   /**
    * Turns one record into model objects.
    *
    * @return false to keep the record in the additional records
    */
   protected abstract boolean process(FDSParseRecord rec) throws FDSRecordFormatException;

   /**
    * A format error stops only its own record: it is rethrown at the fail-on-error debug level,
    * else warned about and kept with the unparsed records while the loop goes on.
    */
   @Override
   public void process(List<FDSParseRecord> records, Set<FDSParseRecord> unparsedRecs) throws FDSParseException
   {
      for (FDSParseRecord rec : records)
      {
         try
         {
            if (!process(rec))
               unparsedRecs.add(rec);
         }
         catch (FDSRecordFormatException e)
         {
            if (d_pi.getDebugLevel() == FDSParsingInfo.DBL_FAIL_ON_ERROR)
               throw e;
            addWarning(rec, e.getMessage(), Intl.intl("Adding record to additional records section."));
            unparsedRecs.add(rec);
         }
      }
   }

   @Override
   public void postProcess() throws FDSParseException
   {
      // Subclasses override done() rather than this method.
      done();
   }

   /** Runs after every parser has processed its records. */
   public void done() throws FDSRecordFormatException
   {
   }

   protected FDS6ParsingInfo getParsingInfo()
   {
      return d_pi;
   }

   protected PyroMod getContainer()
   {
      return d_pi.getContainer();
   }

   protected void addWarning(FDSParseRecord rec, String message, String action)
   {
      d_pi.addWarning(rec, message, action);
   }

   /** Records an object made from the file. */
   protected void flagObjectAdded(IPyroObject obj)
   {
      d_pi.getParseResult().extractedObjs.add(obj);
   }

   /**
    * Whether an object like the one parsed is already in the model the records are read into
    * (for records pasted into a model).
    *
    * @return 0 if no object of the type has the name, 1 if an equal one exists, 2 if a different
    *         one has the name
    */
   protected int existsStatus(FDSParseRecord rec, IPyroObject obj, Class<? extends IPyroObject> type)
   {
      // Unnamed objects cannot clash, so they always count as new.
      if (!(obj instanceof NamedPyroObject))
         return 0;
      IPyroObject existing = d_pi.findReplacementObject(type, ((NamedPyroObject) obj).getName());
      if (existing == null)
         return 0;
      // Relies on the object type's equals to tell an identical redefinition from a clash.
      if (existing.equals(obj))
         return 1;
      addWarning(rec, String.format(Intl.intl("An object named %s already exists."), ((NamedPyroObject) obj).getName()),
         Intl.intl("Adding record to additional records section."));
      return 2;
   }

   /** The process result for an existsStatus: an equal object takes the record, a clash leaves it. */
   protected static boolean convertToReturn(int existsStatus)
   {
      // Status 0 (no such object) also gives false.
      return existsStatus == 1;
   }

   /** @return the record's ID, or null when it has none */
   protected String parseName(FDSParseRecord rec, String key, Class<?> type)
   {
      String id = rec.getString(key);
      // Only trimmed; a blank ID comes back as an empty string, not null.
      return id == null ? null : id.trim();
   }

   /** @return the record's ID, or a new name made from base when it has none */
   protected String generateName(FDSParseRecord rec, String key, String base)
   {
      String id = rec.getString(key);
      if (id != null && !id.trim().isEmpty())
         return id.trim();
      // One generator per base for this parser instance, so generated names are unique only among
      // this parser's names from that base. Registering each name keeps the next call from
      // repeating it.
      NameGenerator gen = d_nameGens.computeIfAbsent(base, b -> new NameGenerator(b, 2, false));
      String name = gen.generateValidName(base);
      gen.registerName(name);
      return name;
   }

   /** Gives the object a name not used by another object of its type. */
   protected void autoRename(NamedPyroObject obj)
   {
      // Uses the parsing info's generator for the object's class, which is shared across parsers.
      NameGenerator gen = d_pi.getNames(obj.getClass());
      String name = gen.generateValidName(obj.getName());
      gen.registerName(name);
      obj.setName(name);
   }

   /**
    * The color of RGB or COLOR, with the alpha of TRANSPARENCY. An invisible object (COLOR
    * 'INVISIBLE' or TRANSPARENCY=0) gives {@link #INVISIBLE_COLOR}.
    *
    * @param transparencyKey null when the record has no transparency field
    * @return null when no color is given and none is required
    */
   protected Color parseColor(FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey,
      boolean required) throws FDSRecordFormatException
   {
      Color color = null;
      if (rec.contains(rgbKey))
      {
         FDSArray<Integer> rgb = rec.getArray(rgbKey, false);
         // RGB wins over COLOR. Missing components count as 0 and values are clamped, so 300
         // becomes 255.
         color = new Color(clamp(rgb.get(0)), clamp(rgb.get(1)), clamp(rgb.get(2)));
      }
      else if (colorKey != null && rec.contains(colorKey))
      {
         // Color names match trimmed and case-insensitively; an unknown name warns and leaves the
         // color null.
         color = COLORS.get(rec.getString(colorKey).trim().toUpperCase());
         if (color == null)
            addWarning(rec, String.format(Intl.intl("Unknown color %s."), rec.getString(colorKey)),
               Intl.intl("Using the default color."));
      }
      else if (required)
         throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s is required."), rgbKey));

      // Identity test: only the INVISIBLE entry or INVISIBLE_COLOR itself matches, and its alpha
      // is never replaced by TRANSPARENCY.
      if (color == INVISIBLE_COLOR)
         return color;
      if (transparencyKey != null && rec.contains(transparencyKey))
      {
         double t = ((Number) rec.get(transparencyKey)).doubleValue();
         // TRANSPARENCY=0 makes the object invisible even when no color was given.
         if (t <= 0)
            return INVISIBLE_COLOR;
         if (color == null)
            return null;
         // Alpha is TRANSPARENCY scaled to 0..255: 0.5 gives round(127.5) = 128, and values above
         // 1 clamp to 255.
         color = new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp((int) Math.round(t * 255)));
      }
      return color;
   }

   private static int clamp(Integer v)
   {
      return v == null ? 0 : Math.max(0, Math.min(255, v));
   }

   /**
    * The two corners (minimum, maximum) of an XB box; the coordinates may be given in either
    * order.
    */
   protected UnitPoint3D[] parseXB(FDSParseRecord rec, String recType, String key, boolean required)
      throws FDSRecordFormatException
   {
      double[] xb = readXB(rec, recType, key, required);
      if (xb == null)
         return null;
      // Even entries are the minimum corner and odd entries the maximum, which holds because
      // readXB orders each pair.
      return new UnitPoint3D[] { new UnitPoint3D(xb[0], xb[2], xb[4], SI.METER), new UnitPoint3D(xb[1], xb[3], xb[5], SI.METER) };
   }

   /** XB as xmin,xmax,ymin,ymax,zmin,zmax in meters, each pair ordered. */
   protected double[] readXB(FDSParseRecord rec, String recType, String key, boolean required)
      throws FDSRecordFormatException
   {
      FDSArray<UnitDouble> arr = rec.getArray(key, false);
      // Fewer than six values is an error only when XB is required; otherwise the box is absent.
      if (arr == null || !arr.isComplete())
      {
         if (required)
            throw new FDSRecordFormatException(rec, String.format(Intl.intl("%s needs all six values of %s."), recType, key));
         return null;
      }
      double[] xb = new double[6];
      for (int i = 0; i < 6; ++i)
         xb[i] = arr.get(i).getValue(SI.METER);
      // Swaps reversed pairs, so XB=2,1,0,3,5,4 becomes 1,2,0,3,4,5.
      for (int i = 0; i < 6; i += 2)
      {
         if (xb[i] > xb[i + 1])
         {
            double t = xb[i];
            xb[i] = xb[i + 1];
            xb[i + 1] = t;
         }
      }
      return xb;
   }

   /**
    * Keeps every field of the record that the parser did not read (named in handled) with the
    * object, to be written back as read.
    */
   protected void keepOtherFields(ICustomFDSPropsContainer obj, FDSParseRecord rec, Set<String> handled)
   {
      Map<String, String> rest = new LinkedHashMap<>();
      FDSRenderProps rp = new FDSRenderProps();
      for (Map.Entry<String, Object> e : rec.getProperties().entrySet())
         if (!handled.contains(e.getKey()) && rec.getSpec().fields.containsKey(e.getKey()))
            rest.put(e.getKey(), rec.getSpec().renderField(rp, e.getKey(), e.getValue()).v2);
      for (FDSRecord.UnknownProp p : rec.getUnknownProps())
         rest.put(p.name, p.value);
      // With nothing left over, the object keeps whatever custom props it had and the record is
      // not flagged.
      if (rest.isEmpty())
         return;
      obj.setCustomFDSProps(rec.getType(), CustomFDSProps.get(rest));
      d_pi.getParseResult().extractedUnsupportedRecs.add(rec);
   }

   /** The quantity of QUANTITY, with the species or particle it is for; null when not known. */
   protected IQuantity parseQuantity(FDSParseRecord rec)
   {
      String name = rec.getString("QUANTITY");
      if (name == null)
         return null;
      String specID = rec.getString("SPEC_ID");
      String partID = rec.getString("PART_ID");
      // Whether SPEC_ID or PART_ID is present decides which map the name is looked up in first.
      Quantity q = getParsingInfo().getQuantityMap().getQuantity(name, specID != null, partID != null);
      if (q == null)
      {
         addWarning(rec, String.format(Intl.intl("Unknown quantity %s."), name), Intl.intl("Adding record to additional records section."));
         return null;
      }
      List<IPyroObject> args = new ArrayList<>();
      if (specID != null)
      {
         ExSpec spec = getParsingInfo().findObject(ExSpec.class, specID);
         // An ID naming no known species or particle gives null without a warning, unlike an
         // unknown quantity name.
         if (spec == null)
            return null;
         args.add(spec);
      }
      if (partID != null)
      {
         Particle part = getParsingInfo().findObject(Particle.class, partID);
         if (part == null)
            return null;
         args.add(part);
      }
      return q.create(args);
   }

   /** A point field such as XYZ, in meters. */
   protected UnitPoint3D parsePoint(FDSParseRecord rec, String key, boolean useDefault)
   {
      FDSArray<UnitDouble> arr = rec.getArray(key, useDefault);
      // Missing or incomplete coordinates give null rather than an error.
      if (arr == null || !arr.isComplete())
         return null;
      return new UnitPoint3D(arr.get(0).getValue(SI.METER), arr.get(1).getValue(SI.METER), arr.get(2).getValue(SI.METER), SI.METER);
   }

   /**
    * The copies of an object that a MULT record makes: the object moved by each of the
    * multiplier's offsets (the object itself for the zero offset).
    *
    * @return the multiplier ID (or the object's name) and the copies; the object alone when the
    *         record names no multiplier
    */
   protected <T extends IPyroObject> Pair<String, List<T>> applyMult(FDSParseRecord rec, String multKey, T obj)
      throws FDSRecordFormatException
   {
      String multID = rec.getString(multKey);
      if (multID == null)
         return new Pair<>(obj instanceof NamedPyroObject ? ((NamedPyroObject) obj).getName() : null,
            new ArrayList<>(Collections.singletonList(obj)));
      Multiplier mult = d_pi.getMultiplier(multID);
      if (mult == null)
         throw new FDSRecordFormatException(rec, String.format(Intl.intl("Could not find MULT: %s"), multID));

      List<T> copies = new ArrayList<>();
      for (Vector3d offset : mult.getOffsets())
      {
         // Only an exact zero offset reuses the object itself; every other offset makes a clone.
         if (offset.lengthSquared() == 0)
         {
            copies.add(obj);
            continue;
         }
         // a clone keeps the object's surfaces, ramps and other model objects, as an object naming them does
         T copy = (T) obj.clone();
         // Clones without geometry are added unmoved.
         if (copy instanceof IPyroGeomSrc)
         {
            IPyroGeomSrc src = (IPyroGeomSrc) copy;
            src.setGeom(src.getGeom().transform(TransformUtil.translate(offset.x, offset.y, offset.z).getInfo()));
         }
         copies.add(copy);
      }
      return new Pair<>(multID, copies);
   }

   /**
    * A time function: the RAMP named in the ramp field (its values fractions of unit type 28), a
    * t-squared ramp-up for a negative tau, a tanh ramp-up for a positive one, else the default.
    * The fields read are added to used.
    */
   protected TimeFunction<?> parseTimeFunc(FDSParseRecord rec, String rampKey, String tauKey, Set<String> used)
   {
      // When the ramp cannot be found, the tau field or the default is used, and the ramp key is
      // not added to used.
      Ramp ramp = rec.contains(rampKey) ? getParsingInfo().getRamp(rec.getString(rampKey), RampInputs.TIME, 28, true) : null;
      if (ramp != null)
      {
         used.add(rampKey);
         return new TimeFunction.Custom(ramp);
      }
      if (tauKey == null || !rec.contains(tauKey))
         return TimeFunction.newDefault();
      used.add(tauKey);
      double tau = ((UnitDouble) rec.get(tauKey)).getValue(SI.SECOND);
      // The sign of tau picks the curve and its magnitude is kept: -300 gives a 300 s t-squared
      // ramp, and 0 gives a TanH with tau 0.
      return tau < 0 ? new TimeFunction.TSquared(new UnitDouble(-tau, SI.SECOND)) : new TimeFunction.TanH(new UnitDouble(tau, SI.SECOND));
   }

   /**
    * Keeps the fields of the record that the model does not hold (fields no spec knows and the
    * parser's unsupported fields) with the object, to be written back as they were.
    */
   protected void parseCustomFDSProps(ICustomFDSPropsContainer obj, FDSParseRecord rec)
   {
      Map<String, String> props = new LinkedHashMap<>();
      Map<String, String> unsupported = new LinkedHashMap<>();
      getUnsupportedFields(rec.getType(), unsupported);
      FDSRenderProps rp = new FDSRenderProps();
      for (Map.Entry<String, String> e : unsupported.entrySet())
         if ("UNSUPPORTED".equals(e.getValue()) && rec.contains(e.getKey()))
            props.put(e.getKey(), rec.getSpec().renderField(rp, e.getKey(), rec.get(e.getKey())).v2);
      for (FDSRecord.UnknownProp p : rec.getUnknownProps())
         props.put(p.name, p.value);
      if (props.isEmpty())
         return;
      obj.setCustomFDSProps(rec.getType(), CustomFDSProps.get(props));
      d_pi.getParseResult().extractedUnsupportedRecs.add(rec);
   }
}
