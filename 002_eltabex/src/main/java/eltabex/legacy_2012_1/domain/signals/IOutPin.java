package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;

public interface IOutPin extends Serializable
{
   /** @return the source this pin belongs to */
   ISignalSource getAttachedSource();
}
