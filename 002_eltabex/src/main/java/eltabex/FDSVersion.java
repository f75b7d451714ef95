/*
 * Holds an FDS version as major, minor, maintenance and release candidate numbers, orders versions
 * field by field, and parses them from text. detectCompability starts the given executable, and
 * two TextMonitor threads read its stderr and stdout, passing each line to parse until one
 * succeeds. Both threads write into a one-element array shared with the caller, which waits for
 * the process and joins both threads before reading it. If nothing parsed, the caller rethrows an
 * exception caught by a monitor or raises its own IOException.
 */
package eltabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.gui.MpiUtil;

/**
 * Immutable representation of FDS version.
 */
public class FDSVersion implements Comparable<FDSVersion> {
    /**
     * Every line read from the executable's output is logged here at INFO level.
     */
    private final static Logger LOGGER = Logger.getLogger(FDSVersion.class.getName());

    /**
     * Each group captures one digit and the unescaped dots match any single character, so
     * "Revision : FDS6.7.4" yields 6, 7 and 4.
     */
    private final static Pattern PATTERN_V6_7 = Pattern.compile("Revision\\s+:\\s+FDS([0-9]).([0-9]).([0-9])");
    /**
     * Needs the exact leading space and run of spaces before the colon, and also captures single
     * digits.
     */
    private final static Pattern PATTERN_V612 = Pattern.compile(" Version          : FDS ([0-9]).([0-9]).([0-9])");

    /**
     * Reference versions for comparison; rc 0 sorts before any release candidate of the same
     * numbers, so V6_0_0 compares less than V6_0_0_3.
     */
    public final static FDSVersion V5_0_0 = new FDSVersion(5, 0, 0, 0);
    public final static FDSVersion V5_5_0 = new FDSVersion(5, 5, 0, 0);
    public final static FDSVersion V5_5_2 = new FDSVersion(5, 5, 2, 0);
    public final static FDSVersion V5_5_3 = new FDSVersion(5, 5, 3, 0);
    public final static FDSVersion V6_0_0_3 = new FDSVersion(6, 0, 0, 3);
    public final static FDSVersion V6_0_0 = new FDSVersion(6, 0, 0, 0);
    public final static FDSVersion V6_0_1 = new FDSVersion(6, 0, 1, 0);
    public final static FDSVersion V6_1_0 = new FDSVersion(6, 1, 0, 0);
    public final static FDSVersion V6_1_1 = new FDSVersion(6, 1, 1, 0);
    public final static FDSVersion V6_1_2 = new FDSVersion(6, 1, 2, 0);
    public final static FDSVersion V6_2_0 = new FDSVersion(6, 2, 0, 0);
    public final static FDSVersion V6_3_0 = new FDSVersion(6, 3, 0, 0);
    public final static FDSVersion V6_3_1 = new FDSVersion(6, 3, 1, 0);
    public final static FDSVersion V6_3_2 = new FDSVersion(6, 3, 2, 0);
    public final static FDSVersion V6_4_0 = new FDSVersion(6, 4, 0, 0);
    public final static FDSVersion V6_5_1 = new FDSVersion(6, 5, 1, 0);
    public final static FDSVersion V6_5_3 = new FDSVersion(6, 5, 3, 0);
    public final static FDSVersion V6_6_0 = new FDSVersion(6, 6, 0, 0);
    public final static FDSVersion V6_7_0 = new FDSVersion(6, 7, 0, 0);
    public final static FDSVersion V6_7_1 = new FDSVersion(6, 7, 1, 0);
    public final static FDSVersion V6_7_3 = new FDSVersion(6, 7, 3, 0);
    public final static FDSVersion V6_7_4 = new FDSVersion(6, 7, 4, 0);

    /**
     * Wraps Version.FDS_DESIGN with Arrays.asList, so the returned list is fixed-size.
     */
    public static Collection<FDSVersion> getSupported() {
        return Arrays.asList(Version.FDS_DESIGN);
    }

    /**
     * Set once by the constructor without range checks; an rc of 0 prints with no RC suffix.
     */
    public final int major, minor, maintenance, rc;

    public FDSVersion(int major, int minor, int maintenance, int rc) {
        this.major = major;
        this.minor = minor;
        this.maintenance = maintenance;
        this.rc = rc;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof FDSVersion))
            return false;

        FDSVersion fv = (FDSVersion) obj;
        // Equal only when all four numbers match, the same fields compareTo uses, so equals agrees
        // with compareTo returning 0.
        return fv.major == this.major && fv.minor == this.minor && fv.maintenance == this.maintenance && fv.rc == this.rc;
    }

    /**
     * Compares by major, minor, maintenance and then release candidate number.
     */
    @Override
    public int compareTo(FDSVersion o) {
        // The difference of the first unequal field gives the sign; for 6.7.1 against 6.7.3 the
        // result is 1 - 3 = -2.
        if(this.major == o.major) {
            if(this.minor == o.minor) {
                if(this.maintenance == o.maintenance)
                    return this.rc - o.rc;
                return this.maintenance - o.maintenance;
            }
            return this.minor - o.minor;
        }
        return this.major - o.major;
    }

    public static FDSVersion parse(String str) throws ParseException {
        // Formats are tried in order: a "Revision : FDS" line, a " Version : FDS" line, then a
        // line starting with "Version:" read up to a semicolon; rc is 0 for the first two.
        Matcher m67 = PATTERN_V6_7.matcher(str);
        if(m67.find()) {
            String major = m67.group(1);
            String minor = m67.group(2);
            String maint = m67.group(3);
            int imajor = Integer.parseInt(major);
            int iminor = Integer.parseInt(minor);
            int imaint = Integer.parseInt(maint);
            return new FDSVersion(imajor, iminor, imaint, 0);
        } else {
            Matcher m612 = PATTERN_V612.matcher(str);
            if(m612.find()) {
                String major = m612.group(1);
                String minor = m612.group(2);
                String maint = m612.group(3);
                int imajor = Integer.parseInt(major);
                int iminor = Integer.parseInt(minor);
                int imaint = Integer.parseInt(maint);
                return new FDSVersion(imajor, iminor, imaint, 0);
            } else if(str.startsWith("Version:")) {
                // Without a ';' indexOf returns -1 and substring throws
                // StringIndexOutOfBoundsException rather than ParseException.
                int sepchar = str.indexOf(';');
                String verstr = str.substring("Version: ".length(), sepchar).trim().toLowerCase();
                verstr = verstr.replace("fds", "");
                boolean versionIsReleaseCandidate = verstr.contains("release candidate");
                if(versionIsReleaseCandidate)
                    verstr = verstr.replace("release candidate", "");
                // Example: "Version: FDS 6.0.0 Release Candidate 3; ..." lowercases to "fds 6.0.0
                // release candidate 3", loses "fds" and the phrase, and splits into 6, 0, 0, 3.
                StringTokenizer strtok = new StringTokenizer(verstr, " ,.;");
                Deque<String> vernums = new ArrayDeque<>();
                while(strtok.hasMoreTokens())
                    vernums.add(strtok.nextToken());

                int major = 0;
                int minor = 0;
                int maint = 0;
                int rc = 0;

                // Major comes from the first token and, for a release candidate, rc from the last,
                // before minor and maintenance are taken; the example gives 6, rc 3, then 0 and 0,
                // equal to V6_0_0_3. An empty token list throws NoSuchElementException, and a
                // non-numeric token throws NumberFormatException.
                major = Integer.parseInt(vernums.removeFirst());
                if(versionIsReleaseCandidate)
                    rc = Integer.parseInt(vernums.removeLast());

                if(!vernums.isEmpty()) {
                    minor = Integer.parseInt(vernums.removeFirst());
                }
                if(!vernums.isEmpty()) {
                    maint = Integer.parseInt(vernums.removeFirst());
                }

                return new FDSVersion(major, minor, maint, rc);
            }
        }
        throw new ParseException(Intl.intl("Could not parse FDS version."), 0);
    }

    @Override
    public String toString() {
        // Zero minor and maintenance are dropped only for release candidates: (6,7,4,0) prints
        // "Version 6.7.4", (6,0,0,3) prints "Version 6 RC3", and (6,1,0,2) prints "Version 6.1
        // RC2".
        if(rc == 0)
            return String.format("Version %d.%d.%d", major, minor, maintenance);
        else if(minor == 0 && maintenance == 0)
            return String.format("Version %d RC%d", major, rc);
        else if(maintenance == 0)
            return String.format("Version %d.%d RC%d", major, minor, rc);
        return String.format("Version %d.%d.%d RC%d", major, minor, maintenance, rc);
    }

    /**
     * Detect version compatibility of given fds executable.  Warning: this is a blocking call.
     *
     * @param exeLoc executable
     * @return version number
     * @throws Exception
     */
    public static FDSVersion detectCompability(File exeLoc) throws Exception {
        if(!exeLoc.exists())
            throw new IOException(String.format(Intl.intl("File not found: %s"), exeLoc.getAbsolutePath()));

        ProcessBuilder pb = new ProcessBuilder(exeLoc.getPath());

        // The executable runs with no arguments; MPI variables are scrubbed from its environment
        // before PATH is replaced with the folder holding mpiexec plus the WINDIR and
        // WINDIR\system32 directories.
        MpiUtil.scrubEnvMpi(pb.environment());
        // Set path for mpiexec.
        File mpiFolder = new File(PyroPrefs.getMPIExecLocation()).getParentFile();
        pb.environment().put("PATH", MpiUtil.buildEnvPath("", mpiFolder.getPath(), System.getenv("WINDIR"), System.getenv("WINDIR")+"\\system32"));


        Process p = pb.start();
        // One-element array used as a mutable slot shared by both monitor threads and read here
        // after they are joined.
        FDSVersion[] result = new FDSVersion[] {null};
        // Reading stderr and stdout on separate threads keeps either pipe from filling and
        // stalling the child while the other is drained.
        TextMonitor errMonitor = new TextMonitor(result, p.getErrorStream());
        TextMonitor inMonitor = new TextMonitor(result, p.getInputStream());
        errMonitor.start();
        inMonitor.start();

        // Wait for it to terminate, and for the monitors to read all of its output.
        p.waitFor();
        errMonitor.join();
        inMonitor.join();
        // An exception from the stderr monitor takes precedence over one from the stdout monitor;
        // with neither, a generic IOException names the executable.
        if(result[0] == null) {
            if(errMonitor.d_caughtException != null) {
                throw errMonitor.d_caughtException;
            } else if(inMonitor.d_caughtException != null) {
                throw inMonitor.d_caughtException;
            }
            throw new IOException(String.format(Intl.intl("Could not determine FDS version from executable: %n%s."),
                    exeLoc.getAbsoluteFile()));
        }
        return result[0];
    }

    private static class TextMonitor extends Thread {
        private final FDSVersion[] d_result;
        private final InputStream d_stream;
        /**
         * Written by this thread and read by detectCompability only after join, which makes the
         * write visible to the caller.
         */
        private IOException d_caughtException;

        public TextMonitor(FDSVersion[] result, InputStream stream) {
            d_result = result;
            d_stream = stream;
        }

        @Override
        public void run() {
            StringBuilder attempts = new StringBuilder();
            try {
                InputStreamReader inputReader = new InputStreamReader(d_stream);
                BufferedReader reader = new BufferedReader(inputReader);
                String line;
                while((line = reader.readLine()) != null) {
                    LOGGER.info(line);
                    // Once a version is found, the loop keeps reading without parsing so the
                    // process can still write its remaining output.
                    if(d_result[0] != null)
                        continue;
                    try {
                        FDSVersion comp = FDSVersion.parse(line);
                        d_result[0] = comp;
                    } catch(Exception e) {
                        if(line != null && line.trim().length() != 0)
                            attempts.append(String.format("%s: %s (%s)%n", e.getClass().getName(), e.getMessage(), line));
                    }
                }
                // At end of stream with the shared slot still empty, this IOException goes to the
                // catch below, which prints the recorded failed attempts or, if there are none,
                // the exception itself, and stores it for the caller.
                if(d_result[0] == null)
                    throw new IOException("Unable to detect version.");
            } catch(IOException e) {
                if(attempts.length() == 0) {
                    System.err.printf("%s: %s%n", e.getClass().getName(), e.getMessage());
                } else {
                    System.err.println(attempts.toString());
                }
                d_caughtException = e;
            } finally {
                // Wakes any thread waiting on the shared array's monitor whether or not the read
                // succeeded; any exception from notify is ignored.
                synchronized(d_result) {
                    try { d_result.notify(); } catch(Exception e) {}
                }
            }
        }
    }
}
