/*
 * Gives the named objects of a 2012.1 model a name, a note and an enabled flag, and serves as the
 * base of the named types read from old files.
 */
package eltabex.legacy_2012_1.domain;

import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.NamedPyroObject}, as read from old model files. */
@Deprecated
public abstract class NamedPyroObject implements IPyroObject, Serializable
{
   private static final long serialVersionUID = 1L;
   private String d_name;
   private String d_fyi;
   /**
    * Starts true only for objects built with new; a deserialized object takes the stored value.
    */
   private boolean d_enabled = true;
   public String getName() { return d_name; }
   public void setName(String name) { d_name = name; }
   public String getFYI() { return d_fyi; }
   public boolean isEnabled() { return d_enabled; }
   public void setEnabled(boolean enabled) { d_enabled = enabled; }
}
