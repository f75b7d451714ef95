/*
 * Serves as the common base for the FDS 6 writers, each of which handles some model object types.
 * Subclasses override the hooks they need: getPyroTypes to claim types, markDependency to decide
 * what is written, render and doneRendering to write records, and fillSingletonRecords to feed the
 * one-of-a-kind records. The static helpers encode fields shared by many record types, such as XB,
 * XYZ, color, evacuation, velocity sign and time functions.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.ramp.Ramp;
import eltabex.geom.Geometry;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Base of the FDS 6 renderers: each turns the model objects of some types into records. The
 * helpers write the fields shared by many record types.
 */
public abstract class AFDS6Renderer
{
   /** Adds the object types this renderer writes. */
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
   }

   /**
    * Decides whether an object is written: true when it was asked for explicitly. Renderers whose
    * objects are also written as dependencies of others override this.
    */
   public boolean markDependency(DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      // By default a renderer writes only what was asked for, and nothing is pulled in as a
      // dependency.
      return renderExplicit;
   }

   /**
    * Renders the objects one at a time, then the records that wait for all of them.
    *
    * @return true if any record was written
    */
   public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
   {
      boolean result = false;
      for (IPyroObject obj : objs)
         result |= render(props, obj);
      // This runs even for an empty collection, so held-back records are flushed once on every
      // call.
      doneRendering(props);
      return result;
   }

   /** Renders one object; false when nothing was written for it. */
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      return false;
   }

   /** Writes the records kept back until every object was rendered. */
   protected void doneRendering(IFDSRecordRenderer props)
   {
   }

   /** Fills the fields of the one-of-a-kind records (HEAD, TIME, MISC, DUMP, ...) from the objects. */
   public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs)
   {
      for (IPyroObject obj : objs)
         fillSingletonRecords(sr, obj);
   }

   public void fillSingletonRecords(SingletonRecords sr, IPyroObject obj)
   {
   }

   //============================================================================================
   // field helpers
   //============================================================================================

   /** XB=xmin,xmax,ymin,ymax,zmin,zmax of a box in the model length unit. */
   protected static void renderAABox(FDSRenderRecord rec, String key, AABox box)
   {
      // The values follow XB order, the min and then the max of each axis in turn, and each is
      // tagged with Geometry.LU, so the box must already be in that unit.
      rec.setValue(key, new FDSArray<UnitDouble>(
         new UnitDouble(box.getMinX(), Geometry.LU), new UnitDouble(box.getMaxX(), Geometry.LU),
         new UnitDouble(box.getMinY(), Geometry.LU), new UnitDouble(box.getMaxY(), Geometry.LU),
         new UnitDouble(box.getMinZ(), Geometry.LU), new UnitDouble(box.getMaxZ(), Geometry.LU)));
   }

   protected static void renderAARectangle(FDSRenderRecord rec, String key, AARectangle rect)
   {
      // A rectangle is written through its bounding box, which is filled into a new AABox.
      renderAABox(rec, key, rect.getBoundingBox(new AABox()));
   }

   /** XB from two corner points, each coordinate written in increasing order. */
   protected static void renderXB(FDSRenderRecord rec, String key, UnitPoint3D p1, UnitPoint3D p2)
   {
      renderXB(rec, key, p1.getPoint3dValue(Geometry.LU), p2.getPoint3dValue(Geometry.LU));
   }

   protected static void renderXB(FDSRenderRecord rec, String key, Point3d p1, Point3d p2)
   {
      // Adding both corners sorts each axis: p1 = (2, 0, 0) and p2 = (1, 3, 1) give XB = 1, 2, 0,
      // 3, 0, 1.
      AABox box = new AABox();
      box.add(p1);
      box.add(p2);
      renderAABox(rec, key, box);
   }

   /** XYZ of a point, always written. */
   protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D loc)
   {
      renderLoc(rec, key, loc, true);
   }

   protected static void renderLoc(FDSRenderRecord rec, String key, UnitPoint3D loc, boolean force)
   {
      rec.setValue(key, new FDSArray<UnitDouble>(loc.xu(), loc.yu(), loc.zu()), force);
   }

   /** The color of an object, or of its surface when the object has none. */
   protected static Color resolveSurfaceColor(Color color, Surface surf)
   {
      // The object's own color wins; if it has none and there is no surface, the result stays
      // null.
      if (color != null || surf == null)
         return color;
      return surf.getColor();
   }

   /**
    * RGB and TRANSPARENCY of a color. An invisible object is written fully transparent.
    *
    * @param colorKey name of the named-color field, or null
    * @param transparencyKey name of the transparency field, or null
    */
   protected static void renderColor(FDSRenderRecord rec, boolean visible, Color color, String rgbKey,
      String colorKey, String transparencyKey)
   {
      if (color != null)
         rec.setValue(rgbKey, new FDSArray<Integer>(color.getRed(), color.getGreen(), color.getBlue()));
      if (transparencyKey != null)
      {
         // An invisible object always gets 0.0. Otherwise the alpha is scaled from 0 to 255, so
         // alpha 51 gives 0.2, and a missing color counts as opaque 1.0.
         double alpha = !visible ? 0.0 : (color != null ? color.getAlpha() / 255.0 : 1.0);
         rec.setValue(transparencyKey, alpha, false);
      }
   }

   /** TEXTURE_ORIGIN of an object's texture origin, when one is set. */
   protected static void renderTextureOrigin(FDSRenderRecord rec, String key, IPyroObject obj, TexOrigin origin)
   {
      // Nothing is written without an origin point, and the location is passed unforced, unlike
      // the default of renderLoc.
      if (origin != null && origin.getOrigin() != null)
         renderLoc(rec, key, origin.getOrigin(), false);
   }

   /** EVACUATION and MESH_ID of the evacuation settings. */
   protected static void renderEvac(FDSRenderRecord rec, String evacKey, String meshKey, EvacProps evac)
   {
      if (evac == null)
         return;
      // EVACUATION is set true only for EVACUATION_EVACONLY; any other mode leaves the field out.
      if (evac.evacuation == EvacProps.EVACUATION_EVACONLY)
         rec.setValue(evacKey, true);
      // MESH_ID is written by the mesh's name, whatever the evacuation mode.
      if (evac.mesh != null)
         rec.setValue(meshKey, evac.mesh.getName());
   }

   /** The additional fields the user gave the object for this record type, written as given. */
   protected static void renderCustomFDSProps(FDSRenderRecord rec, ICustomFDSPropsContainer obj)
   {
      // Only the props stored under this record's type are used, so an object written as several
      // record types keeps a separate set for each.
      renderCustomFDSProps(rec, obj.getCustomFDSProps(rec.getType()));
   }

   /** The additional fields given, written as given. */
   protected static void renderCustomFDSProps(FDSRenderRecord rec, CustomFDSProps props)
   {
      if (props == null)
         return;
      // Each entry is passed to addUnknownProp with its key and text exactly as stored.
      for (Map.Entry<String, String> e : props.getProps().entrySet())
         rec.addUnknownProp(e.getKey(), e.getValue());
   }

   /**
    * The FDS VELO_INDEX of a velocity sign: null for the speed (always positive), 1, 2 or 3 for
    * the sign of the u, v or w component.
    */
   protected static Integer renderVelocitySign(VelocitySign sign)
   {
      if (sign == null)
         return null;
      // The switch uses the constant's name; any name other than MATCH_U, MATCH_V or MATCH_W
      // yields null, so no index is written.
      switch (sign.name())
      {
         case "MATCH_U": return 1;
         case "MATCH_V": return 2;
         case "MATCH_W": return 3;
         default: return null;
      }
   }

   /**
    * Writes a time function: a tanh or t-squared ramp-up as the tau field (t-squared negative),
    * a custom ramp as a RAMP record named in the ramp field and queued in ramps.
    *
    * @param tauKey name of the tau field, or null when the record has none
    */
   protected static void renderTimeFunc(FDSRenderRecord rec, FDSNameMap nameMap, Map<String, Ramp> ramps, String id,
      TimeFunction<?> func, String rampKey, String tauKey)
   {
      // A null function writes nothing, and a TanH or TSquared function with a null tauKey also
      // writes nothing.
      if (func == null)
         return;
      if (func instanceof TimeFunction.Custom)
      {
         // The ramp name comes from RampRenderer.createID, and the ramp is put into ramps under
         // that name; a repeated name replaces the earlier entry.
         String name = RampRenderer.createID(nameMap, id, rampKey);
         ramps.put(name, ((TimeFunction.Custom) func).val);
         rec.setValue(rampKey, name);
      }
      else if (tauKey != null && func instanceof TimeFunction.TanH)
      {
         UnitDouble tau = ((TimeFunction.TanH) func).val;
         rec.setValue(tauKey, tau, false);
      }
      else if (tauKey != null && func instanceof TimeFunction.TSquared)
      {
         UnitDouble tau = ((TimeFunction.TSquared) func).val;
         // A t-squared ramp is marked by a negative sign and always forced: a tau of 10 s is
         // written as -10.0 in seconds.
         rec.setValue(tauKey, new UnitDouble(-tau.getValue(SI.SECOND), SI.SECOND), true);
      }
   }
}
