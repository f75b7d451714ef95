package eltabex.domain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The list of archived FDS results kept with a model. An archive is made by one {@link IMethod}
 * (a plain directory or a zip file placed beside the model file) and recorded by name and
 * creation time. Only the records whose archive still exists on disk are "active".
 */
public class ResultsArchive implements Serializable {
  private static final long serialVersionUID = 1L;

  /** How an archive is made, found and restored. */
  public interface IMethod extends Serializable {
    /**
     * Archives the contents of srcDir as name in dstDir. When keepSrc is false the source files
     * are removed after the archive was made.
     */
    void archive(File srcDir, File dstDir, String name, boolean keepSrc, Object options) throws IOException;

    /** Restores the archive name found in workingDir into outDir; the archive is deleted unless retain. */
    void restore(File workingDir, String name, File outDir, boolean retain) throws IOException;

    /** Whether the archive name exists in dir. */
    boolean exists(File dir, String name);

    /** Deletes the archive name in dir. */
    void delete(File dir, String name) throws IOException;
  }

  /** Options of the compressed method: the zip level 0..9. */
  public static class CompressedOptions {
    public final int compression;

    public CompressedOptions(int compression) {
      this.compression = Math.max(Deflater.NO_COMPRESSION, Math.min(Deflater.BEST_COMPRESSION, compression));
    }
  }

  /** Archives into a sub-directory of the model's directory. */
  public static final class Directory implements IMethod {
    private static final long serialVersionUID = 1L;

    private Directory() {
    }

    private Object readResolve() throws ObjectStreamException {
      return DIRECTORY;
    }

    @Override
    public void archive(File srcDir, File dstDir, String name, boolean keepSrc, Object options) throws IOException {
      Path dst = new File(dstDir, name).toPath();
      if (Files.exists(dst))
        throw new IOException("Archive already exists: " + dst);
      copyTree(srcDir.toPath(), dst);
      if (!keepSrc)
        deleteContents(srcDir.toPath(), dst);
    }

    @Override
    public void restore(File workingDir, String name, File outDir, boolean retain) throws IOException {
      Path src = new File(workingDir, name).toPath();
      if (!Files.isDirectory(src))
        throw new IOException("Archive not found: " + src);
      copyTree(src, outDir.toPath());
      if (!retain)
        deleteTree(src);
    }

    @Override
    public boolean exists(File dir, String name) {
      return dir != null && new File(dir, name).isDirectory();
    }

    @Override
    public void delete(File dir, String name) throws IOException {
      deleteTree(new File(dir, name).toPath());
    }

    @Override
    public String toString() {
      return "Directory";
    }
  }

  /** Archives into a zip file (name.zip) in the model's directory. */
  public static class Compressed implements IMethod {
    private static final long serialVersionUID = 1L;

    private Compressed() {
    }

    protected Object readResolve() throws ObjectStreamException {
      return COMPRESSED;
    }

    /** The zip level to use: that of the options, else the best compression. */
    protected int zipLevel(Object options) {
      return options instanceof CompressedOptions ? ((CompressedOptions) options).compression : Deflater.BEST_COMPRESSION;
    }

    private static File zipFile(File dir, String name) {
      return new File(dir, name + ".zip");
    }

    @Override
    public void archive(File srcDir, File dstDir, String name, boolean keepSrc, Object options) throws IOException {
      File zip = zipFile(dstDir, name);
      if (zip.exists())
        throw new IOException("Archive already exists: " + zip);
      int level = zipLevel(options);
      Path root = srcDir.toPath();
      boolean ok = false;
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
        out.setLevel(level);
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            if (!dir.equals(root)) {
              out.putNextEntry(new ZipEntry(entryName(root, dir) + "/"));
              out.closeEntry();
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // the zip itself, when it is made in the results folder
            if (isSame(file, zip.toPath()))
              return FileVisitResult.CONTINUE;
            out.putNextEntry(new ZipEntry(entryName(root, file)));
            Files.copy(file, out);
            out.closeEntry();
            return FileVisitResult.CONTINUE;
          }
        });
        ok = true;
      } finally {
        if (!ok)
          zip.delete();
      }
      if (!keepSrc)
        deleteContents(root, zip.toPath());
    }

    @Override
    public void restore(File workingDir, String name, File outDir, boolean retain) throws IOException {
      File zip = zipFile(workingDir, name);
      if (!zip.isFile())
        throw new IOException("Archive not found: " + zip);
      Path out = outDir.toPath().toAbsolutePath().normalize();
      Files.createDirectories(out);
      try (InputStream fin = Files.newInputStream(zip.toPath()); ZipInputStream in = new ZipInputStream(fin)) {
        for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
          Path p = out.resolve(e.getName()).normalize();
          if (!p.startsWith(out))
            throw new IOException("Bad archive entry: " + e.getName());
          if (e.isDirectory()) {
            Files.createDirectories(p);
          } else {
            Files.createDirectories(p.getParent());
            try (OutputStream os = Files.newOutputStream(p)) {
              in.transferTo(os);
            }
          }
        }
      }
      if (!retain)
        Files.delete(zip.toPath());
    }

    @Override
    public boolean exists(File dir, String name) {
      return dir != null && zipFile(dir, name).isFile();
    }

    @Override
    public void delete(File dir, String name) throws IOException {
      Files.deleteIfExists(zipFile(dir, name).toPath());
    }

    @Override
    public String toString() {
      return "Compressed";
    }
  }

  /** Archives into a zip file without compression (kept for archives made by older versions). */
  public static final class Uncompressed extends Compressed {
    private static final long serialVersionUID = 1L;

    private Uncompressed() {
    }

    @Override
    protected Object readResolve() throws ObjectStreamException {
      return UNCOMPRESSED;
    }

    @Override
    protected int zipLevel(Object options) {
      return Deflater.NO_COMPRESSION;
    }

    @Override
    public String toString() {
      return "Uncompressed";
    }
  }

  public static final IMethod DIRECTORY = new Directory();
  public static final IMethod UNCOMPRESSED = new Uncompressed();
  public static final IMethod COMPRESSED = new Compressed();
  public static final List<IMethod> ALL_METHODS = Collections.unmodifiableList(List.of(DIRECTORY, COMPRESSED));

  /** One archive: its name, the method that made it and the creation time in epoch milliseconds. */
  public static class Record implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String name;
    public final IMethod method;
    public final long dateCreated;

    public Record(String name, IMethod method, long dateCreated) {
      this.name = name;
      this.method = method;
      this.dateCreated = dateCreated;
    }

    public Record(String name, IMethod method, java.util.Date dateCreated) {
      this(name, method, dateCreated == null ? 0L : dateCreated.getTime());
    }

    public boolean exists(File dir) {
      return method.exists(dir, name);
    }

    @Override
    public String toString() {
      return name;
    }
  }

  private final List<Record> d_allRecords = new ArrayList<>();

  public List<Record> getAllRecords() {
    return Collections.unmodifiableList(d_allRecords);
  }

  /** Adds rec, replacing an older record of the same name and method. */
  public void addArchive(Record rec) {
    d_allRecords.removeIf(r -> r.name.equals(rec.name) && r.method == rec.method);
    d_allRecords.add(rec);
  }

  /** The records whose archive still exists in dir, oldest first. */
  public List<Record> getActiveArchives(File dir) {
    List<Record> out = new ArrayList<>();
    for (Record r : d_allRecords)
      if (r.exists(dir))
        out.add(r);
    return out;
  }

  // --- file helpers

  private static String entryName(Path root, Path p) {
    return root.relativize(p).toString().replace(File.separatorChar, '/');
  }

  private static void copyTree(Path src, Path dst) throws IOException {
    Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        Path target = dst.resolve(src.relativize(dir).toString());
        // never copy the destination into itself
        if (dir.toAbsolutePath().normalize().equals(dst.toAbsolutePath().normalize()) && !dir.equals(src))
          return FileVisitResult.SKIP_SUBTREE;
        Files.createDirectories(target);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.copy(file, dst.resolve(src.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Deletes the folder's contents but the archive just made and the model (.psm), and the earlier
   * archives (folders and .zip files), which are there when the results folder is the model's own
   * folder.
   */
  private static void deleteContents(Path dir, Path archive) throws IOException {
    boolean modelFolder = isSame(dir, archive.getParent());
    try (var s = Files.list(dir)) {
      for (Path p : (Iterable<Path>) s::iterator)
        if (!isSame(p, archive) && !p.getFileName().toString().toLowerCase().endsWith(".psm")
            && !(modelFolder && (Files.isDirectory(p) || p.getFileName().toString().toLowerCase().endsWith(".zip"))))
          deleteTree(p);
    }
  }

  private static boolean isSame(Path a, Path b) {
    return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
  }

  private static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p))
      return;
    Files.walkFileTree(p, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path d, IOException exc) throws IOException {
        Files.delete(d);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
