/*
 * Holds an obstruction as stored in old model files: its geometry, an array of surfaces, bulk
 * density, an int of set options, colors, evacuation properties, and the visibility and
 * mix-fraction flags. The class offers getters but no setters, so the values come from
 * deserialization.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.Obstruction}, as read from old model files. */
@Deprecated
public class Obstruction extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private Surface[] d_surfaces;
   public Surface[] getSurfaces() { return d_surfaces; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private UnitDouble d_bulkDensity;
   public UnitDouble getBulkDensity() { return d_bulkDensity; }
   /**
    * Kept as a raw int that nothing in this class interprets.
    */
   private int d_setOptions;
   public int getSetOptions() { return d_setOptions; }
   private Color[] d_colors;
   public Color[] getColors() { return d_colors; }
   private EvacProps d_evac;
   public EvacProps getEvac() { return d_evac; }
   private boolean d_visible;
   public boolean isVisible() { return d_visible; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
