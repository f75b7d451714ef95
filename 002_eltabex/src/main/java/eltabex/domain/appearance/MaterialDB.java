package eltabex.domain.appearance;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.IPyroObject;

import melvotra.image.IImage;
import melvotra.image.ImageManager;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theTimer;

/**
 * Contains texture database.
 */
public class MaterialDB extends Composite<Material> {
    static final long serialVersionUID = 68132489912485147L;

    /** Options for loading an image into the database. */
    public static final int FS_OPTIONS = 3;
    /** Name of texture directory. */
    public static final String TEX_DIR_NAME = "textures";
    private static final String INFO_EXTN = "xml";

    private transient File d_dbDir;
    private transient Map<Material,Entry> d_materials;

    private static enum Version {
        VERSION_0000;
        public static Version curr() { return values()[values().length-1]; }
    }

    /**
     * Constructor.
     */
    public MaterialDB() {
        this((File)null);
    }

    /**
     * Constructor.
     * @param dbDir
     */
    public MaterialDB(File dbDir) {
        super(Intl.intl("Appearances"), Material.class);
        d_dbDir = dbDir;
        d_materials = new LinkedIdentityHashMap<Material,Entry>();
    }

    /**
     * Sets the database directory.
     * @param dbDir
     */
    public void setDBDir(File dbDir) {
        d_dbDir = dbDir;
    }

    /**
     * Gets the database directory.
     * @return the texture database directory.
     */
    public File getDBDir() { return d_dbDir; }

    /**
     * Imports objects from the given {@link MaterialDB} into this
     * instance. Performs any conversions necessary.
     * @param db 
     */
    public void loadFrom(MaterialDB db) {
        // Local materials from a previous load are dropped first so repeated loads do not
        // accumulate duplicates; permanent entries stay.
        reset();
        if (db.flatten().isEmpty()) return;
        // Keys compare materials by content through HashMaterial, so a local material in db that
        // matches a permanent one here replaces it and keeps permanent status.
        Map<HashMaterial,Material> matSet = new HashMap<HashMaterial,Material>();
        for (Material mat : flatten()) {
            matSet.put(new HashMaterial(mat), mat);
        }
        for (Material mat : db.flatten()) {
            // Only local materials are taken from db; its permanent ones are expected to come from
            // this database's own scan.
            if (!db.isLocal(mat)) continue;
            HashMaterial hmat = new HashMaterial(mat);
            Material existing = matSet.get(hmat);
            if (existing != null) {
                // Removal passes deleteFiles=false, so the matching material file on disk is kept
                // and now backs the incoming instance.
                remove(existing, false);
                add(mat, false);
            } else {
                add(mat, true);
            }
        }
    }

    /**
     * Removes all local textures from this database.
     */
    protected void removeLocal() {
        // Matches are collected first because removing while iterating flatten() could disturb the
        // iteration.
        List<Material> toRemove = new ArrayList<Material>();
        for (Material mat : flatten()) {
            if (isLocal(mat))
                toRemove.add(mat);
        }
        for (Material mat : toRemove) {
            remove(mat, false);
        }
    }

    @Override protected boolean getSerializeMembersEnabled() { return false; }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version ordinal is written ahead of the list, and readObject reads it back in the
        // same order.
        out.writeInt(Version.curr().ordinal());
        // With no domain, nothing counts as in use, so only local materials are written.
        Set<Material> inUseAppearances = Collections.emptySet();
        if (getDomain() != null) {
            PyroMod domain = (PyroMod)getDomain();
            inUseAppearances = domain.getInUseAppearances();
        }
        List<Material> toWrite = new ArrayList<Material>();
        for (Material mat : flatten()) {
            // Permanent materials are written only when the model uses them, so a loaded model can
            // still resolve them on a machine whose database lacks them.
            if (!isLocal(mat) && !inUseAppearances.contains(mat))
                continue;
            toWrite.add(mat);
        }
        out.writeObject(toWrite);
    }

    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.readInt(); // version
        // d_materials is transient, so it must be rebuilt before add() records entries into it.
        d_materials = new LinkedIdentityHashMap<Material,Entry>();
        Collection<Material> materials = (Collection<Material>)in.readObject();
        for (Material tex : materials) {
            // add(IPyroObject) marks every deserialized material local, whatever its status was
            // when written.
            add(tex);
        }
    }

    /**
     * Gets the texture subdirectory of the DB directory.
     * Creates the directory if it does not yet exist.
     * @return the texture DB subdirectory, or null if no DB directory is set.
     */
    public File getTexDir() {
        if (d_dbDir == null)
            return null;
        File texDir = new File(d_dbDir, TEX_DIR_NAME);
        if (!texDir.isDirectory()) {
            // A plain file with the texture directory's name is deleted so that mkdir can create
            // the directory.
            if (texDir.exists()) texDir.delete();
            texDir.mkdir();
        }
        return texDir;
    }

    /**
     * Gets filter for material files.
     * @return a filename filter for material files.
     */
    public FilenameFilter getPropFilenameFilter() {
        final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                // Directories whose names end in the info extension are rejected.
                return file.isFile() && fileFilter.accept(file);
            }
        };
    }

    /**
     * Scans the texture directory for material files. 
     */
    public void scan() { scanDir(getTexDir()); }

    private void scanDir(File texDir) {
        System.out.printf("Scanning materials...");
        System.out.flush();
        theTimer timer = new theTimer();
        // Every tracked material is removed without deleting files, so a rescan replaces the
        // permanent set without touching disk.
        removeAll(new ArrayList<Material>(d_materials.keySet()), false);
        File[] matFiles = texDir.listFiles(getPropFilenameFilter());
        // listFiles returns null when the directory is missing or unreadable; the database then
        // stays empty.
        if (matFiles == null)
            return; // Nothing to scan.
        for (File matFile : matFiles) {
            try {
                Material mat = loadDBMat(matFile);
                add(mat, false);
            } catch (IOException e) { e.printStackTrace(); }
        }
        System.out.printf("done (%g sec)%n", timer.curr());
    }

    /**
     * Loads a material from the database.
     * @param infoFile the material file.
     * @return the material from the database.
     * @throws IOException if an I/O error occurs.
     */
    protected Material loadDBMat(File infoFile) throws IOException {
        // Returns null for a missing file, and scanDir then passes that null to add.
        if (!infoFile.exists())
            return null;
        return Material.load(infoFile.getParentFile(), infoFile.getName());
    }

    /**
     * Updates the material file associated with the given material.
     * @param mat the material whose file to update.
     */
    protected void saveDBMat(Material mat) throws IOException {
        File file = getDBPropsFile(mat);
        mat.save(file.getParentFile(), file.getName());
    }

    /**
     * Caches an image appropriately.
     */
    public static IImage cacheImage(IImage img) {
        return img.cacheImage();
    }

    /**
     * Updates the material file associated with the given material.
     * @param tex the material whose file to update.
     * @throws IOException
     */
    public void updateFile(Material tex) throws IOException {
        // Local materials have no database file, so changes to them are never written to disk.
        if (!isPermanent(tex))
            return;
        saveDBMat(tex);
    }

    /**
     * Determines if the given material is local.
     * @param tex the material for which to test.
     * @return true if the given material is local.
     */
    public boolean isLocal(Material tex) {
        Entry entry = d_materials.get(tex);
        return entry != null && entry.local;
    }

    /**
     * Determines if the given material is "permanent" (i.e. not local).
     * @param tex the material for which to test.
     * @return true if the given material is "permanent".
     */
    public boolean isPermanent(Material tex) {
        Entry entry = d_materials.get(tex);
        return entry != null && !entry.local;
    }

    private File getDBPropsFile(Material mat) {
        // The file is named after the material, so renaming a material changes which file this
        // resolves to.
        return getPropsFile(d_dbDir, TEX_DIR_NAME, mat.getName());
    }

    private static File getPropsFile(File dir, String texDir, String matName) {
        dir = new File(dir, texDir);
        return new File(dir, matName+'.'+INFO_EXTN);
    }

    /**
     * Gets the supported file filters.
     */
    public String[] getFileFilters() {
        // Pairs of extension and description, alternating.
        return new String[] {
                "bmp", "Windows Bitmap",
                "gif", "Graphics Interchange Format",
                "jpg", "JPEG File Interchange Format",
                "jpeg", "JPEG File Interchange Format",
                "png", "Portable Network Graphics"
        };
    }

    /**
     * Adds the given material to the DB.
     * @param tex the material to be added.
     * @return true if the material did not already exist in the DB and could be added.
     * @see #add(Material, boolean)
     */
    @Override public boolean add(IPyroObject tex) {
        if (!(tex instanceof Material))
            return false;
        // Materials added through the generic interface are local; permanent ones are added only
        // by scanning or importing.
        return add((Material)tex, true);
    }

    /**
     * Adds the given material to the DB <i>without</i> changing the file system.
     * @param tex the material to be added.
     * @param local if true, the material should be considered "local"
     * @return true if the material did not already exist in the DB and could be added.
     */
    protected boolean add(Material tex, boolean local) {
        // The entry is recorded only when the superclass accepted the material, so a duplicate add
        // keeps its original local flag.
        boolean result = super.add(tex);
        if (result)
            d_materials.put(tex, new Entry(local));
        return result;
    }

    /**
     * Adds the given "local" material to this database. Copies its images
     * to the texture directory, reusing identical existing images, and
     * saves the material file to the database directory.
     * @param mat the material to be added.
     * @return true if successfully imported to DB.
     * @throws Exception if any exception occurs.
     */
    public boolean importToDB(Material mat) throws Exception {
        // Only local materials can be imported; a permanent one returns false without touching
        // disk.
        if (!isLocal(mat)) return false;
        List<IImage> images =  mat.getImages();
        List<IImage> newImages = new ArrayList<IImage>(images.size());
        for (IImage img : images) {
            boolean saveImg = true;
            File srcFile = new File(img.getFilename());
            File dest = new File(getTexDir(), srcFile.getName());
            if (dest.exists()) {
                IImage existingImg = loadImage(dest.getAbsolutePath());
                // An identical image already in the database is reused; a different one with the
                // same name is saved under a numbered name rather than overwritten.
                if (existingImg.makeHashable().equals(img)) {
                    saveImg = false;
                } else {
                    dest = findNewFilename(dest);
                }
            }
            if (saveImg) {
                System.out.print("Copying image to db: \"" + dest.getName() + "\"...");
                int saveOptions = 1;
                if (!img.save(dest.getAbsolutePath(), saveOptions))
                    throw new IOException(String.format(Intl.intl("Could not save image to %s."), dest.getAbsolutePath()));
                System.out.println("done");
            }
            // The image is reloaded from its database path so the material refers to the database
            // copy, not the source file.
            newImages.add(loadImage(dest.getAbsolutePath()));
        }
        mat.setImages(newImages);

        File propsFile = getDBPropsFile(mat);
        if (propsFile.exists()) {
            // A name clash with an existing material file renames the material, e.g. "wood.xml"
            // existing makes it "wood_1".
            propsFile = findNewFilename(propsFile);
            mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
        }
        saveDBMat(mat);
        // Removing and re-adding without file changes flips the entry from local to permanent.
        remove(mat, false);
        add(mat, false);

        return true;
    }

    /**
     * Loads the material image at the given file system path.
     * @param path the path of the image to be loaded.
     * @return the loaded image.
     */
    public static IImage loadImage(String path) {
        return ImageManager.getImage(path, MaterialDB.FS_OPTIONS, 0);
    }

    /**
     * Gets a new test filename for the given file. The new filename will be of the form
     * <tt>mat_<i>N</i>.<i>extn</i></tt> where <i>N</i> is a number, if necessary,
     * and <i>extn</i> is the extension of the given file. If the filename
     * contains a suffix in this format then it is stripped before the identifier is
     * attached. <tt>N</tt> is incremented until the filename does not exist.
     * @param file the file for which to get a new test filename.
     * @return the test filename.
     */
    private static File findNewFilename(File file) {
        File dir = file.getParentFile();
        String [] nameParts = FilenameManager.splitFilename(file.getName());
        // A sepIndex of 0 means the name starts with '_', so no suffix is stripped.
        int sepIndex = nameParts[0].lastIndexOf('_');
        int id = 1;
        if (sepIndex > 0) {
            String idStr = nameParts[0].substring(sepIndex+1);
            try {
                // A numeric suffix is kept and counting resumes there: "mat_3.png" tries
                // "mat_3.png", then "mat_4.png". A non-numeric suffix stays part of the base name.
                id = Integer.parseInt(idStr);
                nameParts[0] = nameParts[0].substring(0, sepIndex);
            } catch (NumberFormatException e) { }
        }
        // The loop exits at once when the given file does not exist, and then returns it
        // unchanged.
        for (String testName; file.exists();
             file = new File(dir, testName)) {
            testName = nameParts[0]+"_"+Integer.toString(id++)+'.'+nameParts[1];
        }
        return file;
    }

    /**
     * Removes the given object from this DB and deletes the material
     * file from the file system.
     * @param obj the object to be removed.
     * @return true if the given object was successfully removed.
     * @see #remove(Material, boolean)
     */
    @Override public boolean remove(IPyroObject obj) {
        if (!(obj instanceof Material))
            return false;
        Material mat = (Material)obj;
        return remove(mat, true);
    }

    /**
     * Removes the given material from this DB.
     * @param tex the material to be removed.
     * @param deleteFiles if true the files associated with the material will be deleted.
     * @return true if the material existed in the DB and could be removed.
     */
    public boolean remove(Material tex, boolean deleteFiles) {
        // Updates are paused so listeners see a single change, and the finally block resumes them
        // even on early return.
        pauseUpdates();
        try {
            if (!super.remove(tex))
                return false;
            Entry entry = d_materials.remove(tex);
            // A material the superclass held but this map did not track is still reported as
            // removed.
            if (entry == null)
                return true;

            // Delete needed files if not local.
            if (!entry.local && deleteFiles) {
                File propsFile = getDBPropsFile(tex);
                List<File> files = new ArrayList<File>();
                files.add(propsFile);
                for (File file : files)
                    file.delete();
            }

            return true;
        } finally {
            resumeUpdates();
        }
    }

    /**
     * Removes the given materials from this database.
     * @param materials the materials to be removed.
     * @param deleteFiles if true the files associated with the materials will be deleted.
     * @see #remove(Material, boolean)
     */
    public void removeAll(Collection<? extends Material> materials, boolean deleteFiles) {
        for (Material tex : materials) {
            remove(tex, deleteFiles);
        }
    }

    /**
     * Resets the database by removing all local materials.
     */
    public void reset() { removeLocal(); }

    /**
     * Represents a DB entry.
     */
    private static class Entry {
        /** True if the associated material is loaded locally. */
        public boolean local;

        /** Constructor. */
        public Entry(boolean local) {
            this.local = local;
        }
    }
}
