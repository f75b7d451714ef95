/*
 * Stores a hole's geometry, colours, evacuation properties, visibility and two flags behind
 * getters. getColors and getEvac supply the two methods that FDSObject declares. Nothing here
 * assigns the fields, so unread values stay null or false.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.Hole}, as read from old model files. */
@Deprecated
public class Hole extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   private Color[] d_colors;
   /**
    * Returns the stored array itself, so a caller that writes into it changes this hole's colours.
    */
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
