package melvotra.gui;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Represents a chain of resource directories for locating resources across
 * a single directory that can either be packaged with the application
 * OR potentially packaged as a loose file across multiple OSes.
 */
public class ResourcePaths {
    private final Application d_app;
    private final List<String> d_resourceDirs = new ArrayList<>();
    /**
     * Order matters: directories are searched in the order given, and the first one is the default
     * for files that do not exist.
     */
    public ResourcePaths(Application app, String... dirs) {
        d_app = app;
        d_resourceDirs.addAll(Arrays.asList(dirs));
    }

    /**
     * Returns a full resource path for the given relative file. First
     * if a specific path has been set and the file is found it will be
     * returned. Otherwise the file in the install directory is returned
     * if it exists, else the first specific path will be returned by default
     * (even if the file does not exist).
     *
     * @param relativeFile Relative path/file name to find/return.
     * @return  the full path, never null
     */
    public String get(String relativeFile) {
        String idir = d_app.getInstallDir();
        File root = new File(idir, relativeFile);
        // With no resource directories, the install-dir path comes back even when the file does
        // not exist.
        if (d_resourceDirs.isEmpty()) {
            return root.getAbsolutePath();
        }
        for (String dir : d_resourceDirs) {
            File f = new File(idir, dir);
            f = new File(f, relativeFile);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }
        // Always return something, so at least there is some path to use by default
        if (root.exists()) {
            return root.getAbsolutePath();
        }
        // Neither location has the file, so the first resource directory's path is returned; the
        // caller must handle a missing file.
        return new File(new File(idir, d_resourceDirs.get(0)), relativeFile).getAbsolutePath();
    }

    /**
     * Finds resource files in the source app and any asset folders.
     *
     * @param result the result for each found file in the app
     * @param filter filter to use for finding
     */
    public void find(FilenameFilter filter, final Consumer<File> result) {
        String idir = d_app.getInstallDir();
        // A one-element array, because a lambda cannot assign to a local variable.
        boolean[] found = new boolean[]{false};
        for (String dir : d_resourceDirs) {
            File rdir = new File(idir, dir);
            // listFiles returns null for a directory that is missing or unreadable; such
            // directories are skipped.
            File[] files = rdir.listFiles(filter);
            if (files == null) {
                continue;
            }
            Stream.of(files).forEach(f -> {
                result.accept(f);
                found[0] = true;
            });
        }
        // Fall back to the install directory
        if (!found[0]) {
            // The install directory is searched only when no resource directory produced a match.
            // A null listing here throws.
            Stream.of(new File(idir).listFiles(filter)).forEach(result);
        }
    }

    public void addDir(String dir) {
        // Duplicates are ignored, so the first-added position keeps its search priority.
        if (!d_resourceDirs.contains(dir)) {
            d_resourceDirs.add(dir);
        }
    }

    public void addDirs(String... dirs) {
        for (String dir : dirs) {
            addDir(dir);
        }
    }

    public void removeDir(String dir) {
        d_resourceDirs.remove(dir);
    }

    /**
     * This is the live list; changing it changes the search order.
     */
    public List<String> getDirs() {
        return d_resourceDirs;
    }
}
