/*
 * Stores a heat detector: a point location, a shared HeatLinkModel reference and the two
 * mixture-fraction flags, with trip flags inherited from APointDetector.
 */
package eltabex.legacy_2012_1.domain.devices.detectors;

import eltabex.legacy_2012_1.domain.geom.FreePointLoc;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.detectors.HeatDetector}, as read from old model files. */
@Deprecated
public class HeatDetector extends APointDetector
{
   private static final long serialVersionUID = 1L;
   private FreePointLoc d_location;
   public FreePointLoc getLocation() { return d_location; }
   /**
    * Refers to a model object rather than copying its values, so several detectors can point at
    * one model.
    */
   private HeatLinkModel d_model;
   public HeatLinkModel getModel() { return d_model; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
