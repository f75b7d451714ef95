package eltabex.domain;

import java.util.Objects;

/** A <i>named</i> PyroMod domain object with the addition of a
 * user-selectable name. The name is not guaranteed to be unique; when the
 * object belongs to a domain, name changes are forwarded to the domain's
 * registered names.
 */
public class NamedPyroObject extends AWriteablePyroObject implements INamed {
  static final long serialVersionUID = 1l;

  private String d_name;

	/** Default constructor; no name  */
  public NamedPyroObject() { this(null); }

  /** Leading Constructor;  with a name  */
  public NamedPyroObject(String name) { this(name,false); }

	/** Enables you to set forceWrite field. */
  public NamedPyroObject(String nam, boolean forceWrite) { super(forceWrite); d_name = nam; }

  /** compares fields */
  @Override
  public boolean equals(Object v) {
    // A null name, as after the no-arg constructor, matches only another null name.
    return v instanceof NamedPyroObject
     && Objects.equals(d_name, ((NamedPyroObject)v).getName()) && super.equals(v);
  }

	@Override
	public boolean isEquiv(Object aKid) {
		return (aKid instanceof NamedPyroObject
		 && Objects.equals(d_name, ((NamedPyroObject)aKid).getName()) && super.equals(aKid));
	}

  /** get/set the name */
  @Override
  public String getName() { return d_name; }
  @Override
  public void setName(String nam) {
    // Throws NullPointerException for a null name; an unchanged name returns without touching the
    // domain registry or firing an event.
    if ( nam.equals(d_name))
      return;
    // The registry is updated before d_name changes, because it needs the old name to find the
    // entry.
    if ( getDomain() != null )
      getDomain().getNames(this).updateRegisteredName(d_name,nam);
    d_name = nam;
    changedEvt();
  }

  @Override
  public String toString() {
    return String.format("[%s] %s",getClass().getSimpleName(),getName());
  }

}
