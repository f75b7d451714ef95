package eltabex.legacy_2006_2.domain;

import java.io.Serializable;

import eltabex.legacy_2006_2.domain.dependencies.IDependedOn;

/** The EltaBex 2006.2 particle record (FDS PART), as read from old model files. */
@Deprecated
public class PartRecord implements IDependedOn, Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The particle's ID, which other objects use to refer to it.
    */
   private String d_id;

   public PartRecord(String id)
   {
      d_id = id;
   }

   public String getID()
   {
      return d_id;
   }
}
