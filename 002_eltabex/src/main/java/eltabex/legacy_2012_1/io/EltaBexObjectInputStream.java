package eltabex.legacy_2012_1.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

import eltabex.legacy_2012_1.melvotra.util.Warning;
import eltabex.legacy_2012_1.melvotra.util.WarningReport;

/**
 * Reads model files of EltaBex 2012.1 (format versions 20 to 29). The classes named in the file
 * are read as their frozen copies in the eltabex.legacy_2012_1 packages where such a copy exists
 * (eltabex.X as eltabex.legacy_2012_1.X, melvotra.X as eltabex.legacy_2012_1.melvotra.X).
 */
@Deprecated
public class EltaBexObjectInputStream extends ObjectInputStream
{
   public static final int MIN_VERSION = 20;
   public static final int MAX_VERSION = 29;

   private static final String LEGACY_PKG = "eltabex.legacy_2012_1.";

   private final int d_version;
   private final Set<String> d_appearanceNames;
   private final WarningReport<Warning> d_warnings = new WarningReport<>();

   /**
    * @param appearanceNames names of the appearances already in the model, so that converted
    *        textures do not take their names
    */
   public EltaBexObjectInputStream(InputStream in, Set<String> appearanceNames) throws IOException
   {
      // Reads the stream header first; the version int and the string after it follow in the file
      // in this order.
      super(in);
      d_version = readInt();
      // The string is dropped but must be read so the next read starts at the model objects.
      readUTF();
      d_appearanceNames = appearanceNames;
   }

   public int getVersion()
   {
      return d_version;
   }

   /**
    * Only the lower bound: newer files pass too, and isNewer tells them apart.
    */
   public boolean canOpenVersion()
   {
      return d_version >= MIN_VERSION;
   }

   public boolean isNewer()
   {
      return d_version > MAX_VERSION;
   }

   public Set<String> getAppearanceNames()
   {
      return d_appearanceNames;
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
      String legacy = legacyName(desc.getName());
      if (legacy != null)
      {
         try
         {
            // initialize false loads the frozen copy without running its static initializers; its
            // serialVersionUID must still match the file's.
            return Class.forName(legacy, false, getClass().getClassLoader());
         }
         catch (ClassNotFoundException e)
         {
            // no frozen copy: the class is read as it is
         }
      }
      return super.resolveClass(desc);
   }

   /**
    * Examples: eltabex.domain.zones.Zone gives eltabex.legacy_2012_1.domain.zones.Zone, and
    * [[Lmelvotra.geometry.AABox; gives [[Leltabex.legacy_2012_1.melvotra.geometry.AABox;.
    * Primitive arrays, names already in the legacy package and all others give null.
    */
   private static String legacyName(String name)
   {
      // an array class: its element class's name between "[...[L" and ";"
      int dims = 0;
      while (name.charAt(dims) == '[')
         dims++;
      if (dims > 0)
      {
         String elem = name.charAt(dims) == 'L' ? legacyName(name.substring(dims + 1, name.length() - 1)) : null;
         return elem == null ? null : name.substring(0, dims + 1) + elem + ";";
      }
      if (name.startsWith("eltabex.") && !name.startsWith(LEGACY_PKG))
         return LEGACY_PKG + name.substring("eltabex.".length());
      if (name.startsWith("melvotra."))
         return LEGACY_PKG + name;
      return null;
   }
}
