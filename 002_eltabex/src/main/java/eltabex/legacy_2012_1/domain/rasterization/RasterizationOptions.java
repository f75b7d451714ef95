package eltabex.legacy_2012_1.domain.rasterization;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.rasterization.RasterizationOptions}, as read from old model files. */
@Deprecated
public class RasterizationOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   public boolean immersedBoundary;
   /**
    * Initializers do not run on deserialization: a field missing from the file reads as false, not
    * true.
    */
   public boolean largeBlocks = true;
   public boolean mergeIdentical = true;
   public boolean separateDisconnected = true;
   public boolean ignoreMergeNames;
   public boolean forceThicken;
   public boolean geomGroups = true;
   public boolean rasterizeAligned;
}
