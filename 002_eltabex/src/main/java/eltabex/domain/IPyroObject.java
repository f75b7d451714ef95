package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import eltabex.PyroMod;

import melvotra.gui.IDomainObject;
import melvotra.util.ICloneRequired;

/** EltaBex Domain Object Interface
 *
 * Any object that is going to be created by the user should abide by this
 * interface. This manages enabled and change states, and requires objects
 * to be cloneable.
 */
public interface IPyroObject extends ICloneRequired, IDomainObject<PyroMod>, Serializable {
  public static final long serialVersionUID = 1l;

  @Override
  public boolean equals(Object v);
  @Override
  public boolean changedEvt(Object... evtId);

  /** property accessors */
  public boolean isEnabled();
  public void setEnabled(boolean enabled);
  /** See setDomain;  provided for interface compatibility */
  @Override
  @Deprecated
  public void setDomain(PyroMod d);


  /** domain */
  public void setDomain(PyroMod d, IPyroObject par);
  /** Returns the parent of this object */
  public IPyroObject getParent();
  /** Return all members of this object.  */
  public Collection<? extends IPyroObject> getMembers();
	/**
	 * Unlike equals, implementations may compare only the user-visible fields, so two distinct
	 * objects can be equivalent.
	 */
	public boolean isEquiv(Object aKid);
}
