package eltabex.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * The file helpers of {@link melvotra.io.IOUtil} under the name the EltaBex classes use.
 */
public final class IOUtil
{
   private IOUtil()
   {
   }

   public static List<File> listFiles(File dir)
   {
      return melvotra.io.IOUtil.listFiles(dir);
   }

   public static List<String> listFilenames(File dir, FilenameFilter filter)
   {
      return melvotra.io.IOUtil.listFilenames(dir, filter);
   }

   /** Deletes the file or folder with its contents. */
   public static boolean delete(File f) throws IOException
   {
      // It throws only when the delete failed and the file still exists. A file that is already
      // gone counts as deleted, so this never returns false.
      if (!melvotra.io.IOUtil.delete(f) && f.exists())
         throw new IOException(String.format(eltabex.Intl.intl("Could not delete %s"), f.getPath()));
      return true;
   }

   public static PrintWriter newPrintWriterUTF8(File file) throws FileNotFoundException
   {
      return melvotra.io.IOUtil.newPrintWriterUTF8(file);
   }
}
