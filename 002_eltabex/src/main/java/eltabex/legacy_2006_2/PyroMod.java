package eltabex.legacy_2006_2;

import java.io.File;
import java.io.IOException;

import melvotra.gui.Application;

/** The EltaBex 2006.2 form of {@code eltabex.PyroMod}, as read from old model files. */
@Deprecated
public class PyroMod
{
   /** The model read from a 2006.2 file. */
   public Serialized ser = new Serialized();

   /** Reads the model of a 2006.2 file; warnings are gathered in the stream. */
   public void openModel(EltaBexObjectInputStream ois, boolean showWarnings) throws IOException, ClassNotFoundException
   {
      // If the top object is not a Serialized, the cast throws and ser keeps its old value.
      ser = (Serialized)ois.readObject();
   }

   /** @return the folder of the FDS databases (sprinkler makes), or null without an application */
   public File getDBDir()
   {
      // The application is looked up on each call.
      return Application.getApp() != null ? new File(Application.getApp().getInstallDir(), "fds") : null;
   }
}
