/*
 * Keeps the output pins wired into an input pin and answers which signal sources stand behind
 * them.
 */
package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The EltaBex 2012.1 form of {@code eltabex.domain.signals.AInPin}, as read from old model files. */
@Deprecated
public class AInPin implements IInPin, Serializable
{
   private static final long serialVersionUID = 1L;
   private List<IOutPin> d_connections = new ArrayList<IOutPin>();
   @Override
   public Set<ISignalSource> getConnectedSources()
   {
      // The LinkedHashSet keeps the order of the connections and drops repeats, so two pins
      // attached to one source give a single entry.
      Set<ISignalSource> conns = new LinkedHashSet<ISignalSource>();
      for (IOutPin conn : d_connections)
         conns.add(conn.getAttachedSource());
      return conns;
   }
}
