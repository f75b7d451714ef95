package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.Set;

public interface IInPin extends Serializable
{
   /** @return the sources of the output pins connected to this pin */
   Set<ISignalSource> getConnectedSources();
}
