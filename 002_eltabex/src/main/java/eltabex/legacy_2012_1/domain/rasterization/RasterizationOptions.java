package eltabex.legacy_2012_1.domain.rasterization;

import java.io.Serializable;

public class RasterizationOptions implements Serializable
{
   private static final long serialVersionUID = 1L;
}
