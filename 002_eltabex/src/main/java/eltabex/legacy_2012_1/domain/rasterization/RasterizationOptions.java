package eltabex.legacy_2012_1.domain.rasterization;

import java.io.Serializable;

public class RasterizationOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   public boolean immersedBoundary;
   public boolean largeBlocks;
   public boolean mergeIdentical;
   public boolean separateDisconnected;
   public boolean ignoreMergeNames;
   public boolean forceThicken;
   public boolean geomGroups;
   public boolean rasterizeAligned;
}
