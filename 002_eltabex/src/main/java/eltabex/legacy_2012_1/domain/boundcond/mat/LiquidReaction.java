package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

public class LiquidReaction extends Reaction
{
   private static final long serialVersionUID = 1L;
   public Object d_rate; //?
   public ReacByproducts d_byproducts;
}
