package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.legacy_2006_2.domain.SprkList;

/** The EltaBex 2006.2 model, as read from old model files. */
@Deprecated
public class Serialized implements Serializable
{
   private static final long serialVersionUID = 1L;
   public SprkList sprinklers = new SprkList();

   /** Only the sprinklers are read: the model's other parts are skipped with a warning. */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      ObjectInputStream.GetField fields = in.readFields();
      // Files without a sprinklers field give an empty list.
      sprinklers = (SprkList)fields.get("sprinklers", new SprkList());
      // At most one warning is added, and only through an EltaBexObjectInputStream. Values of the
      // other fields are read but dropped.
      for (ObjectStreamField field : fields.getObjectStreamClass().getFields())
         if (!field.getName().equals("sprinklers") && in instanceof EltaBexObjectInputStream)
         {
            ((EltaBexObjectInputStream)in).addWarning(Intl.intl("Only the sprinklers of EltaBex 2006 models are supported."),
               Intl.intl("Skipping all other EltaBex 2006 objects."));
            break;
         }
   }
}
