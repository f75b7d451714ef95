package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import melvotra.gui.Application;
import melvotra.io.FilenameManager;

/**
 * An agent's representation within a scene. Models are searched for relative to all directories managed by the application.
 */
public class ResourceAvatar implements IAvatar, Serializable {
    static final long serialVersionUID = 1;

    /** Types of avatars. Currently, VEHICLE and OCCUPANT. */
    public enum Type {
        /**
         * Vehicle or prop models.
         */
        VEHICLE("props", "wagon_wheel_silhouette.png", "fbx", "FBX", "obj", "OBJ", "dae", "DAE"),
        /** Occupant models. */
        OCCUPANT("md5", "silhouette.png", "fbx", "FBX", "dae", "DAE");

        String dir;
        File defPreviewImg;
        String[] fileFilters;
        Type (String name, String previewImg, String ... fileFilters) {
            this.dir = name;
            this.fileFilters = fileFilters;
            // Runs during enum initialisation, so the first use of Type resolves and caches the
            // application avatar directory.
            File preview = new File(ResourceAvatar.getAppAvatarDir(), "images");
            preview = new File(preview, previewImg);
            this.defPreviewImg = preview;
        }
    }

    public static Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100,200,BufferedImage.TYPE_INT_ARGB);

    private static synchronized File getAppAvatarDir() {
        if (s_avatarDir == null) {
            String idir = Application.getApp().getInstallDir();
            // Use the first resource path whose models directory contains a model file
            final FileSystem fs = FileSystems.getDefault();
            // A resource path is picked only if its models tree holds at least one .bea file
            // somewhere below it.
            final PathMatcher matcher = fs.getPathMatcher("glob:**.bea");

            for (String libDir: Application.getApp().getResourcePaths().getDirs()) {
                final Path p = fs.getPath(idir, libDir, "models");
                try {
                    // The search follows links and has no depth limit, so a deep tree makes the
                    // first lookup slow.
                    final Optional<Path> model = Files.find(p, Integer.MAX_VALUE, (path, attr) -> matcher.matches(path), FileVisitOption.FOLLOW_LINKS).findAny();
                    if (!model.isPresent()) continue;
                    s_avatarDir = p.toAbsolutePath().toFile();
                    break;
                } catch (NoSuchFileException e) {
                    // no models directory here
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // When no resource path qualifies, the install lib/models folder is used even if it
            // holds no models.
            if (s_avatarDir == null) {
                // Default to the install directory
                s_avatarDir = new File( Application.getApp().getInstallDir(), "lib/models/");
            }
        }
        return s_avatarDir;
    }

    private static File s_avatarDir = null;

    private static synchronized File getUserAvatarDir() {
        if (s_localAvatarDir == null) {
            s_localAvatarDir = new File(
                Application.getApp().getAppDataDir(),"models");
        }
        return s_localAvatarDir;
    }
    private static File s_localAvatarDir = null;

    private static synchronized File getGlobalAvatarDir() {
        if (s_pgmDataAvatarDir == null) {
            s_pgmDataAvatarDir = new File(
                Application.getApp().getProgramDataDir(), "models");
        }
        return s_pgmDataAvatarDir;
    }
    private static File s_pgmDataAvatarDir = null;

    public static List<File> getAvatarDirs(boolean writeOnly, Type type) {
        // The order is the search priority: application models first, then the user folder, then
        // the program data folder. The writeOnly lists leave out the application folder.
        List<File> dirs = new ArrayList<>(writeOnly ?
            Arrays.asList(getUserAvatarDir(), getGlobalAvatarDir()) :
            Arrays.asList(getAppAvatarDir(), getUserAvatarDir(), getGlobalAvatarDir()));

        if (type != null){
            for (int m = 0; m < dirs.size(); ++m)
                dirs.set(m, new File(dirs.get(m), type.dir));
        }
        return dirs;
    }

    /** File path relative to one of several references. */
    public final String path;

    public ResourceAvatar(String path) {
        super();
        // Normalised so that backslash and leading-slash forms of a path compare and resolve as
        // the same relative path.
        path = path.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1, path.length());
        }
        this.path = path;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this ||
            obj instanceof ResourceAvatar &&
            ((ResourceAvatar)obj).getCanonicalFile().equals(getCanonicalFile());
    }

    @Override
    public int hashCode() {
        //avoid conflict with other type's hashcodes
        return 0xe342ab ^ getCanonicalFile().hashCode();
    }

    /**
     * Cached once per instance and never refreshed, so files added later do not change the
     * resolved location. It is transient, so it is recomputed after deserialisation.
     */
    private transient File d_canonicalFile;

    /**
     * Find the first file that exists relative to {@code path} in order of {@code getAvatarDirs()}. If
     * one of them exists, that one is returned. Else, returned the default handle relative to
     * {@code getAppAvatarDir()}.
     *
     * @return A handle for the referenced file object, either existing or at the default location.
     */
    private synchronized File getCanonicalFile() {
        if (d_canonicalFile == null) {
            Supplier<File> get = () -> {
                File firstExisting = null;
                for (File root: getAvatarDirs(false, null)) {
                    File f = new File(root, path);
                    if (f.exists()) {
                        if (firstExisting == null) {
                            firstExisting = f;
                        }
                        try {
                            // Returns the canonical form of the first existing match; if that
                            // fails, the loop tries later roots and keeps the first non-canonical
                            // match to fall back on.
                            return f.getCanonicalFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (firstExisting != null) {
                    return firstExisting;
                }

                // When no root holds the file, this gives a non-existing handle under the
                // application folder.
                return new File(getAppAvatarDir(), path);
            };
            d_canonicalFile = get.get();
        }
        return d_canonicalFile;
    }

    private transient String cachedName;
    @Override
    public synchronized String getName() {
        if (cachedName == null) {
            cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
        }
        return cachedName;
    }

    /**
     * Does nothing. The name is not writable in this class.
     */
    @Override
    public void setName(String name) {
        //ignore
    }

    @Override
    public Image getPreviewImage() {
        File cfile = getCanonicalFile();
        return get3dModelPreviewImage(cfile.getAbsolutePath());
    }

    @Override
    public String toString() {
        return String.format("ResourceAvatar: %s", path);
    }

    private static Map<String,Image> PREVIEW_CACHE = new Hashtable<>();
    private static Image get3dModelPreviewImage(String avatarPath) {
        synchronized(PREVIEW_CACHE) {
            // Failures are cached too, so a missing preview stays EMPTY_PREVIEW_IMAGE until
            // restart. Keys are absolute paths.
            if (!PREVIEW_CACHE.containsKey(avatarPath)) {
                Supplier<Image> get = () -> {
                    try {
                        final File avatarFile = new File(avatarPath);
                        final Image img = ImageIO.read(getPreviewFile(avatarFile));
                        return img != null ? img : EMPTY_PREVIEW_IMAGE;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        return EMPTY_PREVIEW_IMAGE;
                    }
                };
                final Image img = get.get();
                PREVIEW_CACHE.put(avatarPath, img);
            }
            return PREVIEW_CACHE.get(avatarPath);
        }
    }

    /**
     * Get the preview file corresponding to a model.
     * @param avatarFile the model file with geometry.
     * @return A .png-format image file associated with the model.
     */
    private static File getPreviewFile(File avatarFile) {
        return new File(avatarFile.getParentFile(), "preview.png");
    }

    /** Check a directory for a model file that has a preview image. */
    private static ResourceAvatar getValidAvatar(File avatarDir) {
        // A model file must be named after its folder, for example folder bob gives bob/bob.bea,
        // with preview.png beside it.
        final String baseName = new File(avatarDir, avatarDir.getName()).getAbsolutePath();
        Function<File,File> getRootFolder = (f) -> {
            for (File dir: getAvatarDirs(false, null)) {
                if (FilenameManager.isAncestor(dir, f)) {
                    return dir;
                }
            }
            return getAppAvatarDir();
        };
        for (String ext: AVATAR_EXTENSIONS) {
            File f = new File(baseName + ext);
            if (f.exists()) {
                //check that the preview file exists too.
                File previewFile = getPreviewFile(f);
                if (previewFile.exists()) {
                    // Paths are stored relative to the root folder that contains the file, so they
                    // can be resolved again through getAvatarDirs.
                    File rootDir = getRootFolder.apply(f);
                    return new ResourceAvatar(FilenameManager.getRelativeFilename(rootDir,
                        f, false, true));
                }
            }
        }
        return null;
    }

    private static String[] AVATAR_EXTENSIONS = {".bea"};

    /**
     * Find valid resource avatars in the model folders of each of the given directories.
     */
    public static Collection<ResourceAvatar> getValidAvatars(Collection<File> dirs) {
        Collection<ResourceAvatar> validAvatars = new ArrayList<>();
        for (File dir: dirs) {
            validAvatars.addAll(getValidAvatars(dir));
        }
        return validAvatars;
    }

    /**
     * Search a directory for model folders.
     * @param dir The directory containing model folders.
     * @return All valid model folders in {@code dir}.
     */
    public static Collection<ResourceAvatar> getValidAvatars(File dir) {
        try {
            List<File> modelDirs = new ArrayList<>();
            {
                // listFiles returns null for a missing or unreadable directory; that case gives an
                // empty result.
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f: files) {
                        if (f.isDirectory()) {
                            modelDirs.add(f);
                        }
                    }
                }
            }

            Collection<ResourceAvatar> validAvatars = new ArrayList<>();
            for (File modelDir: modelDirs) {
                ResourceAvatar avatar = getValidAvatar(modelDir);
                if (avatar != null) {
                    validAvatars.add(avatar);
                }
            }
            return validAvatars;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }
}
