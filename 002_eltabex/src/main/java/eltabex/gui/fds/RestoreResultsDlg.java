/*
 * Lets the user pick one archived result set from a table, a destination directory and whether to
 * keep the archive, then hands those choices to the caller through getters. load fills the table
 * with one row per record; both columns wrap the same record in RecordVal, so each column sorts
 * and displays by its own field. doModal loads the retain preference, shows the dialog and stores
 * the preference only when it returns 1. validateData accepts only with a destination, a selected
 * row and, for a non-empty directory, a confirmation.
 */
package eltabex.gui.fds;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import eltabex.Intl;
import eltabex.PyroPrefs;
import eltabex.domain.ResultsArchive;
import eltabex.io.IOUtil;

import melvotra.gui.GridBagHelper;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiTFWithButton;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableUtil;
import melvotra.util.TypedProp;

public class RestoreResultsDlg extends guiDialog
{
    private static final long serialVersionUID = 1209299358363477267L;
    
    /**
     * Remembered state of the retain checkbox, on by default.
     */
    public static final TypedProp<Boolean> PREF_RETAIN              = new TypedProp<Boolean>("RestoreResultsDlg.retainArchive", Boolean.valueOf(true));
    
    private final guiCheckBox       d_retainArchiveCB;
    private final guiTable          d_recordTbl;
    
    private final guiTFWithButton   d_dstChooser;
    private final guiFileChooser    d_dstDirChooser;
    
    public RestoreResultsDlg(Window parent) {
        super(parent, 
              Intl.intl("Restore Archived Results"), 
              9);
        
        // Both columns declare RecordVal as their class, so sorting compares RecordVal values by
        // the field each cell was built for; the table is sorted on the date column.
        d_recordTbl = guiTableUtil.fixedColumnTable(new String[] {Intl.intl("FDS Results"),
                                                                  Intl.intl("Date Created")},
                                                    new Class[] {RecordVal.class,
                                                                 RecordVal.class},
                                                    0,0,6);        
        d_recordTbl.setRowSelectionAllowed(true);
        d_recordTbl.setColumnSelectionAllowed(false);
        d_recordTbl.setColumnEditable(0,false);
        d_recordTbl.setColumnEditable(1,false);
        d_recordTbl.setPreferredScrollableViewportSize(new Dimension(300,200));
        // Single selection means getSelectedRecord always refers to one archive.
        d_recordTbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_recordTbl.setSortColumn(1);
        d_recordTbl.setSortOrder(2);
        
        JScrollPane sp = new JScrollPane(d_recordTbl);

        d_retainArchiveCB = new guiCheckBox(Intl.intl("Retain selected archive."), true);
        
        d_dstChooser = new guiTFWithButton();
        d_dstDirChooser = new guiFileChooser();
        // The browse button fills the text field from a chooser restricted to directories, with
        // the all-files filter removed.
        d_dstDirChooser.setAcceptAllFileFilterUsed(false);
        d_dstDirChooser.setFileSelectionMode(guiFileChooser.DIRECTORIES_ONLY);
        guiTFWithButton.BrowseFileCmd browseCmd = new guiTFWithButton.BrowseFileCmd(d_dstChooser.getTextField(), d_dstDirChooser);
        d_dstChooser.setButtonCommand(browseCmd);
        
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        
        gb.addRow(Intl.intl("Destination directory:"), d_dstChooser, 1.0, 0);
        gb.addRow(d_retainArchiveCB, 0);
        gb.addFilledRow(new TitleSeparator(Intl.intl("Available Archives (choose one)")));
        gb.addIdentRow(sp, new double[] {1.0,1.0}, new int[] {0, 0});
        
        gb.finalizeRows();
        
        setResizable(true);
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
        d_retainArchiveCB.setSelected( PyroPrefs.getBoolean(PREF_RETAIN) );
    }
    
    private void savePrefs() {        
        PyroPrefs.set(PREF_RETAIN, d_retainArchiveCB.isSelected(), true);
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The checks run in order and stop at the first failure: base checks, a non-blank
        // destination, a selected row, then the confirmation for a non-empty directory.
        if (! super.validateData(showWarn, allowModify))
            return false;
        
        if (d_dstChooser.getTextField().getText().trim().isEmpty()) {
            String msg = Intl.intl("You must specify a destination directory for the restored results.");
            return invalidateFld(showWarn, allowModify, d_dstChooser.getTextField(), msg);
        }
        
        int selRow = d_recordTbl.getSelectedRow();
        if (selRow == -1) {
            // The table has no text field to highlight, so a message is shown instead of using
            // invalidateFld, and only when showWarn is set.
            if (showWarn)
                showInvalidEntryMessage(this, Intl.intl("Select an archive from the table to restore."));
            return false;
        }
        
        File outputDir = getDestinationDir();        
        // Only an existing directory with at least one entry triggers the question; a missing path
        // or an empty directory passes.
        if (outputDir.isDirectory() && IOUtil.listFiles(outputDir).size() > 0) {
            // Without showWarn the question is not asked and validation succeeds.
            if (showWarn) {
                String msg = Intl.intl("All existing files in the destination directory will be deleted.\n" +
                                       "Would you like to continue?");
                int option = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Delete Existing Files?"), JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION)
                    return false;
            }
        }
        
        return true;
    }
    
    public void setDefaultDestination(File dstDir) {
        d_dstChooser.getTextField().setText(dstDir.getAbsolutePath());
    }
    
    public File getDestinationDir() {
        // Surrounding whitespace is trimmed, matching the blank check in validateData.
        return new File(d_dstChooser.getTextField().getText().trim());
    }
    
    public void load(List<ResultsArchive.Record> records) {
        guiDefaultTableModel model = (guiDefaultTableModel)d_recordTbl.getModel();
        // The model is resized to the record count, so rows beyond that count from an earlier load
        // are dropped and the rest are overwritten.
        model.setRowCount(records.size());
        for (int m = 0; m < records.size(); ++m) {
            ResultsArchive.Record rec = records.get(m);            
            model.setValueAt(new RecordVal(rec, RecordVal.Type.NAME), m, 0);
            model.setValueAt(new RecordVal(rec, RecordVal.Type.DATE), m, 1);
        }
        
        d_recordTbl.autoSizeColumns(true);
        // The first row is preselected so the selection check in validateData passes without user
        // action; an empty list leaves no selection, so validation fails.
        if (records.size() > 0) {
            d_recordTbl.setRowSelectionInterval(0,0);
            d_recordTbl.setColumnSelectionInterval(0, 1);
        }
    }
    
    public boolean getRetainArchive() {
        return d_retainArchiveCB.isSelected();
    }
    
    public ResultsArchive.Record getSelectedRecord() {
        // Expects a selected row, which validateData requires; the record is read from column 0,
        // though both columns wrap the same record.
        RecordVal val = (RecordVal)d_recordTbl.getValueAt(d_recordTbl.getSelectedRow(), 0);
        return val.record;
    }
    
    /**
     * Table cell wrapper around a record that sorts and prints by one chosen field, either the
     * name or the creation time.
     */
    private static class RecordVal implements Comparable<RecordVal> {
        public enum Type {
            DATE, NAME
        }
        
        public final Type field;
        public final ResultsArchive.Record record;
        
        public RecordVal(ResultsArchive.Record record, Type field) {
            this.field = field;
            this.record = record;
        }
        
        @Override
        public int compareTo(RecordVal o) {
            switch (field) {
            case DATE:
                // Returns the sign of the difference in creation times; for example, 1000 against
                // 2500 gives -1, so older records come first in ascending order.
                return Long.signum(record.dateCreated - o.record.dateCreated);
            case NAME:
                // Names compare case-insensitively, so "Run" and "run" are equal.
                return record.name.compareToIgnoreCase(o.record.name);
            default:
                return 0;
            }
        }
        
        @Override
        public String toString() {
            switch (field) {
            case DATE:
            {
                // The creation time is treated as milliseconds since the epoch and printed as a
                // short date and time in the default locale.
                Date date = new Date(record.dateCreated);
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
            }
            case NAME:
                return record.name;
            default:
                return super.toString();
            }
        }
    }

}
