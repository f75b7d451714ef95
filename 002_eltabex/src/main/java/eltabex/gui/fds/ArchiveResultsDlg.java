/*
 * Asks for an archive name and two options, and keeps the retain and compression choices in stored
 * preferences between uses. doModal loads the preferences into the checkboxes, shows the dialog
 * and saves them back only when it returns 1. The caller then reads the name, method, options and
 * retain flag through the getters.
 */
package eltabex.gui.fds;

import java.awt.Window;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiTextField;
import melvotra.util.TypedProp;

/**
 * Displays options for creating a results archive.
 */
public class ArchiveResultsDlg extends guiDialog
{
    private static final long serialVersionUID = -3281200301754176316L;

    /**
     * Preference keys with their defaults: retain results on, method 0, compression setting 10.
     */
    public static final TypedProp<Boolean> PREF_RETAIN              = new TypedProp<Boolean>("ArchiveResultsDlg.retainResults", Boolean.valueOf(true));
    public static final TypedProp<Integer> PREF_METHOD              = new TypedProp<Integer>("ArchiveResultsDlg.method",        Integer.valueOf(0));
    public static final TypedProp<Integer> PREF_COMPRESSION         = new TypedProp<Integer>("ArchiveResultsDlg.compression",   Integer.valueOf(10));
            
    private final guiTextField      d_nameFld;
    private final guiCheckBox       d_retainOldCB;
    private final guiCheckBox       d_compressCB;
    
    public ArchiveResultsDlg(Window parent) {
        super(parent, 
              Intl.intl("Archive FDS Results"), 
              9);
        
        d_nameFld = new guiTextField();
        d_nameFld.setColumns(30);
        
        d_retainOldCB = new guiCheckBox(Intl.intl("Retain current results"), true);
        d_compressCB = new guiCheckBox(Intl.intl("Compress to a ZIP file"), true);

        GridBagHelper gb = new GridBagHelper( getDialogPane() );
        gb.addRow(Intl.intl("Archive name:"), d_nameFld, 1.0, 0);
        gb.addRow(d_retainOldCB,    0);
        gb.addRow(d_compressCB,      0);
        gb.finalizeRows();
    }
    
    /**
     * Display the dialog. This method blocks until the dialog has finished.
     * 
     * @return 1 if the user pressed OK; preferences are saved only in that case.
     */
    @Override
    public int doModal() {
        loadPrefs();
        int result = super.doModal();
        if (result == 1)
            savePrefs();
        return result;
    }
    
    private void loadPrefs() {        
        d_retainOldCB.setSelected( PyroPrefs.getBoolean(PREF_RETAIN) );
        
        int selMethod = PyroPrefs.getInt(PREF_METHOD);
        // Any nonzero stored method ticks the compress box, while savePrefs only ever stores 2 or
        // 0.
        d_compressCB.setSelected(selMethod != 0);
    }
    
    private void savePrefs() {        
        PyroPrefs.set(PREF_RETAIN,      d_retainOldCB.isSelected(),                     false);
        // method id: 2 = compressed, 0 = directory
        PyroPrefs.set(PREF_METHOD,      d_compressCB.isSelected() ? 2 : 0, true);
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (! super.validateData(showWarn, allowModify))
            return false;
        
        // A name made only of whitespace counts as empty and fails validation.
        if (d_nameFld.getText().trim().isEmpty()) {
            return invalidateFld(showWarn, allowModify, d_nameFld, Intl.intl("You must specify an archive name."));
        }
        return true;
    }
    
    @Override
    public void setName(String name) {
        d_nameFld.setText(name);
    }
    
    @Override
    public String getName() {
        return d_nameFld.getText();
    }
    
    public ResultsArchive.IMethod getMethod() {
        // Maps the checkbox to one of ResultsArchive's two method constants.
        return d_compressCB.isSelected() ? ResultsArchive.COMPRESSED : ResultsArchive.DIRECTORY;
    }
    
    public Object getOptions() {
        // The stored setting is shifted down by one and must land in 0 to 9, or it becomes 9: the
        // default 10 gives 9, a stored 5 gives 4, and 0 gives -1 and so also 9.
        int compression = PyroPrefs.getInt(PREF_COMPRESSION) - 1;
        if (compression < 0 || compression > 9)
            compression = 9;
        
        // Options exist only for the compressed method; the directory method gets null.
        return d_compressCB.isSelected() ? new ResultsArchive.CompressedOptions(compression) : null;
    }
    
    public boolean getRetainCurrentResults() {
        return d_retainOldCB.isSelected();
    }

}
