package eltabex.legacy_2012_1.domain.boundcond.mat;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.mat.SolidPyrolysis}, as read from old model files. */
@Deprecated
public class SolidPyrolysis implements IPyrolysis, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * Null if the stream held no list. The getter returns the list itself, not a copy.
    */
   private List<SolidReaction> d_reactions;
   public List<SolidReaction> getReactions() { return d_reactions; }
   public UnitDouble d_heatOfCombustion;
}
