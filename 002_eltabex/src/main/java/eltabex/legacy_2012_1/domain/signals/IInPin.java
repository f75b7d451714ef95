package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.domain.signals.IInPin}, as read from old model files. */
@Deprecated
public interface IInPin extends Serializable
{
   /** @return the sources of the output pins connected to this pin */
   Set<ISignalSource> getConnectedSources();
}
