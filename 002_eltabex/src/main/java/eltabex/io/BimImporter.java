package eltabex.io;

import java.io.IOException;

import eltabex.Intl;
import eltabex.domain.Serialized;

/**
 * Entry point for reading building models (IFC) straight into a model. IFC files are read by
 * the CAD importer's IFC library, which this build does not have, so reading fails with an
 * explanation; building models are imported through the CAD import (File &gt; Import).
 */
public class BimImporter
{
   public static void open(Serialized ser, String filename) throws IOException
   {
      // This always fails and ser is never changed. The message names the file, so the caller can
      // show it as it is.
      throw new IOException(String.format(
         Intl.intl("Could not read %s: the IFC reader is not available. Use the CAD import instead."), filename));
   }
}
