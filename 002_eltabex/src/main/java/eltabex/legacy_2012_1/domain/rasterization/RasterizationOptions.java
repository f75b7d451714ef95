package eltabex.legacy_2012_1.domain.rasterization;

import java.io.Serializable;

public class RasterizationOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
   public Object immersedBoundary; //?
   public Object largeBlocks; //?
   public Object mergeIdentical; //?
   public Object separateDisconnected; //?
   public Object ignoreMergeNames; //?
   public Object forceThicken; //?
   public Object geomGroups; //?
   public Object rasterizeAligned; //?
}
