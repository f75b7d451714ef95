package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.Grid;
import java.io.Serializable;

public class EvacProps implements Serializable
{
   private static final long serialVersionUID = 1L;
   public int evacuation;
   public Grid mesh;
}
