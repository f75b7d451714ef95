package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

public interface IPyroObject extends Serializable
{
   boolean isEnabled();
   boolean isMixFracOnly();
   boolean invokesMixFrac();
}
