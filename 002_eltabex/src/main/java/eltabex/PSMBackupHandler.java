/*
 * Serializes the application's current model into a given backup file for ModelBackup. The model
 * is written through EltaBexObjectOutputStream over a buffered file stream. The write happens
 * while holding the mediator's lock object, so code synchronizing on that lock cannot run during
 * it.
 */
package eltabex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import eltabex.io.EltaBexObjectOutputStream;

import melvotra.gui.ModelBackup;

public class PSMBackupHandler implements ModelBackup.IHandler {
    @Override
    public void save(File saveFile) throws Exception {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        synchronized (pyMod.getLockObj()) {
            ObjectOutputStream oos = null;
            try {
                oos = new EltaBexObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(saveFile)));
                pySim.writeModel(pySim.getMediator(), oos);
                // Closing inside the try lets a flush or close failure propagate; clearing oos
                // keeps the finally block from closing the stream a second time.
                oos.close();
                oos = null;
            } catch (Exception t) {
                throw t;
            } finally {
                // A failure on this close is only printed, so a write error thrown above is not hidden
                // by a later close error.
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
