/*
 * Stores the beam segment of a path measuring device and two flags, each returned as is by its
 * getter. Nothing in this class assigns them, so unread values stay null or false.
 */
package eltabex.legacy_2012_1.domain.devices.measurers;

import eltabex.legacy_2012_1.melvotra.geometry.LineSeg3D;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.measurers.PathObscurationMeasurer}, as read from old model files. */
@Deprecated
public class PathObscurationMeasurer extends AMeasuringDevc
{
   private static final long serialVersionUID = 1L;
   private LineSeg3D d_beam;
   public LineSeg3D getBeam() { return d_beam; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
