package eltabex.domain;

import java.io.Serializable;
import java.util.Map;

import eltabex.PyroMod;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** Holds FDS Cluster options data. */
public class FDSClusterOptions
  implements Serializable, IEventObserver
{
  static final long serialVersionUID = 1L;
  /** The last FDS location. */
  public final String lastFDSLocation;
  /** The hosts for running FDS clusters. */
  public final Map<String,Integer> hosts;
  /** Flag specifiying if the name of the file has been changed. */
  public boolean hasFileChanged;
  
  
  /** Constructor that sets location and host fields and hasFileChanged to false. */
  public FDSClusterOptions(String lastFDSLocation, Map<String,Integer> hosts)
  {
    // hosts is stored as given, so later changes to the map are seen here.
    this.lastFDSLocation = lastFDSLocation;
    this.hosts = hosts;
    this.hasFileChanged = false;
    System.out.println(lastFDSLocation);
  }
  
  /** Update method to be called when events occur */
  @Override
  public void update(Events events)
  {
    // Any filename change on a PyroMod channel sets the flag; nothing here clears it again.
    for(EventChannel channel : events.getAffectedChannels(PyroMod.class))
    {
      if(channel.containsChange(PyroMod.EVT_FILENAME_CHANGED))
        hasFileChanged = true;
    }
  }
}
