/*
 * Lets the user pick a new image for an ImageBtn through a file chooser. A single shared listener
 * reacts only to actions whose source is an ImageBtn. The chooser opens from the saved
 * open-directory preference with the material file filters, and preselects the current image's
 * file if there is one.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.material.MaterialDB;

import melvotra.gui.ImageBtn;
import melvotra.gui.guiFileChooser;
import melvotra.image.IImage;

public class ImageBtnListener implements ActionListener {
   public static final ImageBtnListener INSTANCE = new ImageBtnListener();

   @Override
   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      if (src instanceof ImageBtn) {
         chooseNewImage((ImageBtn) src);
      }
   }

   /**
    * Returns true only if an image was loaded; it returns false if the dialog is cancelled or the
    * load returns null.
    */
   public boolean chooseNewImage(ImageBtn btn) {
      guiFileChooser chooser;

      if (btn.getImage() == null) {
         chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.empty(), MerlinApp.getApp().getData().materials.getFileFilters());
      } else {
         chooser = guiUtil.getChooser(MerlinPrefs.OPEN_DIR_PREF, Optional.of(btn.getImage().getFilename()), MerlinApp.getApp().getData().materials.getFileFilters());
      }

      if (chooser.showOpenDialog(SwingUtilities.getWindowAncestor(btn)) != JFileChooser.APPROVE_OPTION) {
         return false;
      }

      File file = chooser.getSelectedFile();

      IImage img = MaterialDB.loadImage(file.getAbsolutePath());

      if (img == null) {
         return false;
      }

      // The button is marked modified only if the loaded image is a different object from its
      // current one.
      if (img != btn.getImage()) {
         btn.setImage(img);
         btn.setModified(true);
      }

      return true;
   }
}
