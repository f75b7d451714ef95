/*
 * Holds one grid of a 2012.1 model as read from file: a box between two corner points with
 * divisions along each axis, plus display and evacuation settings. The getters hand back the
 * stored objects and arrays themselves.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Grid}, as read from old model files. */
@Deprecated
public class Grid extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   private UnitPoint3D d_minPoint;
   public UnitPoint3D getMinPoint() { return d_minPoint; }
   private UnitPoint3D d_maxPoint;
   public UnitPoint3D getMaxPoint() { return d_maxPoint; }
   /**
    * Each getter returns its array itself, so writing into that array changes this grid.
    */
   private UnitDouble[] d_xDivisions;
   public UnitDouble[] getXDivisions() { return d_xDivisions; }
   private UnitDouble[] d_yDivisions;
   public UnitDouble[] getYDivisions() { return d_yDivisions; }
   private UnitDouble[] d_zDivisions;
   public UnitDouble[] getZDivisions() { return d_zDivisions; }
   private Color d_color;
   public Color getColor() { return d_color; }
   private boolean d_syncTimeStep;
   public boolean syncTimeStep() { return d_syncTimeStep; }
   /**
    * These are boxed Boolean values, so they may be null as well as true or false, and code that
    * unboxes them must check for null first.
    */
   private Boolean d_evacuation;
   public Boolean getEvacuation() { return d_evacuation; }
   private Boolean d_evacHumans;
   public Boolean getEvacHumans() { return d_evacHumans; }
   private UnitDouble d_evacZOffset;
   public UnitDouble getEvacZOffset() { return d_evacZOffset; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
