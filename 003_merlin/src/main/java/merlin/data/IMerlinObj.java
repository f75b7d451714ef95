/*
 * Serializable, cloneable object of the MerlinData domain that exposes its children and can be
 * attached to a domain and parent.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import melvotra.gui.IDomainObject;

public interface IMerlinObj extends IDomainObject<MerlinData>, Serializable, Cloneable {
  
  public Collection<? extends IMerlinObj> getChildren();
  
  public void setDomain(MerlinData md, IMerlinObj parent);
  
  public Object clone();
  
}
