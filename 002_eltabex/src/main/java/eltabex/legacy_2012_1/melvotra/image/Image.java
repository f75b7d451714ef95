package eltabex.legacy_2012_1.melvotra.image;

import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import java.io.File;
import java.io.Serializable;
import melvotra.io.streamsrc.ByteArrayStreamSrc;
import melvotra.io.streamsrc.FileStreamSrc;
import melvotra.io.streamsrc.IStreamSrc;

/** The EltaBex 2012.1 form of {@code melvotra.image.Image}, as read from old model files. */
@Deprecated
public class Image implements ILegacy_2012_1, Serializable
{
   /**
    * Must stay exactly this value, the one stored in old files; any other makes reading images
    * fail.
    */
   private static final long serialVersionUID = -4610528843092937412L;
   private String d_filename;
   private byte[] d_data;
   /** @return the image of the stored data, or read from its file when the data was not kept */
   @Override
   public melvotra.image.Image fromLegacy(LegacyDictionary_2012_1 dict)
   {
      // Stored bytes take precedence; the file is read from disk only when no data was kept.
      IStreamSrc src = d_data != null ? new ByteArrayStreamSrc(d_data) : new FileStreamSrc(new File(d_filename));
      return melvotra.image.Image.loadUnchecked(d_filename, src);
   }
}
