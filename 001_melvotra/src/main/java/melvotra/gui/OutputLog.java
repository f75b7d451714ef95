package melvotra.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Helper class to manage logging std out and std err to a file.
 *
 */
public class OutputLog {
  /**
   * Returns the platform specific default logging directory, a "log"
   * subfolder of the application's data directory.
   * @param appName  the name of the application
   * @return the platform specific default logging path
   */
  public static String getDefaultLogDir(String appName) {
    try {
      // Any failure, even an Error, falls back to the home directory. That path has no trailing
      // separator and no "log" subfolder.
      return Application.getAppDataDir(appName) + "log" + File.separator;
    } catch (Throwable t) {
    }
    // if all else fails use home dir
    return System.getProperty("user.home");
  }

  /**
   * Non-null means begin succeeded; end() and a second begin() both depend on this field.
   */
  public static File logFile = null;
  public static OutputStream logOut = null;
  /**
   * Captured at class load, so the streams in place before begin() can be restored even after
   * System.out has been replaced.
   */
  public static final PrintStream origStdOut = System.out;
  public static final PrintStream origStdErr = System.err;
  /**
   * Fixed at class load, so every log file created in this run gets the same millisecond number in
   * its name.
   */
  private static long startTime = System.currentTimeMillis();

  /**
   * Returns a handle to the file to which the log data will be written.
   * @return logFile
   */
  public static File createLogFile(String dir, String prefix, String extn) throws IOException {
    String datetime = Long.toString(startTime);
    // The format is prefix, then millis, then extension, e.g. "app_out1700000000000.log".
    String fn = String.format("%s%s%s", prefix, datetime, extn);
    return new File(dir, fn);
  }

  /**
   * Call to begin logging out/err using the given appName
   * to start the filename.
   *
   * @param appName  the appName used to name the log file
   * @return true if successful at creating the log file
   */
  public static synchronized boolean begin(String appName) {
    if (logFile != null) {
      return false; // already begin called
    }

    try {
      String name = String.format("%s_out", appName.toLowerCase());
      // logFile is set before the stream opens, so if opening fails, begin still returns true with
      // a file that was never written.
      logFile = createLogFile(getDefaultLogDir(appName), name, ".log");
      // The mkdirs result is ignored; a directory that cannot be created shows up as an
      // IOException from FileOutputStream.
      logFile.getParentFile().mkdirs();
      logOut = new FileOutputStream(logFile);
      // Both echo streams write to the same logOut, so out and err interleave in one file in the
      // order they are written.
      OutputStream echoStdOut = new FileEchoStream(origStdOut, logOut);
      System.setOut(new PrintStream(echoStdOut));
      OutputStream echoStdErr = new FileEchoStream(origStdErr, logOut);
      System.setErr(new PrintStream(echoStdErr));
      System.out.printf("Logging out/err to \"%s\"%n", logFile.getPath());
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    return logFile != null;
  }

  /**
   * Call when done logging. Restores std out/err to their original streams,
   * closes the log file stream and deletes the log file on disk.
   *
   * @return true if successful at deleting the log file
   */
  public static synchronized boolean end() {
    if (logFile == null) {
      return false; // begin not called
    }
    // Restored before the close, so no further writes reach the closed log stream.
    System.setOut(origStdOut);
    System.setErr(origStdErr);
    try {
      logOut.close();
      logOut = null;
      // The log file is deleted on a normal end; it is kept only when end() is never called.
      logFile.delete();
      logFile = null;
    } catch (Exception ie) {
      ie.printStackTrace();
    }
    return logFile == null;
  }

  /**
   * Tees every byte to the console stream and to the log stream. Only the single-byte write is
   * overridden, and FilterOutputStream routes array writes through it.
   */
  private static class FileEchoStream extends FilterOutputStream {
    private OutputStream d_logOut;

    public FileEchoStream(OutputStream consoleOut, OutputStream logOut) {
      super(consoleOut);
      d_logOut = logOut;
    }

    @Override
    public void flush() throws IOException {
      super.flush();
      d_logOut.flush();
    }

    @Override
    public void write(int i) throws IOException {
      super.write(i);
      d_logOut.write(i);
    }
  }
}
