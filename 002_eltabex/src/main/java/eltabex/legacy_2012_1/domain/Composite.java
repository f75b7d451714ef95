package eltabex.legacy_2012_1.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Composite}, as read from old model files. */
@Deprecated
public class Composite<DataT extends IPyroObject> extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /** The direct members, groups included. */
   private List<IPyroObject> d_members = new ArrayList<IPyroObject>();
   public List<IPyroObject> getMembers() { return d_members; }
   public void add(IPyroObject obj) { d_members.add(obj); }
   /**
    * @return the members of this group and of its sub-groups, groups left out; as read, since a
    *         part with no frozen copy (the HVAC parts) is read as the current class
    */
   @SuppressWarnings("unchecked")
   public List<DataT> flatten()
   {
      List<Object> out = new ArrayList<Object>();
      for (Object obj : d_members)
      {
         // Groups are opened recursively but left out themselves, so the result holds only the
         // leaf objects, in member order.
         if (obj instanceof Composite)
            out.addAll(((Composite<?>)obj).flatten());
         else
            out.add(obj);
      }
      // This cast is unchecked: members are never checked against DataT, so a caller can get
      // objects of another class.
      return (List<DataT>)(List<?>)out;
   }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }
}
