/*
 * Holds an initial region as stored in old model files: a geometry, density and temperature, a map
 * of extra species to amounts, colors, evacuation properties and three flags. There are no
 * setters, so the values come from Java deserialization, and each getter returns the stored
 * reference itself.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.awt.Color;
import java.io.Serializable;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.InitRegion}, as read from old model files. */
@Deprecated
public class InitRegion extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   /**
    * Java serialization matches stream fields by name and type, so renaming or retyping this field
    * stops old files from restoring it.
    */
   private Map<ExSpec,UnitDouble> d_extraSpecies;
   public Map<ExSpec,UnitDouble> getExtraSpecies() { return d_extraSpecies; }
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private UnitDouble d_density;
   public UnitDouble getDensity() { return d_density; }
   private UnitDouble d_temperature;
   public UnitDouble getTemperature() { return d_temperature; }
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
