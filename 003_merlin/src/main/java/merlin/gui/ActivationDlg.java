/*
 * Specialises the library's activation dialog for this application. It supplies the product name,
 * its icon, the app preferences with the license-directory and license-server keys, and a fixed
 * float RGB colour.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.Color;

import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

public class ActivationDlg extends melvotra.license3.ActivationDlg {

    public ActivationDlg(JFrame owner, PathfinderLM lm) {
        super(owner, lm, "Pathfinder", guiUtil.loadMerlinIcon("pathfinder_40x40.png"), MerlinApp.getApp().getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP,
                new Color( (float) 0.61, (float) 0.93, (float) 0.76 ));
    }

}
