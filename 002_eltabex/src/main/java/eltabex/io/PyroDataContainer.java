package eltabex.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import eltabex.domain.IPyroObject;

/**
 * Model objects on the clipboard, with the additional FDS records that came with them and the
 * model file version of the program that copied them.
 */
public class PyroDataContainer implements Serializable
{
   /**
    * A fixed id keeps clipboard contents readable between builds whose fields stay compatible.
    */
   private static final long serialVersionUID = 6049583178266349914L;

   private final ArrayList<IPyroObject> d_objects;
   private final String d_unprocessedRecords;
   private final int d_version;

   public PyroDataContainer(Collection<? extends IPyroObject> objects)
   {
      // No extra FDS records is stored as an empty string.
      this(objects, "");
   }

   public PyroDataContainer(Collection<? extends IPyroObject> objects, String unprocessedRecords)
   {
      // The objects are copied so that later changes to the caller's collection do not alter what
      // was copied.
      d_objects = new ArrayList<>(objects);
      d_unprocessedRecords = unprocessedRecords;
      // The version is fixed when copying, so a paste can recognise objects from another model
      // version.
      d_version = EltaBexObjectInputStream.VERSION;
   }

   public Collection<? extends IPyroObject> getObjects()
   {
      return d_objects;
   }

   public String getUnprocessedRecords()
   {
      return d_unprocessedRecords;
   }

   /** @return true if the objects were copied by a program with this program's model version */
   public boolean isCurrentVersion()
   {
      return d_version == EltaBexObjectInputStream.VERSION;
   }
}
