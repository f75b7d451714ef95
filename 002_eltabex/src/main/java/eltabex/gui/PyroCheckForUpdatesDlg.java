/*
 * Builds the update-check dialog on top of the library's ACheckForUpdatesDlg. init puts a splash
 * image beside the update panel from buildPanel. It also moves the standard button panel into a
 * bottom row, to the right of the check-on-start box. The skip button opens a confirmation dialog.
 * If that dialog's doModal returns 1, a skip flag and the newest available version are stored as
 * preferences, and the update dialog is hidden.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.EltaBexLM;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.VersionUtil;

public class PyroCheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {
    private static final long serialVersionUID = 7623903220813997016L;
    
    /**
     * Assigned only after the superclass constructor returns. init therefore uses its own
     * versionSource parameter, while SkipUpdate and SkipUpdateDialog read this field when the skip
     * button is pressed.
     */
    private final VersionUtil.URLVersionSource      d_versionSource ;

    public PyroCheckForUpdatesDlg(EltaBex app, boolean isCheckOnStart, VersionUtil.URLVersionSource versionSource) {
        super(app.getMainFrame(),
              Intl.intl("Check For Updates"),
              versionSource,
              isCheckOnStart) ;
        
        // d_skipUpdateButton comes from the superclass; its listener is given the app and this
        // dialog so it can open its dialog over the main frame and hide this one.
        d_skipUpdateButton.addActionListener(new SkipUpdate(app, this));
        d_versionSource = versionSource ;
    }

    @Override
    protected void init(boolean isCheckOnStart, VersionUtil.IVersionSource versionSource) {
        // The panel is kept in d_updates and placed in the second column of the grid below, beside
        // the image.
        d_updates = buildPanel(VersionUtil.getVersionSupplier(EltaBexLM.getInstance()), "2020.3.0826", versionSource) ;
        
        d_checkOnStartCB.setSelected(isCheckOnStart);

        final guiPanel c = getDialogPane() ;
        c.setLayout(new GridBagLayout());

        final guiLabel labelImg = new guiLabel(PyroGuiUtil.loadEltaBexIcon("PyroSplash2.jpg"));

        GridBagUtil.add(c, labelImg,  0,0,1,1,0,0,0,18,0,0.0,0.0,GridBagConstraints.NORTHWEST);
        GridBagUtil.add(c, d_updates, 1,0,1,1,0,0,0,0,1,0.0,0.0,GridBagConstraints.NORTHWEST);

        GridBagUtil.addGlue(c);
        
        // The default button panel is removed so that it can be re-added inside southPnl; a
        // component can be in only one container.
        getContentPane().remove(getButtonPanel()) ;
        
        guiPanel southPnl = new guiPanel(new GridBagLayout()) ;
        
        GridBagUtil.add(southPnl, d_checkOnStartCB,    0,0,1,1, 6,
                                                             12,
                                                             0,
                                                             12,
                                                             0,
                                                             0.0,
                                                             0.0) ;
        // The glue is the only cell with horizontal weight (1.0), so it takes all spare width. The
        // checkbox stays left and the buttons are pushed right.
        GridBagUtil.add(southPnl, Box.createGlue(),    1,0,1,1, 0,
                                                             0,
                                                             0,
                                                             0,
                                                             GridBagConstraints.HORIZONTAL,
                                                             1.0,
                                                             0.0) ;
        GridBagUtil.add(southPnl, getButtonPanel(),    2,0,1,1, 0,
                                                             12,
                                                             0,
                                                             0,
                                                             GridBagConstraints.NONE,
                                                             0.0,
                                                             0.0) ;
        // Putting the row at BorderLayout.SOUTH takes the place the removed button panel had been
        // using.
        getContentPane().add(southPnl, BorderLayout.SOUTH) ;
        
        // pack is needed because the layout was rebuilt after the superclass set up its content.
        pack() ;
    }
    
    public class SkipUpdate implements ActionListener {
        private final EltaBex d_app;
        private final guiDialog d_parent;
        
        public SkipUpdate(EltaBex app, guiDialog parent){
            d_app = app;
            d_parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SkipUpdateDialog dialog = new SkipUpdateDialog(d_app.getMainFrame());
            
            // Only a doModal result of 1 writes the preferences; any other result leaves the
            // update dialog open.
            if (dialog.doModal() == 1) {
                EltaBex.setPref(PyroPrefs.SKIP_UPDATE, true, false) ;
                // The stored version is computed from the same supplier and source as the version
                // named in SkipUpdateDialog's message, so the version recorded is the one the user
                // was shown.
                EltaBex.setPref(PyroPrefs.SKIP_UPDATE_VERSION, VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(EltaBexLM.getInstance()), d_versionSource), false);
                d_parent.setVisible(false);
            }
        }
        
        
    }
    
    /**
     * Inner (non-static) so that it can read the enclosing dialog's d_versionSource.
     */
    private class SkipUpdateDialog extends guiDialog{
        
        private static final long serialVersionUID = 1L;

        public SkipUpdateDialog(Window owner) {
            super(owner, Intl.intl("Skip Update"), 9);
            
            final String headVersion = VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(EltaBexLM.getInstance()), d_versionSource);
            
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new guiLabel(String.format(Intl.intl("You will not be notified again about the %s release."), headVersion)), 0);
            gb.finalizeRows();
        }        
    }
}
