/*
 * Runs a whole test suite in parallel and reports the result through the process exit code. main
 * sets up console logging and then calls run. run takes the Prob list from the TESTSUITE setting
 * and runs each Prob on a fixed thread pool whose size comes from the "ntests" system property.
 * After each test it writes that test's result to an optional shared results file. When the pool
 * drains it logs a pass/fail summary and the elapsed time, then exits with -1 if any test did not
 * pass.
 */
package inferno.test;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import melvotra.gui.Application;
import melvotra.io.TeciLogging;

public class Run extends Application {
	private static final Logger LOGGER = Logger.getLogger(Run.class.getName());

    public static void main(String[] args) throws Throwable {

		//initialize logging system
		Formatter fmt = new SimpleFormatter() {
			// Each line holds the thread id right-aligned in 3 columns, then the level name padded
			// to 7, then the raw message.
			private static final String format = "[%3s] [%-7s] %s %n";
			@Override
			public synchronized String format(LogRecord lr) {
				return String.format( format, lr.getThreadID(), lr.getLevel().getLocalizedName(), lr.getMessage());
			} //synchronized ::format()
		}; //fmt
		// Root-logger output is split between System.out and System.err, using CONFIG and WARNING
		// as the level bounds.
		TeciLogging.initToSplitHandler(Logger.getLogger(""), Level.CONFIG, Level.WARNING, fmt, System.out, System.err);

		//run
        Run app = new Run(args);
        app.run();
    }//main

	public Run(String[] args) {
		super("Pathfinder Tests", args, 0);
	}//constructor

	protected void loadLibraries() {
	}//loadLibraries()

    /**
     * Two separate checks are counted, so this returns true only when the folder holds one of the
     * listed executable names and also an entry named "lib", compared without regard to case.
     */
    public boolean isInstallFolder(File folder) {
        int found = 0;
        if (Stream.of(folder.listFiles())
                .anyMatch(f -> f.getName().equalsIgnoreCase("PathfinderResults.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x86_Debug.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x64_Debug.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x86_Release.exe")
                    || f.getName().equalsIgnoreCase("PathfinderResults_x64_Release.exe")))
            ++found;
        if (Stream.of(folder.listFiles()).anyMatch(f -> f.getName().equalsIgnoreCase("lib")))
            ++found;

        return found==2;
    }

    public void run() throws Exception {
		//save current time
		long tI = System.currentTimeMillis();

		//number of threads (tests running in parallel)
		final int nProcs = getNumTests();

		// The writer stays null unless STORE is on, and WriteFile.addResult is still called with
		// that null writer for every test.
		PrintWriter resultWriter = null;
		if(EnvUtil.get(TestPrefs.STORE)) {
			File outputf = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
			outputf.mkdir();
			resultWriter = WriteFile.createWriter(outputf.getCanonicalPath());
		}

		// The pool size equals the number of tests allowed to run at once; each submitted job runs
		// one Prob on its own.
		ExecutorService jobs = Executors.newFixedThreadPool(nProcs);
		final Collection<Prob> tests = getTests();

		for(Prob test : tests) {
			final PrintWriter writer = resultWriter;
			jobs.submit(() -> {
				try {
					test.run();
				} catch(RuntimeException e) {
					LOGGER.log(Level.SEVERE, e.toString(), e);
				}
				WriteFile.addResult(test, writer);
				if(writer != null) {
				    writer.flush();
				}

			    System.gc();
			});
		}//for tests

		jobs.shutdown();
		// The wait has no practical limit, so the summary below sees every Prob in its final
		// status.
		jobs.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

		if(resultWriter != null) {
			resultWriter.close();
		}

		{
			//flush output before terminating
			System.out.flush();

			//Print summary:
			List<Prob> testFailures = getTestFailures(tests);
			// Any status other than STATUS_PASS counts as a failure, including the initial -1 of a
			// Prob that never set a status.
			LOGGER.log(Level.INFO, String.format("%d/%d SUCCESSFUL tests.", tests.size() - testFailures.size(),  tests.size()));
			LOGGER.log(Level.INFO, String.format("%d FAILED tests.", testFailures.size()));

			// print out runtime in hours, minutes, seconds
			long tF = System.currentTimeMillis();
			long deltaT = tF - tI;
			// Elapsed milliseconds are split into whole units, for example 3,725,000 ms gives 1
			// hour, 125,000 ms left gives 2 minutes, and 5,000 ms left gives 5 seconds.
			int hours = (int) (deltaT / 3600000);
			int minutes = (int) ((deltaT - (hours*3600000)) / 60000);
			int seconds = (int) ((deltaT - (hours*3600000) - (minutes*60000)) / 1000);
			LOGGER.log(Level.INFO, String.format("Runtime: %d hours %d minutes %d seconds", hours, minutes, seconds));

			int exitStatus = (testFailures.size() > 0) ? -1 : 0;
			System.exit(exitStatus);
		}
	}

	/**
	 * Reads the "ntests" system property and defaults to 1; an unparsable value is logged, and the
	 * default of 1 is kept.
	 */
	private static int getNumTests() {
		int nTests = 1;
		String nTestsStr = System.getProperty("ntests", Integer.toString(nTests));
		try {
			nTests = Integer.parseInt(nTestsStr);
		} catch(NumberFormatException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
		}
		return nTests;
	}

	private static Collection<Prob> getTests() {
		return EnvUtil.get(TestPrefs.TESTSUITE).getTests();
	}

	private static List<Prob> getTestFailures(Collection<Prob> tests) {
		return tests.stream().filter(test -> test.getStatus() != Prob.STATUS_PASS).collect(Collectors.toList());
	}
}//Run
