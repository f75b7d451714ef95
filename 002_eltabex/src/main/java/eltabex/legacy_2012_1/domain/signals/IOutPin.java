package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.signals.IOutPin}, as read from old model files. */
@Deprecated
public interface IOutPin extends Serializable
{
   /** @return the source this pin belongs to */
   ISignalSource getAttachedSource();
}
