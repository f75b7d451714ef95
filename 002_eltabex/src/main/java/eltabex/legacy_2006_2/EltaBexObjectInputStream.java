package eltabex.legacy_2006_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Reads model files of EltaBex 2006.2 and before (format versions below 20). The classes named in
 * the file are read as their frozen copies in the eltabex.legacy_2006_2 packages where such a
 * copy exists (eltabex.X as eltabex.legacy_2006_2.X, melvotra.X as
 * eltabex.legacy_2006_2.melvotra.X).
 */
@Deprecated
public class EltaBexObjectInputStream extends ObjectInputStream
{
   /** The newest format version of 2006.2 files. */
   public static final int MAX_VERSION = 19;

   private static final String LEGACY_PKG = "eltabex.legacy_2006_2.";

   private final int d_version;
   private final WarningReport<Warning> d_warnings;

   public EltaBexObjectInputStream(InputStream in) throws IOException
   {
      super(in);
      // The header is read here, before any object: an int version, then a string that is skipped.
      d_version = readInt();
      readUTF();
      d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
   }

   public int getVersion()
   {
      return d_version;
   }

   public boolean canOpenVersion()
   {
      // True for any version up to 19, including versions below zero.
      return d_version <= MAX_VERSION;
   }

   public WarningReport<Warning> getWarnings()
   {
      return d_warnings;
   }

   public void addWarning(String warning, String action)
   {
      d_warnings.addWarning(new Warning(warning, action));
   }

   @Override
   protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
   {
      String name = desc.getName();
      String legacy = null;
      // Names already in the legacy package are left as they are, so they are not prefixed twice.
      if (name.startsWith("eltabex.") && !name.startsWith(LEGACY_PKG))
         legacy = LEGACY_PKG + name.substring("eltabex.".length());
      else if (name.startsWith("melvotra."))
         legacy = LEGACY_PKG + name;
      if (legacy != null)
      {
         try
         {
            // The class is looked up without being initialized.
            return Class.forName(legacy, false, getClass().getClassLoader());
         }
         catch (ClassNotFoundException e)
         {
            // no frozen copy: the class is read as it is
         }
      }
      // Classes outside both prefixes, or without a frozen copy, resolve the usual way.
      return super.resolveClass(desc);
   }
}
