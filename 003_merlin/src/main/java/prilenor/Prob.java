/*
 * Parses a problem file into a KB and its Params during construction, picking the parser by file
 * extension, then builds an Engine and an OccTracker over that KB. A load failure leaves the
 * engine null and the status at STATUS_NOSTART, so callers check getStatus and getEngine after
 * constructing. Visualization settings in the Params decide whether native libraries are loaded
 * first.
 */
package prilenor;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccTracker;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import melvotra.util.TeciProps;

/**
 * Load a Problem and create an Engine to run it.
 *
 */
public class Prob extends Thread {

    /**
     * Status codes reported by getStatus; within this class only STATUS_NOSTART is ever assigned.
     */
    public final static int STATUS_PASS = 0;
    public final static int STATUS_FAILINTERVALTEST = 1;
    public final static int STATUS_FAILFINALTEST = 2;
    public final static int STATUS_NOSTART = 3;
    public final static int STATUS_FAILTIME = 4;
    public final static int STATUS_FAILINT = 5;

    private final TeciProps d_prefs;
    private File d_inputFile;
    private String d_expl;
    private int d_status;
    private Engine d_engine;
    private Tweaks.ITweak d_tweaks;
    private OccTracker d_occTracker;

    public Prob(final TeciProps prefs, final String name, final File inputFile, final Tweaks.ITweak tweaks) throws FileNotFoundException {
        super(name);
        d_prefs = prefs;
        d_inputFile = inputFile;
        // Stays -1 unless loading throws, which sets STATUS_NOSTART.
        d_status = -1;
        d_engine = null;
        d_tweaks = tweaks;
        init();
    }

    private void init() throws FileNotFoundException {
        KB kb;

        /*
         * Parse the file and create a KB and Param.
         */

        ParseTxt parser = null;
        String fn = d_inputFile.getName();
        // The extension is the text after the last dot, so "plan.v2.pth" gives "pth". A name with
        // no dot yields the whole name, which matches neither branch, so kb is set to null and no
        // engine is built.
        String fileType = fn.substring(fn.lastIndexOf(".") + 1);

        Param p = null;

        try {
            if (fileType.equals("txt")) {
                /*
                 * create a new KB from a txt file
                 */

                // Prepare to read in the problem file.
                BufferedInputStream istrm = new BufferedInputStream(new FileInputStream(d_inputFile));

                parser = new ParseTxt(istrm, d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks);
                parser.run();
                kb = parser.getKB();
                p = kb.getParams();
            } else if (fileType.equals("pth")) {
                /*
                 * create a new KB from a pth file
                 */
                int options = 1;

                kb = ParsePth.load(d_inputFile.getPath(), d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks, options);

                p = kb.getParams();
                kb.init();
            } else kb = null;
        } catch (Throwable t) {
            System.err.println("error loading: " + d_inputFile);
            if (parser != null) {
                System.err.println("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
            }
            t.printStackTrace();
            d_status = STATUS_NOSTART;
            return; //must return
        }

        assert p != null && kb != null;

        /*
         * Load the native libraries needed for visualization.
         */
        if (p != null && p.show_vis) {
            System.loadLibrary("FreeImage");
            System.loadLibrary("Pathfinder_jni");
        }

        /*
         * Create the desired engine.
         */
        if ((p != null && kb != null)) {
            d_engine = new Engine(d_prefs, kb, p, new TimeAccum());

            d_occTracker = new OccTracker(kb);

            d_engine.pause();
            d_engine.run();
        }
    }

    public int getStatus() { return d_status; }

    public Engine getEngine() { return d_engine; }

    public OccTracker getOccTracker() { return d_occTracker; }
}
