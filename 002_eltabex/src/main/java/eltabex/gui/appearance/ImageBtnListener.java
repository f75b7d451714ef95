package eltabex.gui.appearance;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.appearance.MaterialDB;
import melvotra.gui.ImageBtn;
import melvotra.image.IImage;

/**
 * Lets the user pick a texture image file for an image button; the button
 * takes the image and is marked modified when it changes.
 */
public class ImageBtnListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        // Events from any other source are ignored.
        if (e.getSource() instanceof ImageBtn)
            chooseNewImage((ImageBtn) e.getSource());
    }

    /** @return whether an image file was chosen and loaded */
    public boolean chooseNewImage(ImageBtn btn) {
        EltaBex app = EltaBex.getApp();
        // The chooser starts at the file of the current image, or with no default when the button
        // has none.
        File def = btn.getImage() != null ? new File(btn.getImage().getFilename()) : null;
        File file = app.getFilenameManager().getOpenFile(btn, Intl.intl("Choose a Texture Image"), def,
                app.getMediator().getAppearances().getFileFilters());
        if (file == null)
            return false;
        IImage img = MaterialDB.loadImage(file.getAbsolutePath());
        // When the chosen file cannot be loaded, the button is left unchanged and the result is
        // false.
        if (img == null)
            return false;
        // Comparison is by identity. When loadImage returns the instance the button already holds,
        // true is returned but the button is not marked modified.
        if (img != btn.getImage()) {
            btn.setImage(img);
            btn.setModified(true);
        }
        return true;
    }
}
