package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.LiquidPyrolysis}, as read from old model files. */
@Deprecated
public class LiquidPyrolysis implements IPyrolysis, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Each field is null when the stream held no value for it.
    */
   public UnitDouble d_iniVaporFlux;
   public LiquidReaction d_reaction;
   public UnitDouble d_heatOfCombust;
}
