/*
 * Runs one simulation from a text, .pth or single-entry zip model, optionally with a visualization
 * window, and logs a progress line per engine update. The static block registers this class for
 * AWT event-thread exceptions, starts logging and applies the system look and feel. run takes the
 * input from the first argument or from a file chooser that remembers the last path in
 * inferno.props, then builds an Engine through loadEngine. It redirects parameter output when a
 * second argument names a file, then runs the engine and waits for it. The two loadEngine
 * overloads unwrap zip archives and dispatch on the extension to the text parser or ParsePth.
 */
package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import melvotra.gui.Application;
import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;
import melvotra.io.TeciLogging;
import melvotra.util.IPropertySet;
import melvotra.util.TeciProps;

public class TestSim extends Application {
    static {
        // Names this class as the AWT event-thread exception handler, whose handle method is meant
        // to receive those exceptions.
        System.setProperty("sun.awt.exception.handler", TestSim.class.getName());
        TeciLogging.init(Level.INFO);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TestSim(String[] args) {
        super("TestSim", args, 0);
    }

    public static void main(String[] args) throws Throwable {
        TestSim app = new TestSim(args);
        app.run(args);
    }

    /**
     * Prints the trace and ends the process with status 0.
     */
    public void handle(Throwable t) {
        t.printStackTrace();
        System.exit(0);
    }

    private void run(String[] args) throws Throwable {
        SIUS.getInstance();
        EnglishUS.getInstance();
        File inFile = null;
        if (args.length > 0) {
            inFile = new File(args[0]);
        }
        // The chooser is shown when no argument is given or the named file does not exist.
        if (inFile == null || !inFile.exists()) {
            Properties props = new Properties();
            File f = new File("inferno.props");
            if (!f.exists()) {
                // An empty file is created first so the load below does not throw on a first run.
                f.createNewFile();
            }
            props.load(new FileInputStream(f));
            // Despite its key, the stored value is the absolute path of the last chosen file; a
            // missing key gives an empty path.
            File lastFile = new File(props.getProperty("last_dir", ""));
            guiFileChooser chooser = new guiFileChooser();
            chooser.setAllSupportedTypesFilterEnabled(true);
            chooser.addChoosableFileFilter(new ExampleFileFilter("txt", "Inferno files"));
            chooser.addChoosableFileFilter(new ExampleFileFilter("pth", "Pathfinder files"));
            chooser.addChoosableFileFilter(new ExampleFileFilter("zip", "ZIP files"));
            chooser.setSelectedFile(lastFile);
            chooser.selectFirstAppropriateFilter(lastFile);
            // Any result other than 0 (the approve value) means the dialog was cancelled, so run
            // returns without simulating.
            if (chooser.showOpenDialog(null) != 0) {
                return;
            }
            inFile = chooser.getSelectedFile();
            props.setProperty("last_dir", inFile.getAbsolutePath());
            props.store(new FileOutputStream("inferno.props"), "");
        }
        // INFERNO encloses STARTUP, so they are ended in reverse order of beginning.
        TimeAccum ticks = new TimeAccum();
        ticks.begin("INFERNO");
        ticks.begin("STARTUP");
        Engine engine = loadEngine(inFile, ticks);
        KB kb = engine.getKB();
        Param p = kb.getParams();
        if (args.length > 1) {
            // The second argument is resolved against the input's folder, and standard and error
            // output both go to that one stream.
            p.out = new PrintStream(new File(inFile.getParentFile(), args[1]));
            p.err = p.out;
        }
        if (engine.getGLView() != null) {
            engine.getGLView().addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // A finished engine exits immediately; otherwise the user is asked, and
                    // answering no leaves the process running.
                    if (engine.isFinished()) {
                        System.exit(0);
                    }
                    int option = JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?", JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION) {
                        System.exit(0);
                    }
                }
            });
        }
        ticks.end("STARTUP");
        engine.addObserver(new EngineObserver(inFile.getName()));
        engine.run();
        engine.waitUntilFinished(100);
        ticks.end("INFERNO");
        // Without a GL view the process exits here; with one, the window-closed listener decides
        // when to exit.
        if (engine.getGLView() == null) {
            System.exit(0);
        }
    }

    private static Engine loadEngine(File inFile, TimeAccum ticks) throws FileNotFoundException, Throwable {
        // The absolute path guarantees a parent folder even for a bare file name.
        File dir = inFile.getAbsoluteFile().getParentFile();
        // Lower-casing lets "MODEL.ZIP" and "model.zip" take the same branch.
        String ext = FilenameManager.splitFilename(inFile.getName())[1].toLowerCase();
        if (ext.equals("zip")) {
            // A zip archive must hold exactly one model file
            try (ZipFile zfile = new ZipFile(inFile)) {
                // Empty and multi-entry archives are rejected, e.g. three entries give "... but
                // contains 3.".
                if (zfile.size() != 1) {
                    throw new IOException(String.format("Expected \"%s\" to contain exactly one file but contains %d.", inFile.getName(), zfile.size()));
                }
                ZipEntry entry = zfile.entries().nextElement();
                try (InputStream in = zfile.getInputStream(entry);) {
                    // The entry's own name decides the format, while output paths stay relative to
                    // the archive's folder.
                    return loadEngine(dir, entry.getName(), ticks, in);
                }
            }
        } else {
            try (FileInputStream in = new FileInputStream(inFile);) {
                return loadEngine(dir, inFile.getName(), ticks, in);
            }
        }
    }

    /**
     * Reads the model only from stream; the callers' try-with-resources close it after the engine
     * is built.
     */
    private static Engine loadEngine(File dir, String probName, TimeAccum ticks, InputStream stream) throws FileNotFoundException, Throwable {
        String ext = FilenameManager.splitFilename(probName)[1].toLowerCase();
        switch (ext) {
            case "txt":
                KB kb = createKbFromTxt(dir, probName, stream);
                initGraphics(kb.getParams());
                // The text path does not call kb.init here, unlike the pth path.
                return new Engine(loadPrefs(), kb, kb.getParams(), ticks);
            case "pth":
                int options = 1;
                kb = ParsePth.load(stream, dir, probName, null, options);
                // The results name replaces the last extension, e.g. "lobby.pth" gives
                // "lobby.pfr", and it is set before kb.init runs.
                kb.getParams().out_results = probName.substring(0, probName.lastIndexOf('.')) + ".pfr";
                kb.init();
                initGraphics(kb.getParams());
                return new Engine(loadPrefs(), kb, kb.getParams(), ticks);
            default:
                // Any other extension, e.g. "csv", ends loading with an IOException.
                throw new IOException(String.format("Unsupported file type for file: %s", probName));
        }
    }

    private static TeciProps loadPrefs() {
        try {
            // If loading the application preferences throws IOException, empty properties are used
            // instead.
            return MerlinApp.loadAppPreferences();
        } catch (IOException ex) {
            return new TeciProps();
        }
    }

    private static void initGraphics(Param p) {
        if (p.show_vis) {
            // When visualization is on, a slower value of 0 is replaced by 15.
            if (p.slower == 0) {
                p.slower = 15;
            }
            System.loadLibrary("FreeImage");
            try {
                // If the first load fails, jawt is loaded before retrying; a second failure
                // propagates to the caller.
                loadLib("Pathfinder_jni");
            } catch (Throwable t) {
                loadLib("jawt");
                loadLib("Pathfinder_jni");
            }
        }
    }

    private static KB createKbFromTxt(File parent, String name, InputStream is) throws FileNotFoundException {
        SimpleParser sp = new SimpleParser(is, parent, name);
        try {
            // Any parse exception logs the last line number and text read, then ends the process
            // with status 1.
            sp.run();
        } catch (Exception t) {
            LOGGER.severe("parse error [line " + sp.getLastLineN() + "]: " + sp.getLastLine());
            LOGGER.severe(t.getLocalizedMessage());
            t.printStackTrace();
            System.exit(1);
        }
        Param p = sp.getParam();
        String baseName = name;
        // Strips the last extension, e.g. "office.txt" gives "office" for the output names below.
        baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        p.set("out_occ_cumulative", new File(parent, baseName + "_occupants.csv").getPath());
        p.set("out_occ_detailed", new File(parent, baseName + "_occupants_detailed.csv").getPath());
        // The "{id}" marker is kept literally in this path pattern.
        p.set("out_occ_individual", new File(parent, baseName + "_occupant_{id}.csv").getPath());
        p.set("out_occ_params", new File(parent, baseName + "_occupant_params.csv").getPath());
        return sp.getKB();
    }

    @Override
    protected void loadLibraries() {
    }

    @Override
    public boolean isInstallFolder(File folder) {
        // Counts two independent checks; the folder qualifies only when both pass.
        int found = 0;
        if (Stream.of(folder.listFiles()).anyMatch(f -> f.getName().equalsIgnoreCase("PathfinderResults.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
                || f.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe") || f.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe"))) {
            found++;
        }
        if (Stream.of(folder.listFiles()).anyMatch(f -> f.getName().equalsIgnoreCase("lib"))) {
            found++;
        }
        return found == 2;
    }

    /**
     * Logs one line per engine notification, tagged with the input file name.
     */
    private static class EngineObserver implements Observer {

        private final String d_probId;

        public EngineObserver(String probId) {
            d_probId = probId;
        }

        @Override
        public void update(Observable o, Object arg) {
            // Each notification argument is cast to IPropertySet, so a notification whose argument
            // has another type throws ClassCastException here.
            IPropertySet meta = (IPropertySet) arg;
            long ts = meta.get(Engine.META_TIME_TS);
            double t = meta.get(Engine.META_TIME_SIM);
            double tWall = meta.get(Engine.META_TIME_WALL);
            int occs = meta.get(Engine.META_OCCS_REM);
            // Fixed widths keep columns aligned, e.g. a time step of 42 prints as "TS=   42".
            String msg = String.format("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d INPUT=%s%n", ts, t, tWall, occs, d_probId);
            LOGGER.info(msg);
        }
    }
    /**
     * Assigned after the static block runs, which does not use it; it is first used during parsing
     * and engine updates.
     */
    private static Logger LOGGER = Logger.getLogger(TestSim.class.getName());
}
