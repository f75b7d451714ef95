package melvotra.io;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.guiFileChooser;

public class FilenameManager
{

    public static final int OPEN_FILE = 0;
    public static final int SAVE_FILE = 1;
    public static final int FORCE_PROMPT = 0; // Force fl mgr to call fl chooser
    public static final int ALLOW_PROMPT = 1; // Call fl chooser if needed
    public static final int NO_PROMPT = 2; // Do not call fl chooser under any condition


    private Hashtable d_fileTypes = new Hashtable();
    private class Entry
    {    // Nested Class

        public FileFilter i_filter;
        public MRUFileList i_filelist;

        Entry(FileFilter filter, MRUFileList filelist)
        {
            i_filter = filter;
            i_filelist = filelist;
        }
    }   
    private File d_defaultFolder;
    
    private guiFileChooser d_chooser = null;    


    public FilenameManager()
    {
        this(null);
    }

    public FilenameManager(File defaultDir)
    {
        d_defaultFolder = defaultDir;
    }

    public synchronized guiFileChooser getFileChooser()
    {
        if (d_chooser == null) {
            d_chooser = new guiFileChooser();
            if (d_defaultFolder != null) {
                d_chooser.setCurrentDirectory(d_defaultFolder);
            }
        }
        return d_chooser;
    }

    public guiFileChooser getFileChooser(String... filters)
    {
        return getFileChooser(null, filters);
    }

    public guiFileChooser getFileChooser(File defaultFile, String... filters)
    {
        return getFileChooser(null, defaultFile, filters);
    }

    public guiFileChooser getFileChooser(String title, File defaultFile, String... filters)
    {
        // Filters come in pairs: extension then description, e.g. "txt", "Text", "csv", "Text"
        // gives one "Text" filter with both extensions.
        assert filters.length % 2 == 0;

        guiFileChooser chooser = getFileChooser();

        chooser.setDialogTitle(title);

        chooser.resetChoosableFileFilters();
        ExampleFileFilter defFilter = null;
        
        // LinkedHashMap keeps descriptions in the order first seen, so the chooser lists filters
        // in argument order and the first becomes the default.
        Map<String, List<String>> descMap = new LinkedHashMap<>();
        for (int m = 0; m < filters.length; m += 2)
        {
            String ext = filters[m];
            String desc = filters[m + 1];
            List<String> extensions = descMap.get(desc);
            if (extensions == null) {
                extensions = new ArrayList<>(1);
                descMap.put(desc, extensions);
            }
            extensions.add(ext);
        }
        
        // The combined "All Supported Types" filter is only added when there are two or more
        // distinct descriptions, and then it becomes the default.
        if (descMap.size() > 1) {
            String[] extensions = new String[filters.length/2];
            for (int m = 0; m < filters.length; m += 2)
            {
                extensions[m/2] = filters[m];
            }
            ExampleFileFilter allTypesFilter = new ExampleFileFilter(extensions, Intl.intl("All Supported Types"));
            // The extension list is shown in the description only for five or fewer extensions,
            // keeping the label short.
            allTypesFilter.setExtensionListInDescription(extensions.length < 6);
            chooser.addChoosableFileFilter(allTypesFilter);
            defFilter = allTypesFilter;
        }
        
        for (Map.Entry<String, List<String>> entry : descMap.entrySet()) {
            String desc = entry.getKey();
            List<String> extensions = entry.getValue();
            ExampleFileFilter filter = new ExampleFileFilter(extensions.toArray(new String[extensions.size()]), desc);

            chooser.addChoosableFileFilter(filter);
            if (defFilter == null) {
                defFilter = filter;
            }
        }

        // The accept-all filter stays available alongside the typed filters.
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setFileFilter(defFilter);


        // An empty file clears any selection left from a previous use of the shared chooser.
        if (defaultFile == null) {
            defaultFile = new File("");
        }
        chooser.setSelectedFile(defaultFile);
        
        return chooser;
    }

    public File getOpenFile(Component parent, String... filters)
    {
        return getOpenFile(parent, null, null, filters);
    }

    public File getOpenFile(Component parent, File defaultFile, String... filters)
    {
        return getOpenFile(parent, null, defaultFile, filters);
    }

    public File getOpenFile(Component parent, String title, File defaultFile, String... filters)
    {
        guiFileChooser chooser = getFileChooser(title, defaultFile, filters);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }
    
    public File getSaveFile(Component parent, String... filters)
    {
        return getSaveFile(parent, null, null, filters);
    }

    public File getSaveFile(Component parent, File defaultFile, String... filters)
    {
        return getSaveFile(parent, null, defaultFile, filters);
    }
    
    public File getSaveFile(Component parent, String title, File defaultFile, String... filters)
    {
        guiFileChooser chooser = getFileChooser(title, defaultFile, filters);
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    public static String changeExtension(String filename, String newExtension)
    {
        int extension = filename.lastIndexOf('.');
        String newFilename;
        // A dot at index 0 is treated as part of the name, not an extension, so ".profile" with
        // "bak" becomes ".profile.bak".
        if (extension > 0) {
            newFilename = filename.substring(0, extension) + "." + newExtension;
        } else {
            newFilename = filename + "." + newExtension;
        }
        return newFilename;
    }
    
    /**
     * Checks if {@code dir} is the parent directory or parent's parent, etc, of
     * the specified file {@code f}.
     */
    public static boolean isAncestor(File dir, File f)
    {
        File parent = f.getParentFile();
        // The file itself is never compared, only its parents, so a directory is not its own
        // ancestor.
        while (parent != null) {
            if (FilenameManager.equal(dir, parent)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Gets the path from the reference file to the target file relative to the reference
     * directory. Does not add the reference's name to the result.
     * @return A relative filename path from {@code referenceFile} to the {@code targetFile}. The result does not contain
     * the reference's filename or absolute drive information
     */
    public static String getRelativeFilename(File referenceFile, File targetFile, boolean referenceIsFile, boolean targetIsFile)
    {
        return getRelativeFilename(referenceFile.getAbsolutePath(), targetFile.getAbsolutePath(), referenceIsFile, targetIsFile);
    }
    
    /**
     * Gets the path from the reference file to the target file relative to the reference
     * directory. Does not add the reference's name to the result.
     * @return A relative filename path from {@code referenceFilename} to the {@code targetFilename}, or null
     * if either is null. The result does not contain the reference's filename or absolute drive information
     */
    public static String getRelativeFilename(String referenceFilename, String targetFilename, boolean referenceIsFile, boolean targetIsFile)
    {
        if (referenceFilename == null || targetFilename == null) {
            return null;
        }
        File targetFile = new File(targetFilename);
        File referenceFile = new File(referenceFilename);
        String sep = File.separator;
        String path = "";
        int tix;
        File curr;
        ArrayList tList;

        tList = getPathList(targetFile, targetIsFile);
        tix = 0;
        // A reference file is measured from its containing directory; a reference directory from
        // itself.
        curr = referenceIsFile ? referenceFile.getParentFile() : referenceFile;
        while (curr != null) {
            // Walks up from the reference, adding "../" per level, until reaching a directory in
            // the target's path. If none matches, tix stays 0 and the target path below its root
            // is appended.
            int index = tList.indexOf(curr);
            if (index >= 0) {
                tix = index;
                break;
            }
            curr = curr.getParentFile();
            path += "../";
        }

        // Take one dir after the index
        tix++;

        // Tack on all of the filepath that matches up.
        while (tix < tList.size()) {
            path += ((File) tList.get(tix)).getName();
            path += sep;
            tix++;
        }

        if (targetIsFile) {
            path += targetFile.getName();
        }
        
        return path;
    }

    
    /**
     * Splits a filename into base name and extension
     * @param fn
     * @return A string array of size 2 where the first entry is the base filename and the
     * second entry is the extension. If no extension is found then the first entry
     * is the original filename and the second entry is empty.
     */
    public static String[] splitFilename(String fn)
    {
        int extix = fn.lastIndexOf(".");
        // A trailing dot counts as no extension: "name." splits to {"name.", ""}.
        if (extix >= 0 && extix < fn.length() - 1) {
            String name = fn.substring(0, extix);
            String ext = fn.substring(extix + 1);
            return new String[]{name, ext};
        } else {
            // No extensions
            return new String[]{fn, ""};
        }
    }
    
    public static String getExtension(String fn)
    {
        return splitFilename(fn)[1];
    }
    
    private static File asDirectory(File f)
    {
        // A path that does not exist is not a directory, so its parent is returned.
        return f.isDirectory() ? f : f.getParentFile();
    }
    
    /**
     * Returns an array list of all the directories that make up
     * the file path of the specified file.
     * Element 0 is the highest level directory and the last entry
     * will be the directory that covers the file
     */
    private static ArrayList<File> getPathList(File file, boolean isFile)
    {
        ArrayList<File> v = new ArrayList<>();
        // For a file the list starts at its parent; the file itself is never included.
        if (isFile) {
            file = file.getParentFile();
        }
        while (file != null) {
            v.add(0, file);
            file = file.getParentFile();
        }
        return v;
    }


    public void addFileType(String typeName,
            FileFilter locateFilter)
    {
        // An empty default name is recorded as the first MRU entry.
        addFileType(typeName, locateFilter, new String());
    }

    public void addFileType(String typeName,
            FileFilter locateFilter,
            String defFilename)
    {
        MRUFileList list = new MRUFileList();
        // The prefix keys this type's MRU entries in the properties, so type names must be
        // distinct; a repeated name replaces the earlier entry.
        list.setEntryPrefix(typeName + " MRU Entry #");
        list.usedFile(defFilename);
        d_fileTypes.put(typeName, new Entry(locateFilter, list));
    }

    public void setFilename(String typeName, String filename)
    {
        Entry e = (Entry) d_fileTypes.get(typeName);
        if (e != null) {
            e.i_filelist.usedFile(filename);
        }

    }

    public String getFilename(String typeName)
    {
        Entry e = (Entry) d_fileTypes.get(typeName);
        if (e != null) {
            // Only the most recent entry (index 0) is returned; an unknown type or empty list
            // gives null.
            if (e.i_filelist.getNumEntries() > 0) {
                return e.i_filelist.getFilename(0);
            }
        }
        return null;
    }

    /**
     * Gets filename from internal list. If the list does not contain a filename
     * then a new file chooser is opened if promptOption requires/allows.
     */
    public String getFilename(String typeName, int promptOption, int operation)
    {
        Entry e = (Entry) d_fileTypes.get(typeName);
        File file = new File("");
        if (e == null) {
            return null;
        }
        if (e.i_filelist.getNumEntries() > 0) {
            file = new File(e.i_filelist.getFilename(0));
            // A recorded file is returned without a dialog only if it still exists and prompting
            // is not forced.
            if (file.exists() && promptOption != FilenameManager.FORCE_PROMPT) {
                return file.getPath();
            }
        }
        // NO_PROMPT returns null rather than a missing or absent file.
        if (promptOption == FilenameManager.NO_PROMPT) {
            return null;
        }
        guiFileChooser chooser = getFileChooser();
        // The shared chooser is reset to this type's single filter so filters from earlier calls
        // do not carry over.
        chooser.resetChoosableFileFilters();
        chooser.addChoosableFileFilter(e.i_filter);

        if (file.exists()) {
            chooser.setSelectedFile(file);
        }
        int returnVal;
        if( operation == FilenameManager.OPEN_FILE ) {
            returnVal = chooser.showOpenDialog(Application.getApp().getMainFrame());
        } else {
            returnVal = chooser.showSaveDialog(Application.getApp().getMainFrame());
        }
        if (returnVal
                == guiFileChooser.APPROVE_OPTION) {
            // An approved choice becomes the newest MRU entry for this type.
            e.i_filelist.usedFile(chooser.getFilename());
            return chooser.getFilename();
        }
        return null;
    }

    public void load(Properties props)
    {
        Object[] entries = d_fileTypes.values().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            ((Entry) entries[i]).i_filelist.load(props);
        }
    }

    public void store(Properties props)
    {
        Object[] entries = d_fileTypes.values().toArray();
        for (int i = 0; i < entries.length; i++)
        {
            ((Entry) entries[i]).i_filelist.store(props);
        }
    }

    /**
     * Recommended way to check if two file objects represent the same file.
     */
    public static boolean equal(File f1, File f2)
    {

        try {
            // Canonical paths resolve "..", "." and symbolic links, so different spellings of one
            // path compare equal.
            f1 = f1.getCanonicalFile();
            f2 = f2.getCanonicalFile();
            return f1.equals(f2);
        } catch (IOException ex) {
            // Fall back on a plain file comparison
            return f1.equals(f2);
        }
    }
}
