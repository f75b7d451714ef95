package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public class GenericGeomSrc implements Serializable
{
   private static final long serialVersionUID = 1L;
}
