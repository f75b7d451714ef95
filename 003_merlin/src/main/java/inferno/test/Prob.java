package inferno.test;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import merlin.MerlinApp;

import melvotra.io.FilenameManager;
import melvotra.util.TeciProps;
import melvotra.util.theUtil;

public class Prob implements Runnable {
	// run and pass
	public static final int STATUS_PASS = 0;
	// run, but failed an interval test
	public static final int STATUS_FAILINTERVALTEST = 1;
	// run, but failed a final test
	public static final int STATUS_FAILFINALTEST = 2;
	// failed to load or run
	public static final int STATUS_NOSTART = 3;
	// exceeded the run time limit
	public static final int STATUS_FAIL_RUNTIME = 4;
	// encountered error while running
	public static final int STATUS_FAILINT = 5;
	// exceeded the max sim time
	public static final int STATUS_FAIL_SIMTIME = 6;

    private static final Logger LOGGER = Logger.getLogger(Prob.class.getName());

	// test name
	private final String d_name;

	private TeciProps d_prefs;

	// filename of test in probs/inputfiles/ directory
	private String d_inputFile;

	// explanation of status above
	private String d_expl;

	// seconds until we quit
	private long d_timeLimit;

	// status of test (from STATUS_* list above)
	private int d_status;

	private IIntervalTest d_lastIntervalTest;
	private IFinalTest d_lastFinalTest;

	// full real time elapsed in running the sim
	private long d_runTime;

    // full simulated time of the run
    private double d_simTime;

	private Tweaks.ITweak d_tweaks;

	private IIntervalTest[] d_intervalTests;
	private IFinalTest[] d_finalTests;

	public Prob(String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
		this(getNameFromFile(inputFile), inputFile, timeLimitSeconds, tweaks);
	}

	public Prob(String name, String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
		d_name = getName(name, tweaks);
        try {
            d_prefs = MerlinApp.loadAppPreferences();
        } catch(IOException e) {
            LOGGER.log(Level.INFO, "Application preferences not found, using defaults.");
            d_prefs = new TeciProps();
        }
		d_inputFile = inputFile;
		d_timeLimit = timeLimitSeconds;
		d_status = -1;
		d_lastIntervalTest = null;
		d_lastFinalTest = null;

		d_intervalTests = new IIntervalTest[0];
		d_finalTests = new IFinalTest[0];

		d_tweaks = tweaks;
		setExpl("");
	}

	public String getName() {
		return d_name;
	}
	private static String getNameFromFile(String inputFile) {
		return FilenameManager.splitFilename(inputFile)[0];
	}
	private static String getName(String name, Tweaks.ITweak tweaks) {
		// A space-terminated name is joined directly to the tweak text; any other name gets an
		// underscore separator.
		if(!name.endsWith(" "))
			name += "_";
		return name + tweaks.toString();
	}

    public void setPrefs(TeciProps prefs) {
        d_prefs = prefs;
    }

	public int getStatus() {
		return d_status;
	}

	private IIntervalTest getLastIntervalTest() {
		return d_lastIntervalTest;
	}

	private IFinalTest getLastFinalTest() {
		return d_lastFinalTest;
	}

	public Prob setIntervalTests(IIntervalTest... tests) {
        d_intervalTests = tests;
        return this;
	}

	public Prob setFinalTests(IFinalTest... tests) {
		d_finalTests = tests;
        return this;
	}

	@Override
	public void run() {
		boolean uncaughtExceptionHandlerSet = false;
		// The default handler is process-wide, so it is installed only when none exists and
		// removed in finally; with several Prob runs in parallel, any of them may record an
		// exception thrown on a thread started by another test.
		final Throwable[] caughtException = new Throwable[] {null}; // holder so the handler lambda can report back
		if(Thread.getDefaultUncaughtExceptionHandler() == null) {
			uncaughtExceptionHandlerSet = true;
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				synchronized(caughtException) {
					// Only the first uncaught exception is kept; later ones are dropped so the
					// loop rethrows the original cause.
					if(caughtException[0] == null) {
						caughtException[0] = e;
					}
				} //synchronized
			}); //lambda
		}
		try {
			LOGGER.info(String.format("running %s", d_name));

			runImpl(caughtException);

		} catch(Throwable e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			d_status = Prob.STATUS_FAILINT;
			setExpl(String.format("exception thrown - %s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()));

		} finally {
			if(uncaughtExceptionHandlerSet) {
				Thread.setDefaultUncaughtExceptionHandler(null);
			}
			// Runs after the catch has set STATUS_FAILINT, so the prefix "[Test interrupted]" is
			// added to the exception text set there.
			updateExplanation();

			// print out status of the test
			printStatus();

			// release test references
			cleanup();

		} //try..finally
	}

	private void printStatus() {
		String testStatus = (d_status == Prob.STATUS_PASS) ? "SUCCESS" : "FAILURE";
		LOGGER.log(Level.INFO, String.format("%s -- %s", testStatus, getName()));
		if(d_status != Prob.STATUS_PASS) {
			LOGGER.log(Level.INFO, String.format("\t%s", getExpl()));
		}
	}

	private void updateExplanation() {
		switch(getStatus()) {
			case STATUS_PASS: // no explanation, just pass
				setExpl("");
				break;
			case STATUS_FAILINTERVALTEST: // explanation from interval test (must not be null)
				// Relies on runIntervalTests having stored the failing test in d_lastIntervalTest
				// before setting this status; a null here would throw inside finally.
				setExpl(getLastIntervalTest().explain());
				break;
			case STATUS_FAILFINALTEST: // explanation from final test (must not be null)
				setExpl(getLastFinalTest().explain());
				break;
			case STATUS_NOSTART: // could not load or execute
				setExpl("[Unable to start test] " + getExpl());
				break;
			case STATUS_FAIL_RUNTIME: // met or exceeded time limit
				setExpl("Run time exceeded");
				break;
			case STATUS_FAILINT: // interrupted or otherwise killed
				setExpl("[Test interrupted] " + getExpl());
				break;
			case STATUS_FAIL_SIMTIME: // test did not end before max sim time
				setExpl("Sim time exceeded");
				break;
			default:
				setExpl("Unknown error");
		}
	}

	private void cleanup() {
		d_intervalTests = new IIntervalTest[0];
		// Only d_lastFinalTest is cleared here, twice; d_lastIntervalTest keeps its reference
		// after cleanup.
		d_lastFinalTest = null;
		d_finalTests = new IFinalTest[0];
		d_lastFinalTest = null;
	}

	private URL getInputFileURL() {
		// The environment variable, not a system property, selects the source; empty falls back to
		// the classpath folder and then to d_inputFile as a plain path.
		String srcProp = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
		if(srcProp.isEmpty()) {
			String dirname = "probs/inputfiles/";
			URL urlInputFile = getClass().getResource(dirname + d_inputFile);
			if (urlInputFile == null) {
				// in case there is a full path in d_inputFile just try it directly.
				try {
					// Converting a File to a URL does not check that it exists, so a missing file
					// surfaces later when the stream is opened.
					urlInputFile = new File(d_inputFile).toURI().toURL();
				} catch(Exception e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
					throw new RuntimeException(new FileNotFoundException(dirname + d_inputFile));
				}
			}
			return urlInputFile;
		}

		// else:
		File srcDir = EnvUtil.getDir(TestPrefs.SOURCE_DIR);
		File inputFile = new File(srcDir, d_inputFile);
		try {
			return inputFile.toURI().toURL();
		} catch (Exception e) {
			throw new RuntimeException(new FileNotFoundException(inputFile.getAbsolutePath()));
		}
	}

	/**
	 * Run one test, updating the d_status. A caller from another thread or process should
	 * use run() rather than runImpl()
	 *
	 */
	private void runImpl(final Throwable[] caughtException) throws Throwable {

		// Load the input file. (throws)
		URL urlInputFile = getInputFileURL();
		final KB kb;
		try {
			kb = loadKB(urlInputFile, d_tweaks, d_name);
		} catch(Throwable t) {
			LOGGER.log(Level.SEVERE, "error loading: " + d_inputFile);
			LOGGER.log(Level.SEVERE, t.toString(), t);
			d_status = Prob.STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + t.getMessage());
			return;
		}
        Param p = kb.getParams();

		// load libraries if showing visualization.
        if(p.show_vis) {
        	System.loadLibrary("FreeImage");
        	System.loadLibrary("Pathfinder_jni");
        }

		// create the engine
		final Engine e;
		try {
            e = new Engine(d_prefs, kb, p, new TimeAccum());
		}
		catch (FileNotFoundException fnf) {
			LOGGER.log(Level.SEVERE, fnf.toString(), fnf);
			d_status = Prob.STATUS_NOSTART;
			setExpl("error loading " + d_inputFile + " - " + fnf.getClass().getName() + ": " + fnf.getMessage());
			return;
		}

		// run interval tests periodically; a failure cancels the engine
		final boolean[] intervalTestFail = new boolean[] {false};  // holder so the callback can report back
		// Interval tests are evaluated every 0.1 sim-time units by the engine's callback, while
		// the engine runs; a failure cancels it and the wait loop below then ends because the
		// engine reports finished.
		e.setTimedCallback(0.1, new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					// The check and cancel share a lock on this anonymous Runnable, so two
					// callback invocations cannot both evaluate tests at once; the lock is not
					// shared with runImpl's later synchronized(this), which locks the Prob.
					if(!e.isFinished() && !runIntervalTests(kb, d_intervalTests)) {
						e.cancel();
						intervalTestFail[0] = true;
					}
				}
			}
		});
		e.run();

		// Simulate the KB, until it completes or time limit reached:
		long tStart = System.currentTimeMillis();
		// Wall-clock limit in milliseconds; for example a 600 second limit gives tMax = tStart +
		// 600000.
		long tMax = tStart + d_timeLimit*1000;
		while(!e.isFinished() && System.currentTimeMillis() < tMax) {
			synchronized(caughtException) {
				if(caughtException[0] != null) {
					e.cancel();
					// Rethrowing here makes run() record STATUS_FAILINT with this exception's
					// message.
					throw caughtException[0];
				}
			}

			try {
                Thread.sleep(100);
            } catch(InterruptedException interrupted) {
                LOGGER.log(Level.SEVERE, interrupted.toString(), interrupted);
            }
		} //simulation loop

		//check if a caught exception was thrown in the execution of the engine
		e.throwCaughtExceptionIfPresent();

		// if an interval test failed, exit early, we already know the status
		synchronized(this) {
			if(intervalTestFail[0]) {
				return;
			}
		}

		// Measured only when no interval test failed, so a failing test keeps d_runTime at 0.
		d_runTime = System.currentTimeMillis() - tStart;

		// done running, check results
		if(e.isFinished() &&
		   ( theUtil.le(kb.getCurrentSimTime(), kb.getParams().max_time, 1e-6 + kb.getParams().dt_init) ||
			kb.getParams().max_time == 0.)) { // finished within the sim time limit
            d_simTime = kb.getCurrentSimTime();

			// run final tests
			if(runIntervalTests(kb, d_intervalTests) && runFinalTests(kb, d_finalTests)) {
				d_status = Prob.STATUS_PASS;
			}
			// else status should have been set by failed final test call.

		} else if(kb.getCurrentSimTime() < kb.getParams().max_time) { // time limit reached before sim time finished
			e.cancel();
			d_status = Prob.STATUS_FAIL_RUNTIME;

		} else { // simulation time limit reached
			e.cancel();
			d_status = Prob.STATUS_FAIL_SIMTIME;
		}
	}

	private static KB loadKB(URL urlInputFile, Tweaks.ITweak tweaks, String outName) throws Throwable {
		LOGGER.fine(String.format("loadKB() urlInputFile=%s tweaks=%s outName=%s", urlInputFile, tweaks, outName));
		String[] splits = FilenameManager.splitFilename(urlInputFile.getFile());
		String fileType = splits[1].trim();

		// unzip and parse:
		if(fileType.equals("zip")) {
			ZipFile zfile = new ZipFile(Paths.get(urlInputFile.toURI()).toFile());
			try {
				// A zip must hold exactly one entry; that entry's name, not the zip's, decides
				// whether it is parsed as pth or txt.
				if(zfile.size() ==1) {
					ZipEntry entry = zfile.entries().nextElement();
					try(InputStream in = zfile.getInputStream(entry)) {
						return loadKB(in, urlInputFile, entry.getName(), outName, tweaks);
					} //try (in)
				} else {
					throw new IOException(String.format("Expected \"%s\" to have exactly one entry; found %d entries.", urlInputFile.toString(), zfile.size()));
				} //if size==1
			} finally {
				zfile.close();
			} // try (zfile)

		} else {
			try(InputStream in = urlInputFile.openStream()) {
				return loadKB(in, urlInputFile, urlInputFile.getPath(), outName, tweaks);
			}// try (in)
		}
	}

	/**
	 * Returns null for any extension other than pth or txt, which runImpl then dereferences and
	 * reports as a start failure.
	 */
	private static KB loadKB(final InputStream inStream, URL urlInputFile, String inName, String outName, Tweaks.ITweak tweaks) throws Throwable {
		String[] splits = FilenameManager.splitFilename(inName);
		String fileType = splits[1].trim();

		KB kb;
		switch(fileType) {
			case "pth":
			final File outDir;
			{
				File outDir0 = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
				String resultsName = "results";
				if(EnvUtil.get(TestPrefs.STORE_INCLUDE_VERSION)) {
					resultsName = "2020.4.0902";
				}
				outDir0 = new File(outDir0, resultsName);
				outDir = outDir0;
				Path path = Paths.get(urlInputFile.toURI());

				if(EnvUtil.get(TestPrefs.COPY_INPUT_FILE)) {
					File parentDir = new File(outDir, outName).getParentFile();
					if(parentDir != null) {
						parentDir.mkdirs();

						try {
							Path srcPath = path;
							Path dstPath = parentDir.toPath().resolve(srcPath.getFileName());
							Files.copy(srcPath, dstPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
						} catch(Exception e) {
							LOGGER.log(Level.SEVERE, e.toString(), e);
						}
					}
				}
			}

			//Load kb from PTH
			int options = 2;

			if(EnvUtil.get(TestPrefs.MAKE_VIS_FILES)) {
				options |= 1;
			} 

			kb = ParsePth.load(inStream, outDir, outName, tweaks, options);
			kb.init();
			break;

			case "txt":
			ParseTxt parser0 = null;
			try {
				// The txt parser reads inStream, so for a zipped txt it reads the entry rather
				// than the zip itself.
				parser0 = new ParseTxt(inStream, new File(urlInputFile.getPath()).getParentFile(), new File(inName).getName(), tweaks);
				parser0.run();
				kb = parser0.getKB();
			} catch(Throwable t) {
				if(parser0 != null) {
					// A parse failure is reported with the last line read; the original throwable
					// is not chained.
					throw new IOException("parse error [line " + parser0.getLastLineN() + "]: " + parser0.getLastLine());
				}
				throw t;
			}
			break;

			default:
			kb = null;
		}
		return kb;
	}

	/** Run through a list of IIntervalTest test objects.
	 *
	 * @param kb
	 * @return true if all test passed, false if one failed (sets d_status to STATUS_FAILINTERVALTEST)
	 */
	private boolean runIntervalTests(KB kb, IIntervalTest[] tests) {
		for(IIntervalTest test : tests) {
			// Stored before evaluation so that on failure it names the test that failed, for
			// updateExplanation.
			d_lastIntervalTest = test;
			if(!test.evalInterval(kb)) {
				d_status = Prob.STATUS_FAILINTERVALTEST;
				return false;
			}
		}
		return true;
	}

	/**
	 * Run through a list of IFinalTest test objects.
	 *
	 * Assumes that the simulation has completed before any of these tests are run.
	 * @param kb
	 * @return true if all test passed, false if one failed (sets d_status to STATUS_FAILFINALTEST)
	 */
	private boolean runFinalTests(KB kb, IFinalTest[] tests) {
		for(IFinalTest test : tests) {
			d_lastFinalTest = test;
			if(!test.evalFinal(kb)) {
				d_status = Prob.STATUS_FAILFINALTEST;
				return false;
			}
		}
		return true;
	}

	public void setExpl(String d_expl) {
		this.d_expl = d_expl;
	}

	public String getExpl() {
		return d_expl;
	}

    public double getSimTime() {
        return d_simTime;
    }

	public double getRunTime() {
		// A timed-out run reports the full limit in seconds; otherwise d_runTime is converted from
		// milliseconds.
		if(d_status == Prob.STATUS_FAIL_RUNTIME) { // if we quit by timeout, report the time limit
			return d_timeLimit;
		} else {
			return d_runTime / 1000.0;
		}
	}
}
