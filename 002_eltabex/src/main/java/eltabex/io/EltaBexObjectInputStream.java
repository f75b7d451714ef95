package eltabex.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import eltabex.Intl;
import eltabex.domain.Serialized;

import melvotra.util.Warning;
import melvotra.util.WarningReport;

/**
 * Reads EltaBex model (.psm) files written by {@link EltaBexObjectOutputStream}. The header gives
 * the file format version: files older than {@link #MIN_VERSION} are read by the legacy readers
 * and files newer than {@link #VERSION} cannot be read. Model classes ask the stream for the
 * version in their readObject methods to bring old data up to date, and may add warnings.
 */
public class EltaBexObjectInputStream extends ObjectInputStream
{
   /** The format version this program writes. */
   public static final int VERSION = 131;

   /** The oldest format version this reader opens; older ones are legacy (2012.1 and before). */
   public static final int MIN_VERSION = 30;

   private final int d_version;
   private final String d_revision;
   private final WarningReport<Warning> d_warnings;

   public EltaBexObjectInputStream(InputStream in) throws IOException
   {
      super(in);
      d_version = readInt();
      d_revision = readUTF();
      d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
         new String[] { Intl.intl("Problem"), Intl.intl("Action") }, 0);
   }

   /** @return the format version of the file */
   public int getVersion()
   {
      return d_version;
   }

   /** @return the revision of the program that wrote the file */
   public String getRevision()
   {
      return d_revision;
   }

   /** @return true if this reader opens the file's version (it is not too old) */
   public boolean canOpenVersion()
   {
      return d_version >= MIN_VERSION;
   }

   /** @return true if the file was written by a newer program */
   public boolean isNewer()
   {
      return d_version > VERSION;
   }

   /** @return true if the version is one this program reads completely */
   public boolean isSupported()
   {
      return canOpenVersion() && !isNewer();
   }

   /**
    * The format version of the stream a model object is read from: the file's version for a
    * .psm stream, the current version otherwise (copies made by serialization).
    */
   public static int getVersion(ObjectInputStream in)
   {
      return in instanceof EltaBexObjectInputStream ? ((EltaBexObjectInputStream) in).getVersion() : VERSION;
   }

   /** Reads the model. */
   public Serialized readModel() throws IOException, ClassNotFoundException
   {
      return (Serialized) readObject();
   }

   public WarningReport<Warning> getWarnings()
   {
      return d_warnings;
   }

   /** Adds a warning about the file's contents, shown once the model is open. */
   public void addWarning(String problem, String action)
   {
      d_warnings.addWarning(new Warning(problem, action));
   }
}
