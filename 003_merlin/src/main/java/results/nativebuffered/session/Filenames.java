/*
 * Builds output paths for movies, live video and screenshots under the callbacks' root directory
 * and root name, and keeps the last committed path for each file type in preferences. The
 * constructor loads each type's stored path. generatePath takes the extension from that stored
 * path when there is one, and from the type's default otherwise; it can append a timestamp and a
 * counter until the name is one no existing file uses. commitPath records a chosen path in memory
 * and in preferences, so later calls and later sessions reuse its extension.
 */
package results.nativebuffered.session;

import java.io.File;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import results.api.FileType;
import results.api.ICallbacks;

import melvotra.io.FilenameManager;
import melvotra.util.TypedProp;

public class Filenames {
    private final ICallbacks d_callbacks;
    private final Map<FileType, String> d_defExtensions = new HashMap<>();
    private final Map<FileType, TypedProp<String>> d_prefKeys = new HashMap<>();
    private final Map<FileType, String> d_prevPaths = new HashMap<>();

    public Filenames(ICallbacks callbacks) {
        d_callbacks = callbacks;
        registerType(FileType.MOVIE, "wmv", "VideoCreate.lastFile");
        registerType(FileType.LIVEVIDEO, "wmv", "VideoCreate.lastLiveFile");
        registerType(FileType.SCREENSHOT, "png", "SSCreate.lastFile");
    }

    private void registerType(FileType type, String ext, String prefKey) {
        d_defExtensions.put(type, ext);
        TypedProp<String> prefProp = new TypedProp<String>(prefKey, "");
        d_prefKeys.put(type, prefProp);
        String lastPath = d_callbacks.getPreferences().get(prefProp);
        // A stored value that is empty or only whitespace counts as no previous path, so
        // generatePath falls back to the default extension.
        if (!lastPath.trim().isEmpty()) d_prevPaths.put(type, lastPath);
    }

    public String generatePath(FileType fileType, boolean unique) {
        File parent;
        String ext;
        String prevName = d_prevPaths.get(fileType);
        if (prevName != null) {
            parent = d_callbacks.getRootDir();
            ext = FilenameManager.splitFilename(prevName)[1];
        } else {
            parent = d_callbacks.getRootDir();
            ext = d_defExtensions.get(fileType);
            if (ext == null) ext = "";
        }
        // The dot is added only for a non-empty extension, so a type with no default and no stored
        // path gets no trailing dot.
        if (!ext.isEmpty()) ext = '.' + ext;
        String baseName = parent.getAbsolutePath()
                + File.separator
                + d_callbacks.getRootName();
        // A non-unique name is returned even if that file exists. For root dir /out, root name run
        // and extension wmv this gives /out/run.wmv.
        if (!unique) return baseName + ext;
        baseName = baseName + ' ' + formatDate(Date.from(Instant.now()));
        String currName = baseName;
        // Tries "run <stamp>.wmv", then "run <stamp> (1).wmv", then "(2)" and so on, and returns
        // the first that does not exist; the loop has no upper bound.
        for (int m = 1; ; m++) {
            File f = new File(currName + ext);
            if (!f.exists()) return f.getAbsolutePath();
            currName = String.format("%s (%s)", baseName, m);
        }
    }

    /**
     * Builds year.month.day - hour.minute.second.millis from a Calendar, adding one because
     * Calendar months start at zero. If formatting throws, it falls back to epoch milliseconds.
     */
    private static String formatDate(Date date) {
        Calendar c = Calendar.getInstance();
        try {
            return String.format(
                    "%d.%02d.%02d - %02d.%02d.%02d.%03d"
                    , c.get(Calendar.YEAR)
                    , c.get(Calendar.MONTH) + 1
                    , c.get(Calendar.DAY_OF_MONTH)
                    , c.get(Calendar.HOUR_OF_DAY)
                    , c.get(Calendar.MINUTE)
                    , c.get(Calendar.SECOND)
                    , c.get(Calendar.MILLISECOND)
            );
        } catch (Throwable t) {
            return Long.toString(c.getTimeInMillis());
        }
    }

    public void commitPath(FileType type, String path) {
        d_prevPaths.put(type, path);
        d_callbacks.getPreferences().set(d_prefKeys.get(type), path);
    }
}
