package eltabex.legacy_2012_1.domain.boundcond.mat;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.Reaction}, as read from old model files. */
@Deprecated
public abstract class Reaction implements Serializable
{
   /**
    * Common base of LiquidReaction and SolidReaction. It holds no fields.
    */
   private static final long serialVersionUID = 1L;
}
