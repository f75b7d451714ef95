/*
 * Adds a user-editable name to a Merlin object, firing a change event each time it is set, and
 * defines NAME as the property key for it. propEquals compares only names.
 */
package merlin.data;

/**
 * A class for Merlin objects that have names
 */
public class NamedMerlinObj extends AMerlinObj implements INamed {

   static final long serialVersionUID = 1L;

   static public final java.lang.Object NAME = "NamedMerlinObj.NAME";

   private String d_name; // user defined name

   public NamedMerlinObj() {
      this("");
   }

   public NamedMerlinObj(final String name) {
      d_name = name;
   }

   public boolean propEquals(final Object obj) {
      if (obj == this)
         return true;
      if (!(obj instanceof NamedMerlinObj))
         return false;
      final NamedMerlinObj nobj = (NamedMerlinObj) obj;
      // Throws when this object's name is null.
      return getName().equals(nobj.getName());
   }

   @Override
   public String getName() {
      return d_name;
   }

   public String getSetName() {
      return d_name;
   }

   @Override
   public void setName(final String name) {
      d_name = name;
      changedEvt();
   }

   @Override
   public String toString() {
      return super.toString() + ": " + d_name;
   }
}
