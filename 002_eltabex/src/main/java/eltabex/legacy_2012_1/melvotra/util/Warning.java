package eltabex.legacy_2012_1.melvotra.util;

import java.io.Serializable;

/**
 * A problem found while reading a 2012.1 model file, and the action taken.
 */
@Deprecated
public class Warning implements Serializable
{
   /**
    * Objects of this class are read back from old model files; changing this number makes streams
    * written with it unreadable.
    */
   private static final long serialVersionUID = 2L;

   private final String d_warning;
   private final String d_actionTaken;

   public Warning(String warning, String actionTaken)
   {
      d_warning = warning;
      d_actionTaken = actionTaken;
   }

   public String getWarning()
   {
      return d_warning;
   }

   public String getActionTaken()
   {
      return d_actionTaken;
   }
}
