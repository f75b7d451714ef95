package eltabex.legacy_2012_1.domain.signals;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AInPin implements IInPin, Serializable
{
   private static final long serialVersionUID = 1L;
   private List<IOutPin> d_connections = new ArrayList<IOutPin>();
   @Override
   public Set<ISignalSource> getConnectedSources()
   {
      Set<ISignalSource> conns = new LinkedHashSet<ISignalSource>();
      for (IOutPin conn : d_connections)
         conns.add(conn.getAttachedSource());
      return conns;
   }
}
