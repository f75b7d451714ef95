package eltabex.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import eltabex.Version;

/**
 * Writes EltaBex model (.psm) files: Java serialization preceded by the file format version and
 * the program revision that wrote the file.
 */
public class EltaBexObjectOutputStream extends ObjectOutputStream
{
   public EltaBexObjectOutputStream(OutputStream out) throws IOException
   {
      super(out);
      // The format version and then the revision follow the serialization header, so a reader must
      // take them in this order before any object.
      writeInt(EltaBexObjectInputStream.VERSION);
      writeUTF(Version.REVISION);
   }
}
