package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.IPyroObject}, as read from old model files. */
@Deprecated
public interface IPyroObject extends Serializable
{
   boolean isEnabled();
   /**
    * Each member answers these from its own state.
    */
   boolean isMixFracOnly();
   boolean invokesMixFrac();
}
